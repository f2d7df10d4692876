package com.drabenix.connector.jca.spi;

import com.drabenix.connector.ConnectorConstants;
import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.error.PoolException;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * The factory of the adapter's managed connections and connection factories.
 * Its bean properties name the server: remoteHost and remotePort (listenPort is
 * only carried along). Set them before creating a connection factory.
 */
public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory {

    private String m_remoteHost = ConnectorConstants.DEFAULT_REMOTE_HOST_NAME;
    private int m_remotePort = ConnectorConstants.DEFAULT_REMOTE_PORT;
    private int m_listenPort = ConnectorConstants.DEFAULT_LISTEN_PORT;

    /**
     * The log writer; standard error while none is set
     */
    private transient PrintWriter m_logWriter;

    //
    // ManagedConnectionFactory
    //

    /**
     * Creates a connection factory whose connections are allocated by a container's
     * connection manager.
     */
    public Object createConnectionFactory(ConnectionManager connectionManager) {
        return new DelegateConnectionFactoryImpl(this, connectionManager);
    }

    /**
     * Creates a connection factory whose connections come from the adapter's own pool
     * for this factory's host and port.
     */
    public Object createConnectionFactory() throws ResourceException {
        try {
            return createConnectionFactory(new ConnectionManagerImpl(this));
        } catch (PoolException e) {
            throw new EISResourceException(e);
        }
    }

    /**
     * Creates a managed connection to this factory's host and port. Users are
     * authenticated per handle, so the request info is not used here.
     */
    public ManagedConnection createManagedConnection(Subject subject,
                                                     ConnectionRequestInfo requestInfo)
                    throws ResourceException {
        return new ManagedConnectionImpl(this);
    }

    /**
     * Returns the first connection of the set created by an equal factory, or null.
     */
    public ManagedConnection matchManagedConnections(Set connections, Subject subject,
                                                     ConnectionRequestInfo requestInfo) {
        for (Object connection : connections) {
            if (connection instanceof ManagedConnectionImpl
                    && equals(((ManagedConnectionImpl) connection).getManagedConnectionFactory())) {
                return (ManagedConnection) connection;
            }
        }
        return null;
    }

    public void setLogWriter(PrintWriter logWriter) {
        m_logWriter = logWriter;
    }

    /**
     * Returns the log writer; never null.
     */
    public PrintWriter getLogWriter() {
        if (m_logWriter == null) {
            m_logWriter = new PrintWriter(System.err, true);
        }
        return m_logWriter;
    }

    //
    // Bean properties
    //

    public String getRemoteHost() {
        return m_remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        m_remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return m_remotePort;
    }

    public void setRemotePort(int remotePort) {
        m_remotePort = remotePort;
    }

    public int getListenPort() {
        return m_listenPort;
    }

    public void setListenPort(int listenPort) {
        m_listenPort = listenPort;
    }

    //
    // Object
    //

    public boolean equals(Object obj) {
        if (!(obj instanceof ManagedConnectionFactoryImpl)) {
            return false;
        }
        ManagedConnectionFactoryImpl other = (ManagedConnectionFactoryImpl) obj;
        return Objects.equals(m_remoteHost, other.m_remoteHost)
               && m_remotePort == other.m_remotePort
               && m_listenPort == other.m_listenPort;
    }

    public int hashCode() {
        return Objects.hash(m_remoteHost, m_remotePort, m_listenPort);
    }
}
