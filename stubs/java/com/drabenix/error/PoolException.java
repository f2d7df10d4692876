/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error;

/**
 * Base of the object pool errors.
 */
@SuppressWarnings("serial")
public class PoolException extends TLException {

    public PoolException(String code, String text) {
        super(code, text);
    }

    public PoolException(String code, Throwable cause) {
        super(code, cause);
    }
}
