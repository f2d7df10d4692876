/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

/**
 * The level of a log event. The description is the level's name: DEBUG, INFO, WARN, ERROR,
 * FATAL, or NOT_SET for an event made without a level.
 */
public final class LogEventLevel {

    public static final LogEventLevel DEBUG = new LogEventLevel("DEBUG");
    public static final LogEventLevel INFO = new LogEventLevel("INFO");
    public static final LogEventLevel WARN = new LogEventLevel("WARN");
    public static final LogEventLevel ERROR = new LogEventLevel("ERROR");
    public static final LogEventLevel FATAL = new LogEventLevel("FATAL");
    public static final LogEventLevel NOT_SET = new LogEventLevel("NOT_SET");

    private final String m_description;

    private LogEventLevel(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    public String toString() {
        return m_description;
    }
}
