/*
 * Client-facing connection factory that hands every connection request to the container's
 * ConnectionManager, together with the ManagedConnectionFactory it was built with. The no-argument
 * getConnection sends no request info. The spec form turns a ConnectionSpecImpl's user, password
 * and database URI into a ConnectionRequestInfoImpl. Metadata and record factories are built fresh
 * on each call, and the JNDI Reference is simply stored for the container.
 */
package com.drabenix.connector.jca.cci;

import com.drabenix.connector.jca.spi.ConnectionRequestInfoImpl;

import java.io.Serializable;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class ConnectionFactoryImpl implements ConnectionFactory, Serializable, Referenceable {

    private final ManagedConnectionFactory m_managedConnectionFactory;
    private final ConnectionManager m_connectionManager;
    private Reference m_reference;

    protected ConnectionFactoryImpl(ManagedConnectionFactory managedConnectionFactory, ConnectionManager connectionManager) {

        m_managedConnectionFactory = managedConnectionFactory;
        m_connectionManager = connectionManager;
    }

    public final Connection getConnection() throws ResourceException {


        // A null ConnectionRequestInfo leaves the choice of credentials to the connection manager
        // and the managed connection factory.
        return (Connection)m_connectionManager.allocateConnection(m_managedConnectionFactory,
                                                                  null/*ConnectionRequestInfo*/);
    }

    public final Connection getConnection(ConnectionSpec spec) throws ResourceException {

        // Only ConnectionSpecImpl is accepted; any other ConnectionSpec fails with a
        // ClassCastException. The database URI is null when the spec was built with two arguments.
        ConnectionSpecImpl specImpl = (ConnectionSpecImpl)spec;


        String          userName    = specImpl.getUserName();
        String          password    = specImpl.getPassword();
        String          databaseURI = specImpl.getDefaultDatabaseURI();


        ConnectionRequestInfoImpl requestInfoImpl =
        new ConnectionRequestInfoImpl(userName, password, databaseURI);

        return (Connection)m_connectionManager.allocateConnection(m_managedConnectionFactory,
                                                                  requestInfoImpl/*ConnectionRequestInfo*/);
    }

    public final ResourceAdapterMetaData getMetaData() throws ResourceException {

        return new ResourceAdapterMetaDataImpl(m_managedConnectionFactory);
    }

    public final RecordFactory getRecordFactory() throws ResourceException {

        return new com.drabenix.connector.jca.cci.EISRecordFactory();
    }

    public final void setReference(Reference reference) {

        m_reference = reference;
    }

    public final Reference getReference() {

        // Null until the container calls setReference.
        return m_reference;
    }

    public final ManagedConnectionFactory getManagerConnectionFactory(){
        return m_managedConnectionFactory;
    }
}
