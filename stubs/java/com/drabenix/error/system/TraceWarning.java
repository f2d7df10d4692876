/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A trace status message; argument: the message.
 */
@SuppressWarnings("serial")
public class TraceWarning extends TLException {

    private static final String CODE = "sys-TraceWarning";
    private static final String TEXT = "{0}";

    public TraceWarning() {
        super(CODE, TEXT);
    }
}
