/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * Counts the references to an object. Not synchronised: callers hold their own lock.
 */
public class ReferenceCounter {

    private final Object m_object;
    private int m_count;

    public ReferenceCounter(Object object) {
        m_object = object;
        m_count = 0;
    }

    public Object getObject() {
        return m_object;
    }

    public void increment() {
        m_count++;
    }

    /**
     * Drops one reference; true when none is left.
     */
    public boolean decrementAssert() {
        if (m_count > 0) {
            m_count--;
        }
        return m_count == 0;
    }
}
