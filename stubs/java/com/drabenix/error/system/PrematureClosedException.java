/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The stream was closed before its end was reached.
 */
@SuppressWarnings("serial")
public class PrematureClosedException extends TLException {

    private static final String CODE = "sys-PrematureClosed";
    private static final String TEXT = "The stream was closed before all data was read.";

    public PrematureClosedException() {
        super(CODE, TEXT);
    }
}
