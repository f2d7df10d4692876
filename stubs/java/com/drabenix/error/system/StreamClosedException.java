/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The stream is closed.
 */
@SuppressWarnings("serial")
public class StreamClosedException extends TLException {

    private static final String CODE = "sys-StreamClosed";
    private static final String TEXT = "The stream is closed.";

    public StreamClosedException() {
        super(CODE, TEXT);
    }

    public StreamClosedException(Throwable cause) {
        super(CODE, cause);
    }
}
