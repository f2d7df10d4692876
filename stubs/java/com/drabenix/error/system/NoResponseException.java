/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The peer sent no response.
 */
@SuppressWarnings("serial")
public class NoResponseException extends TLException {

    private static final String CODE = "sys-NoResponse";
    private static final String TEXT = "No response was received.";

    public NoResponseException() {
        super(CODE, TEXT);
    }
}
