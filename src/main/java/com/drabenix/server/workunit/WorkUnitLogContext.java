package com.drabenix.server.workunit;

import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.LogListener;

/**
 * Provides context information used while creating logging events.
 *
 */
public interface WorkUnitLogContext
{
    /**
     * Gets a construct log event taking the specified listener into consideration.
     * The log event will have as much XML log information as is required by the
     * listener.
     *
     * @param logListener the log listener.
     * @return the log event.
     */
    public LogEvent getLogEvent(LogListener logListener);

    /**
     * Gets a construct log event taking the specified listener into consideration.
     * The log event will have as much XML log information as is required by the
     * listener. Furthermore, the log event will be set to the specified log level.
     *
     * @param logLevel the log level.
     * @param logListener the log listener.
     * @return the log event.
     */
    public LogEvent getLogEvent(LogEventLevel logLevel, LogListener logListener);
}
