/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A log event: a level and named values ("log-name", "time-stamp", "message", "exception", ...).
 * The constants DEBUG .. FATAL are level tokens: they are passed to isEnabledFor and
 * newFor(listener) makes a fresh event of their level.
 */
public class LogEvent {

    public static final LogEvent DEBUG = new LogEvent(LogEventLevel.DEBUG);
    public static final LogEvent INFO = new LogEvent(LogEventLevel.INFO);
    public static final LogEvent WARN = new LogEvent(LogEventLevel.WARN);
    public static final LogEvent ERROR = new LogEvent(LogEventLevel.ERROR);
    public static final LogEvent FATAL = new LogEvent(LogEventLevel.FATAL);

    private final LogEventLevel m_level;
    private final Map<String, Object> m_values = new LinkedHashMap<String, Object>();

    /**
     * An event of the given level with no values; a null level is NOT_SET.
     */
    public LogEvent(LogEventLevel level) {
        m_level = (level == null) ? LogEventLevel.NOT_SET : level;
    }

    /**
     * A new event of this event's level for the listener (which may be null): "log-name" is the
     * listener's log name, if it has one, and "time-stamp" the current time in epoch ms.
     */
    public LogEvent newFor(LogListener listener) {
        LogEvent event = new LogEvent(m_level);
        if (listener != null) {
            String logName = listener.getLogName();
            if (logName != null) {
                event.set("log-name", logName);
            }
        }
        event.set("time-stamp", Long.toString(System.currentTimeMillis()));
        return event;
    }

    public synchronized void set(String key, Object value) {
        m_values.put(key, value);
    }

    public synchronized Object get(String key) {
        return m_values.get(key);
    }

    public LogEventLevel getLevel() {
        return m_level;
    }

    /**
     * The level's name.
     */
    public String getType() {
        return m_level.getDescription();
    }

    public synchronized String toString() {
        StringBuilder buf = new StringBuilder(getType());
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            buf.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return buf.toString();
    }
}
