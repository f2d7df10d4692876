package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import javax.resource.cci.Connection;

/**
 * A CCI connection handle of this adapter: it knows the managed connection it runs on.
 */
public interface EISConnection extends Connection {

    /**
     * Returns the managed connection behind this handle, or null once the handle is closed.
     *
     * @return the managed connection
     */
    ManagedConnectionImpl getManagedConnection();
}
