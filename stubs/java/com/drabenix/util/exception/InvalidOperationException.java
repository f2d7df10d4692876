/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * An operation that is not allowed in this manner; the text is the given message.
 */
@SuppressWarnings("serial")
public class InvalidOperationException extends TLException {

    public InvalidOperationException(String message) {
        super("util-InvalidOperation", message);
    }
}
