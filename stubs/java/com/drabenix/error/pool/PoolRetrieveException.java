/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * A pool could neither be created nor retrieved; argument: the pool key. The pool error is
 * the cause (the text stays this class's own, so the key argument fits it).
 */
@SuppressWarnings("serial")
public class PoolRetrieveException extends PoolException {

    private static final String CODE = "pool-PoolRetrieve";
    private static final String TEXT = "The pool {0} could not be created or retrieved.";

    public PoolRetrieveException(Throwable cause) {
        super(CODE, TEXT);
        initCause(cause);
    }
}
