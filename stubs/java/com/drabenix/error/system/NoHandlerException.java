/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * No authentication handler is registered.
 */
@SuppressWarnings("serial")
public class NoHandlerException extends TLException {

    private static final String CODE = "sys-NoHandler";
    private static final String TEXT = "No authentication handler is registered.";

    public NoHandlerException() {
        super(CODE, TEXT);
    }
}
