/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

@SuppressWarnings("serial")
public class LogException extends Exception {

    public LogException(String message) {
        super(message);
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}
