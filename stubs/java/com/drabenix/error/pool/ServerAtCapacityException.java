/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error.pool;

import com.drabenix.error.PoolException;

/**
 * The server refused a new connection because it is at capacity.
 */
@SuppressWarnings("serial")
public class ServerAtCapacityException extends PoolException {

    private static final String CODE = "pool-ServerAtCapacity";

    public ServerAtCapacityException(Throwable cause) {
        super(CODE, cause);
    }
}
