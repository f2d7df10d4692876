/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * An informational status message; argument: the message.
 */
@SuppressWarnings("serial")
public class InfoWarning extends TLException {

    private static final String CODE = "sys-InfoWarning";
    private static final String TEXT = "{0}";

    public InfoWarning() {
        super(CODE, TEXT);
    }
}
