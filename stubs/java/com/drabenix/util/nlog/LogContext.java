/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

/**
 * What a LogManager needs to build a listener; the listener is registered under the log name.
 */
public interface LogContext {

    String getLogName();
}
