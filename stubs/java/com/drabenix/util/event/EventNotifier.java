/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event;

/**
 * Sends events to registered listeners.
 */
public interface EventNotifier {

    void addEventListener(EventListener listener);

    void removeEventListener(EventListener listener);

    void removeAllEventListeners();

    void notifyEventListeners(Event event);
}
