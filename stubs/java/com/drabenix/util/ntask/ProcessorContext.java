/*
 * Stand-in for the maker's util library (com.drabenix.util.ntask), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.ntask;

/**
 * Sizes a Processor's thread pool and receives its log output.
 */
public interface ProcessorContext {

    void logInfo(Object source, String message);

    void logException(Exception exception, String message);

    int getMaximumPoolSize();

    int getMinimumPoolSize();

    /**
     * In ms: how long a thread above the minimum may stay idle.
     */
    long getMaximumIdleTime();

    boolean isDaemon();
}
