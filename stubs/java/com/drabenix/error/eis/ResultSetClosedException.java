/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * The result set has already been closed.
 */
@SuppressWarnings("serial")
public class ResultSetClosedException extends TLException {

    private static final String CODE = "eis-ResultSetClosed";
    private static final String TEXT = "The result set is closed.";

    public ResultSetClosedException() {
        super(CODE, TEXT);
    }
}
