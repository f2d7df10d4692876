package com.drabenix.connector.jca.spi;

import com.drabenix.connector.ConnectorConstants;
import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.ConnectionImpl;
import com.drabenix.connector.jca.resources.AdapterProperties;
import com.drabenix.connector.manager.client.JCASpecificRequest;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.util.AuthenticationObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * One physical link to the server: a <code>ManagerFacade</code> connected when this
 * object is built and closed when it is destroyed. It hands out connection handles,
 * holds the session of the handle last given out and sends the connection events.
 */
public class ManagedConnectionImpl implements ManagedConnection {

    /**
     * The factory that created this managed connection
     */
    private final ManagedConnectionFactoryImpl m_factory;

    /**
     * The link to the server
     */
    private final ManagerFacade m_facade;

    /**
     * The connection event listeners
     */
    private final ConnectionEventListenerSet m_listeners;

    /**
     * The open connection handles
     */
    private final Set m_connections;

    /**
     * The session holder; null while no user is logged on through a handle
     */
    private AuthenticationObject m_authenticationObject;

    /**
     * The key of the pool this connection belongs to ("host:port")
     */
    private String m_poolKey;

    private PrintWriter m_logWriter;

    private boolean m_destroyed;

    //
    // Constructor
    //

    /**
     * Constructs a <code>ManagedConnectionImpl</code> and connects it to the
     * remote host and port of its factory.
     *
     * @param factory the <tt>ManagedConnectionFactoryImpl</tt> creating this instance
     * @throws ResourceException if the server can not be reached
     */
    ManagedConnectionImpl(ManagedConnectionFactoryImpl factory) throws ResourceException {
        m_factory = factory;
        m_listeners = new ConnectionEventListenerSet(this);
        m_connections = Collections.synchronizedSet(new HashSet());
        m_facade = new ManagerFacade();
        try {
            // the facade starts the server inside this VM for the host "*local*"
            Properties properties = new Properties();
            properties.setProperty(ConnectorConstants.REMOTE_HOST_NAME, factory.getRemoteHost());
            properties.setProperty(ConnectorConstants.REMOTE_PORT_NAME,
                                   String.valueOf(factory.getRemotePort()));
            m_facade.connect(properties, getLogWriter());
        } catch (Exception e) {
            e.printStackTrace(getLogWriter());
            throw new EISResourceException(e);
        }
    }

    //
    // ManagedConnection
    //

    /**
     * Creates a new connection handle. When the request info carries a user, the
     * user is authenticated and the handle holds the new session.
     */
    public Object getConnection(Subject subject, ConnectionRequestInfo requestInfo)
                    throws ResourceException {
        checkIfDestroyed();
        ConnectionImpl connection;
        if (requestInfo instanceof ConnectionRequestInfoImpl
                        && ((ConnectionRequestInfoImpl) requestInfo).getUser() != null) {
            connection = new DelegateConnectionImpl(this,
                            authenticate((ConnectionRequestInfoImpl) requestInfo));
        } else {
            connection = new DelegateConnectionImpl(this);
        }
        addConnection(connection);
        return connection;
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        m_listeners.addConnectorListener(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        m_listeners.removeConnectorListener(listener);
    }

    /**
     * Moves a handle of another managed connection to this one.
     */
    public void associateConnection(Object connection) throws ResourceException {
        checkIfDestroyed();
        ((ConnectionImpl) connection).associateConnection(this);
    }

    /**
     * Invalidates the handles and forgets the session, so the connection can be pooled again.
     */
    public void cleanup() {
        ArrayList connections;
        synchronized (m_connections) {
            connections = new ArrayList(m_connections);
            m_connections.clear();
        }
        for (Object connection : connections) {
            ((ConnectionImpl) connection).invalidate();
        }
        m_authenticationObject = null;
    }

    /**
     * Invalidates the handles, drops the listeners and closes the link to the server.
     */
    public void destroy() throws ResourceException {
        if (m_destroyed) {
            return;
        }
        m_destroyed = true;
        cleanup();
        m_listeners.clear();
        try {
            m_facade.close();
        } catch (Exception e) {
            e.printStackTrace(getLogWriter());
            throw new EISResourceException(e);
        }
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        return new LocalTransactionImpl(this);
    }

    /**
     * XA transactions are not supported through an <code>XAResource</code>.
     */
    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XAResource is not supported.");
    }

    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        final AdapterProperties properties = AdapterProperties.getInstance();
        return new ManagedConnectionMetaData() {
            public String getEISProductName() throws ResourceException {
                return properties.getEISProductName();
            }
            public String getEISProductVersion() throws ResourceException {
                return properties.getEISProductVersion();
            }
            public int getMaxConnections() {
                return 0;
            }
            public String getUserName() {
                return getUser();
            }
        };
    }

    public void setLogWriter(PrintWriter logWriter) {
        m_logWriter = logWriter;
    }

    /**
     * Returns this connection's log writer, else the factory's; never null.
     */
    public PrintWriter getLogWriter() throws ResourceException {
        return m_logWriter != null ? m_logWriter : m_factory.getLogWriter();
    }

    //
    // Adapter interface
    //

    /**
     * Returns the link to the server.
     */
    public ManagerFacade getManagerFacade() {
        return m_facade;
    }

    /**
     * Sets the session holder; null for an anonymous handle.
     */
    public void setAuthenticationObject(AuthenticationObject authenticationObject) {
        m_authenticationObject = authenticationObject;
    }

    /**
     * Returns the session id, or null when no session is held.
     */
    public String getSessionID() {
        AuthenticationObject authenticationObject = m_authenticationObject;
        return authenticationObject == null ? null : authenticationObject.getSessionID();
    }

    /**
     * Returns the name of the authenticated user, or null.
     */
    public String getUser() {
        AuthenticationObject authenticationObject = m_authenticationObject;
        return authenticationObject == null ? null : authenticationObject.getUserName();
    }

    /**
     * Sends an event to the listeners.
     *
     * @param type one of the <code>ConnectionEvent</code> types
     * @param exception the failure, or null
     */
    public void sendEvent(int type, Exception exception) {
        m_listeners.sendEvent(type, exception, null);
    }

    public void addConnection(ConnectionImpl connection) {
        m_connections.add(connection);
    }

    public void removeConnection(ConnectionImpl connection) {
        m_connections.remove(connection);
    }

    /**
     * Called by a handle being closed: the listeners (the pool) get the handle
     * before it is invalidated.
     */
    public void closeConnection(ConnectionImpl connection) {
        removeConnection(connection);
        m_listeners.sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, connection);
    }

    void setPoolKey(String poolKey) {
        m_poolKey = poolKey;
    }

    String getPoolKey() {
        return m_poolKey;
    }

    ManagedConnectionFactoryImpl getManagedConnectionFactory() {
        return m_factory;
    }

    boolean isDestroyed() {
        return m_destroyed;
    }

    //
    // Helpers
    //

    /**
     * Authenticates the user of the request info on the server.
     *
     * @return the session of the user
     * @throws ResourceException if the server refuses the user
     */
    private AuthenticationObject authenticate(ConnectionRequestInfoImpl requestInfo)
                    throws ResourceException {
        JCASpecificRequest request = new JCASpecificRequest();
        request.setOperationType(JCASpecificRequest.AUTHENTICATION_OPERATION);
        request.setUserName(requestInfo.getUser());
        request.setPassword(requestInfo.getPassword());
        if (requestInfo.getDefaultDatabaseURI() != null) {
            request.setDatabase(requestInfo.getDefaultDatabaseURI());
        }
        try {
            return (AuthenticationObject) m_facade.authenticate(request);
        } catch (Exception e) {
            e.printStackTrace(getLogWriter());
            throw new EISResourceException(e);
        }
    }

    private void checkIfDestroyed() {
        if (m_destroyed) {
            throw new IllegalStateException("The managed connection is destroyed.");
        }
    }
}
