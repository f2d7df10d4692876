/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event;

/**
 * Something an EventNotifier sends to its listeners.
 */
public interface Event {
}
