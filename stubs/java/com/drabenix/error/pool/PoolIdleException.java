/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * The pool is idle and creates no new objects.
 */
@SuppressWarnings("serial")
public class PoolIdleException extends PoolException {

    private static final String CODE = "pool-PoolIdle";
    private static final String TEXT = "The pool is idle and creates no objects.";

    public PoolIdleException() {
        super(CODE, TEXT);
    }
}
