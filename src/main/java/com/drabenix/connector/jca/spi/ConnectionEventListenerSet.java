package com.drabenix.connector.jca.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/**
 * A helper class for the <code>ManagedConnection</code> 
 * which contains and propagates the connection event listeners associated
 * with one <code>ManagedConnection</code>.
 */
public final class ConnectionEventListenerSet {
    
     //
     // Attributes
     //
     
     /**
      * The connection event listeners for this managed connection
      */
    private final List m_listeners;
    
     /**
      * The managed connection
      */
    private final ManagedConnection m_managedConnection;
    
    //
    // Constructor
    //
    
    /**
     * Constructs a <code>ConnectionEventListenerSet</code> instance
     *
     * @param managedConnection the <code>ManagedConnection</code> instance.
     */    
    public ConnectionEventListenerSet(ManagedConnection managedConnection) {
        // Each list operation is synchronized on its own. sendEvent notifies a copy of the list,
        // so listeners added or removed while it runs take effect from the next event.
        m_listeners = Collections.synchronizedList(new ArrayList());
        m_managedConnection = managedConnection;
    }
    
    //
    // Interface
    //
 
    /**
     * Sends an event to each listener.
     *
     * @param eventType the type of event defined in the 
     *                  <code>ConnectionEvent</code> class
     * @param exception an optional exception generated for the
     *                  error event or null
     * @param handle an optional object that represents the handle
     * @see javax.resource.spi.ConnectionEvent
     */
    public final void sendEvent(int eventType, 
                                Exception exception, 
                                Object handle) {
        // If no listeners, shortcut
        if (m_listeners.size() == 0) {
            // Because of this early return, an unknown eventType is rejected only when at least
            // one listener is registered.
            return;
        }
        
        // Create the connection event
        ConnectionEvent event;
        // Without an exception, the two-argument ConnectionEvent constructor is used and the event
        // carries no exception.
        if (exception == null) {
            event = new ConnectionEvent(m_managedConnection, eventType);
        } else {
            event = new ConnectionEvent(m_managedConnection, 
                                        eventType, 
                                        exception);
        }
        if (handle != null) {
            event.setConnectionHandle(handle);
        }
 
        // Notify each listener of a copy, since listeners may
        // remove themselves while being notified
        Object[] listeners = m_listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ConnectionEventListener listener;
            // An exception thrown by a listener propagates out of sendEvent, and the remaining
            // listeners are not notified of this event.
            listener = (ConnectionEventListener)listeners[i];
            switch(eventType) {
                case ConnectionEvent.CONNECTION_CLOSED:
                    listener.connectionClosed(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
                    listener.localTransactionStarted(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
                    listener.localTransactionCommitted(event);
                    break;
                case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
                    listener.localTransactionRolledback(event);
                    break;
                case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
                    listener.connectionErrorOccurred(event);
                    break;
                default:
                    throw new IllegalArgumentException("Illegal eventType: " 
                                                            + eventType);
            }
        }
    }
    
    /**
     * Adds the listener and starts sending events.  The application
     * server should register listeners with the JCA connection before
     * it uses the connection.
     *
     * @param listener the new listener to be added
     */
    public final void addConnectorListener(ConnectionEventListener listener) {
        // A listener that is already present, by equals, is not added again.
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }
    
    /**
     * Removes a listener.  Once removed, a listener will no 
     * longer receive events from the event source.
     *
     * @param listener the listener to remove 
     */
    public final void removeConnectorListener(ConnectionEventListener listener) {
        m_listeners.remove(listener);
    }
    
    
    /**
     * Clears the listeners set.
     */
    public final void clear() {
        m_listeners.clear();
    }
}
