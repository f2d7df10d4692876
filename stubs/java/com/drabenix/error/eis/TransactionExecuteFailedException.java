/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * A transaction request failed; argument: the transaction function. The failure is the cause
 * (the text stays this class's own, so the function argument fits it).
 */
@SuppressWarnings("serial")
public class TransactionExecuteFailedException extends TLException {

    private static final String CODE = "eis-TransactionExecuteFailed";
    private static final String TEXT = "The transaction function {0} failed.";

    public TransactionExecuteFailedException(Throwable cause) {
        super(CODE, TEXT);
        initCause(cause);
    }
}
