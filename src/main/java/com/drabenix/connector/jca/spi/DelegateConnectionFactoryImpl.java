package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;

import javax.resource.spi.ConnectionManager;

/**
 * An implementation of the <code>com.drabenix.connector.jca.cci.ConnectionFactory</code>
 * interface for the delegate.
 */
final class DelegateConnectionFactoryImpl extends ConnectionFactoryImpl {
    
    //
    // Constructor
    //
    
    /**
     * Constructs a <code>DelegateConnectionFactoryImpl</code> instance.
     *
     * @param managedConnectionFactory the <tt>ManagedConnectionFactory</tt>
     *                                 associated with this connection
     * @param connectionManager        the connection manager for this connection
     */
    DelegateConnectionFactoryImpl( ManagedConnectionFactoryImpl managedConnectionFactory,
                                   ConnectionManager connectionManager ) {
        // Adds nothing to ConnectionFactoryImpl. Because it is package-private and final, it can
        // only be created inside this package and cannot be extended.
        super( managedConnectionFactory, connectionManager );
    }
}
