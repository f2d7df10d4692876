/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * The connection has already been closed.
 */
@SuppressWarnings("serial")
public class ConnectionClosedException extends TLException {

    private static final String CODE = "eis-ConnectionClosed";
    private static final String TEXT = "The connection is closed.";

    public ConnectionClosedException() {
        super(CODE, TEXT);
    }
}
