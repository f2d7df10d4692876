/*
 * Stand-in for the maker's util library (com.drabenix.util.log), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.log;

import org.apache.log4j.Priority;

/**
 * A named trace log writing to System.err the events at or above its level.
 */
public class TraceLog {

    private final String m_name;
    private final Priority m_level;

    TraceLog(String name, Priority level) {
        m_name = name;
        m_level = level;
    }

    public boolean isLoggingEnabledFor(Priority priority) {
        return priority != null && priority.isGreaterOrEqual(m_level);
    }

    @SuppressWarnings("deprecation")
    public void fatal(XmlLogEvent event) {
        if (isLoggingEnabledFor(Priority.FATAL)) {
            System.err.println("FATAL " + m_name + " " + event);
        }
    }
}
