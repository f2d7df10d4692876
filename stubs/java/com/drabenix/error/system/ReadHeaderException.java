/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * Reading a response header failed; argument: the reason.
 */
@SuppressWarnings("serial")
public class ReadHeaderException extends TLException {

    private static final String CODE = "sys-ReadHeader";
    private static final String TEXT = "The response header could not be read: {0}";

    public ReadHeaderException(String detail) {
        super(CODE, TEXT);
        setArguments(detail);
    }
}
