/*
 * Stand-in for the maker's util library (com.drabenix.util.ntask), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.ntask;

/**
 * A task a Processor runs on one of its threads.
 */
public interface Worker {

    void execute();

    String getId();
}
