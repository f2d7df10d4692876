/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.system;

import com.drabenix.error.TLException;

/**
 * A status message of unknown severity; argument: the message.
 */
@SuppressWarnings("serial")
public class UnknownWarning extends TLException {

    private static final String CODE = "sys-UnknownWarning";
    private static final String TEXT = "{0}";

    public UnknownWarning() {
        super(CODE, TEXT);
    }
}
