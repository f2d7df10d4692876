/*
 * Stand-in for the maker's util library (com.drabenix.util.npool), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

/**
 * A pool of reusable objects (its contents).
 */
public interface Pool {

    /**
     * Hands out a free content, creating one if none is free and the maximum allows.
     */
    Object checkout() throws PoolException;

    /**
     * Gives a content back to the pool.
     */
    void checkin(Object content) throws PoolException;

    /**
     * Expires every content of the pool.
     */
    void close();
}
