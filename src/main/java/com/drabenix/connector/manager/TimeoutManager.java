package com.drabenix.connector.manager;

/**
 * TimeoutManager defines the interface that manager classes must implement to
 * utilize time out management services.
 */
public interface TimeoutManager {

  void stopMonitoringItem(Timeoutable a_timeoutItem);

  /**
   * StreamDataManager implements both monitoring calls by delegating to its
   * ConnectionTimeoutMonitor.
   */
  void startMonitoringItem(Timeoutable a_timeoutItem);

  void timeoutStream(Message a_pendingMessage, int a_timeoutCause);
}
