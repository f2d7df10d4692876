package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.cci.ConnectionImpl;
import com.drabenix.util.AuthenticationObject;

/**
 * An implementation of the <code>com.drabenix.connector.jca.cci.Connection</code>
 * interface for the delegate.
 * 
 */
final class DelegateConnectionImpl extends ConnectionImpl {
  
    //
    // Constructor
    //
    
     /**
      * Constructs a <code>DelegateConnectionImpl</code> instance.
      *
      * @param managedConnection the <tt>ManagedConnectionImpl</tt>
      */    
    DelegateConnectionImpl( ManagedConnectionImpl managedConnection ) {
        // Package-private and final like its factory. Both constructors only pass their arguments
        // to ConnectionImpl.
        super( managedConnection );
    }
    
    /**
     * Constructs a <code>DelegateConnectionImpl</code> instance.
     *
     * @param managedConnection the <tt>ManagedConnectionImpl</tt>
     * @param authenticationObject the objects used for authentication. For now
     *                memento objects provided by the login modules must 
     *                implement the serializable interface
     */ 
    DelegateConnectionImpl( ManagedConnectionImpl managedConnection,
                               AuthenticationObject authenticationObject ) {
        // The authentication object goes to ConnectionImpl unchanged.
        super( managedConnection, authenticationObject );
    }
}
