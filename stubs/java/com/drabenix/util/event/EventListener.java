/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event;

/**
 * Receives the events of the notifiers it is registered with.
 */
public interface EventListener {

    void notifyChangeEvent(EventNotifier notifier, Event event);
}
