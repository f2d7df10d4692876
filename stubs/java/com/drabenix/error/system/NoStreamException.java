/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * There is no underlying stream.
 */
@SuppressWarnings("serial")
public class NoStreamException extends TLException {

    private static final String CODE = "sys-NoStream";
    private static final String TEXT = "There is no stream to write to.";

    public NoStreamException() {
        super(CODE, TEXT);
    }
}
