/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.eis;

import com.drabenix.error.TLException;

/**
 * A transaction was attempted on an anonymous (unauthenticated) connection.
 */
@SuppressWarnings("serial")
public class AnonymousTransactionAttemptException extends TLException {

    private static final String CODE = "eis-AnonymousTransactionAttempt";
    private static final String TEXT = "A transaction cannot be started on an anonymous connection.";

    public AnonymousTransactionAttemptException() {
        super(CODE, TEXT);
    }
}
