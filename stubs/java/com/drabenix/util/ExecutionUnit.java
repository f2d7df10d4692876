/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * A running piece of work that can be cancelled.
 */
public interface ExecutionUnit {

    void cancel(CancellationRequest request);
}
