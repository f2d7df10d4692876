/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Waiting on a stream timed out.
 */
@SuppressWarnings("serial")
public class StreamTimeoutException extends TLException {

    private static final String CODE = "sys-StreamTimeout";
    private static final String TEXT = "The stream timed out.";

    public StreamTimeoutException() {
        super(CODE, TEXT);
    }
}
