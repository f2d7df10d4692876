/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * An interaction failed; the message is the one of its cause.
 */
@SuppressWarnings("serial")
public class ExecuteInteractionFailedException extends TLException {

    private static final String CODE = "eis-ExecuteInteractionFailed";

    public ExecuteInteractionFailedException(Throwable cause) {
        super(CODE, cause);
    }
}
