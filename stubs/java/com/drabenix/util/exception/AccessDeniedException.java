/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.exception;

import com.drabenix.error.TLException;

/**
 * An operation was refused; the text is the given message.
 */
@SuppressWarnings("serial")
public class AccessDeniedException extends TLException {

    public AccessDeniedException(String message) {
        super("util-AccessDenied", message);
    }
}
