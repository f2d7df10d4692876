/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

/**
 * Settings of a LogManager: the class to instantiate and the manager-wide logging switch.
 */
public interface LogManagerContext {

    String getLogManagerClassName();

    boolean isLoggingEnabled();
}
