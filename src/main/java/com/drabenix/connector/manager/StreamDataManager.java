package com.drabenix.connector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

import java.io.InputStream;

/**
 * StreamDataManager  class will manage the TI data objects
 */
public abstract class StreamDataManager implements
  TimeoutManager,
  ConnectionLogManager {

  /**
   * Each manager owns one monitor, run on its own thread started in the constructor.
   */
  private final ConnectionTimeoutMonitor  m_timeoutMonitor        = new ConnectionTimeoutMonitor();
  private final Thread                    m_timeoutMonitorThread  = new Thread(m_timeoutMonitor);

  protected LogListener                   m_connectionLog;

  /**
   * Constructor.
   */
  public StreamDataManager() {
    // A daemon thread does not keep the JVM alive once other threads finish.
    m_timeoutMonitorThread.setDaemon(true);
    m_timeoutMonitorThread.setName("ConnectionTimeoutMonitor");
    m_timeoutMonitorThread.start();
    // The monitor receives its thread only after start().
    m_timeoutMonitor.setMonitorThread(m_timeoutMonitorThread);
  }

  /**
   * Creates a special trailer data stream to receive the response to a one-way message.
   *
   * @param a_pendingMessage a one-way message that to which a response is expected
   * @return an InputStream set up to receive the response
   * @throws IllegalArgumentException declared for callers; a null message is caught by an assertion
   */
  public final InputStream requestTrailer(Message a_pendingMessage)
    throws IllegalArgumentException {

    // Checked only when assertions are enabled. Otherwise a null message fails with
    // NullPointerException on the next line.
    assert(a_pendingMessage != null): "requestTrailer()::  message object is null.";

    a_pendingMessage.setOperation(Message.OPERATION_TRAILER);

    ManagedInputStream trailer = new ManagedInputStream(this);

    // Message and trailer are linked both ways before monitoring starts.
    trailer.setPendingMessage(a_pendingMessage);
    a_pendingMessage.setResponseInputStream(trailer);

    startMonitoringItem(trailer);

    return trailer;
  }
  /**
   * Stops the timeout monitor on the specified <code>a_timeoutItem</code>.
   *
   * @param a_timeoutItem the Timeoutable item to stop monitoring
   */
  public final void stopMonitoringItem(Timeoutable a_timeoutItem) {
    m_timeoutMonitor.stopMonitoring(a_timeoutItem);
  }
  /**
   * Starts the timeout monitor on the specified <code>a_timeoutItem</code>.
   *
   * @param a_timeoutItem the Timeoutable item to start monitoring
   */
  public final void startMonitoringItem(Timeoutable a_timeoutItem) {
    m_timeoutMonitor.startMonitoring(a_timeoutItem);
  }
  /**
   * Gives classes in the connector.manager package access to the ConnectionTimeoutMonitor.
   *
   * @return the timeout monitor
   */
  final ConnectionTimeoutMonitor getTimeoutMonitor() {
    return m_timeoutMonitor;
  }
  /**
   * Shuts down the timeout monitor.
   */
  final void shutdownTimeoutMonitor() {
    m_timeoutMonitor.shutDown();
  }
  /**
   * Logs the <code>a_exception</code> to the connectionLog.
   *
   * @param a_exception the exception to be logged
   */
  public void logException(Exception a_exception) {
    logException(a_exception, null);
  }
  /**
   * Logs the <code>a_exception</code> and optional <code>a_message</code>
   * to the connectionLog.
   *
   * @param a_exception the exception to be logged
   * @param a_message an optional message to augment the exception
   */
  public void logException(Exception a_exception, String a_message) {
    // Checking first avoids building an event that would be discarded.
    if (isLoggingEnabled(LogEvent.ERROR)) {

      LogEvent logEvent =
        LogEvent.ERROR.newFor(getConnectionLogListener());

      logEvent.set("exception", a_exception);
      if (a_message != null) {
        logEvent.set("message", a_message);
      }
      logConnectionEvent(logEvent);
    }
  }
  /**
   * Logs the <code>a_message</code> to the connectionLog.
   *
   * @param a_message the message to be logged
   */
  public void logWarning(String a_message) {
    if (isLoggingEnabled(LogEvent.WARN)) {

      LogEvent logEvent =
        LogEvent.WARN.newFor(getConnectionLogListener());

      logEvent.set("message", a_message);
      logConnectionEvent(logEvent);
    }
  }
  /**
   * Logs the <code>a_message</code> to the connectionLog.
   *
   * @param a_message the message to be logged
   */
  public void logDebug(String a_message) {
    if (isLoggingEnabled(LogEvent.DEBUG)) {

      LogEvent logEvent =
        LogEvent.DEBUG.newFor(getConnectionLogListener());

      logEvent.set("message", a_message);
      logConnectionEvent(logEvent);
    }
  }
  /**
   * Indicates whether the <code>a_eventLevel</code> for log events is enabled.
   * First checks the ConnectionLog, if not defined uses the ManagerContext.
   *
   * @param a_eventLevel the log level to check for
   * @return true if <code>a_eventLevel</code> is enabled, false otherwise.
   */
  public boolean isLoggingEnabled(LogEvent a_eventLevel) {
    // A connection log, when set, takes priority over ManagerContext for both level checks and
    // output.
    if (m_connectionLog != null) {
      return m_connectionLog.isEnabledFor(a_eventLevel);
    }
    else {
      return ManagerContext.isEnabledFor(a_eventLevel);
    }
  }
  /**
   * Logs the <code>a_logEvent</code> to the connectionLog object, if it has been defined,
   * otherwise to the ManagerContext.
   *
   * @param a_logEvent a LogEvent to enter into the connection log
   */
  public void logConnectionEvent(LogEvent a_logEvent) {
    if (isLoggingEnabled(a_logEvent)) {
      if (m_connectionLog != null) {
        m_connectionLog.log(a_logEvent);
      }
      else {
        ManagerContext.log(a_logEvent, a_logEvent);
      }
    }
  }
  /**
   * Returns the ConnectionLogListener associated w/this instance, if not specified
   * returns the ManagerContextLogListener.
   *
   * @return the ConnectionLogListener, or the ManagerContextLogListener
   */
  public final LogListener getConnectionLogListener() {
    if (m_connectionLog != null) {
      return m_connectionLog;
    }
    else {
      return ManagerContext.getLogListener();
    }
  }
}
