/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notifies its listeners in the order they were added; a listener is held once. Listeners may be
 * added or removed while a notification runs (it then goes to the listeners present at its start).
 */
public class DefaultEventNotifier implements EventNotifier {

    private final CopyOnWriteArrayList<EventListener> m_listeners = new CopyOnWriteArrayList<EventListener>();

    public void addEventListener(EventListener listener) {
        if (listener != null) {
            m_listeners.addIfAbsent(listener);
        }
    }

    public void removeEventListener(EventListener listener) {
        m_listeners.remove(listener);
    }

    public void removeAllEventListeners() {
        m_listeners.clear();
    }

    public void notifyEventListeners(Event event) {
        for (EventListener listener : m_listeners) {
            listener.notifyChangeEvent(this, event);
        }
    }
}
