/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The execution units of a unit of work, innermost on top. Pushes and pops must be paired.
 */
public class ExecutionStack {

    private final Deque<ExecutionUnit> m_units = new ArrayDeque<ExecutionUnit>();

    public synchronized void push(ExecutionUnit unit) {
        m_units.push(unit);
    }

    /**
     * Removes and returns the top unit; throws NoSuchElementException when the stack is empty.
     */
    public synchronized ExecutionUnit pop() {
        return m_units.pop();
    }
}
