/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A request came from an unknown client; argument: its address.
 */
@SuppressWarnings("serial")
public class UnknownClientException extends TLException {

    private static final String CODE = "sys-UnknownClient";
    private static final String TEXT = "Unknown client {0}.";

    public UnknownClientException() {
        super(CODE, TEXT);
    }
}
