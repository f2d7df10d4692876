/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The connection to the peer was lost.
 */
@SuppressWarnings("serial")
public class LostConnectionException extends TLException {

    private static final String CODE = "sys-LostConnection";
    private static final String TEXT = "The connection was lost.";

    public LostConnectionException() {
        super(CODE, TEXT);
    }

    public LostConnectionException(Throwable cause) {
        super(CODE, cause);
    }
}
