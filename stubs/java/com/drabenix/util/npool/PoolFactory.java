/*
 * Stand-in for the maker's util library (com.drabenix.util.npool), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.npool;

import com.drabenix.error.PoolException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates named pools and finds them again by name. A closed pool stays registered (and usable).
 */
public final class PoolFactory {

    private static final PoolFactory INSTANCE = new PoolFactory();

    private final Map<String, BaseObjectPool> m_pools = new HashMap<String, BaseObjectPool>();

    private PoolFactory() {
    }

    public static PoolFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The licensed number of workers; this stand-in has no licence, hence no limit.
     */
    public int getLimit() {
        return Integer.MAX_VALUE;
    }

    /**
     * Instantiates className (a BaseObjectPool with a public no-arg constructor) and registers it
     * under name.
     * @throws PoolException if a pool of that name exists or the class cannot be instantiated.
     */
    public synchronized BaseObjectPool createPool(String name, String className) throws PoolException {
        if (m_pools.containsKey(name)) {
            PoolException e = new PoolException("pool-PoolExists", "A pool named {0} already exists.");
            e.setArguments(name);
            throw e;
        }
        BaseObjectPool pool;
        try {
            pool = (BaseObjectPool) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            throw new PoolException("pool-PoolCreationFailed", e);
        }
        pool.setName(name);
        m_pools.put(name, pool);
        return pool;
    }

    /**
     * @throws PoolException if no pool of that name exists.
     */
    public synchronized BaseObjectPool retrievePool(String name) throws PoolException {
        BaseObjectPool pool = m_pools.get(name);
        if (pool == null) {
            PoolException e = new PoolException("pool-PoolNotFound", "No pool named {0} exists.");
            e.setArguments(name);
            throw e;
        }
        return pool;
    }
}
