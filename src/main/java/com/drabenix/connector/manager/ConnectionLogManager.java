/*
 * Connection and ConnectionManagerUtil both log through this: they check a level with
 * isLoggingEnabled, then pass the event to logConnectionEvent.
 */
package com.drabenix.connector.manager;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;

/**
 * Allows sharing of the connection logging routines.
 */
public interface ConnectionLogManager
{

	public boolean isLoggingEnabled(final LogEvent event);

	public void logConnectionEvent(final LogEvent event);

	public LogListener getConnectionLogListener();
}
