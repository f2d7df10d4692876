/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * The host cannot be reached; the message is the one of its cause.
 */
@SuppressWarnings("serial")
public class UnreachableHostException extends TLException {

    private static final String CODE = "sys-UnreachableHost";

    public UnreachableHostException(Throwable cause) {
        super(CODE, cause);
    }
}
