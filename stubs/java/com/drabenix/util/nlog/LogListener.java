/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

/**
 * A named log that takes events.
 */
public interface LogListener {

    String getLogName();

    void log(LogEvent event);

    boolean isEnabledFor(LogEvent event);

    /**
     * The threshold level name: DEBUG, INFO, WARN, ERROR or FATAL.
     */
    String getPriority();
}
