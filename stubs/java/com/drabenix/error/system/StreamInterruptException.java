/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A thread waiting on a stream was interrupted.
 */
@SuppressWarnings("serial")
public class StreamInterruptException extends TLException {

    private static final String CODE = "sys-StreamInterrupt";
    private static final String TEXT = "The stream was interrupted.";

    public StreamInterruptException() {
        super(CODE, TEXT);
    }
}
