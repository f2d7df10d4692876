/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * Creating a pooled object failed; the message is the one of its cause.
 */
@SuppressWarnings("serial")
public class CreateContentException extends PoolException {

    private static final String CODE = "pool-CreateContent";

    public CreateContentException(Throwable cause) {
        super(CODE, cause);
    }
}
