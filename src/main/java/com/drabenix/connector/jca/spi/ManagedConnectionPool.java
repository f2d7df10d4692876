package com.drabenix.connector.jca.spi;

import com.drabenix.error.PoolException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.util.npool.BaseObjectPool;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * The pool of managed connections to one remote host and port. It is created by
 * name through the <code>PoolFactory</code>, so it has a public no-argument
 * constructor; <code>ConnectionManagerImpl</code> sets its factory.
 */
public final class ManagedConnectionPool extends BaseObjectPool {

    /**
     * The factory creating the pooled connections
     */
    private ManagedConnectionFactory m_factory;

    /**
     * Sets the factory that creates new connections for this pool.
     *
     * @param factory the <tt>ManagedConnectionFactory</tt>
     */
    public void setFactory(ManagedConnectionFactory factory) {
        m_factory = factory;
    }

    /**
     * Creates a new managed connection when the pool has none free.
     *
     * @return a connected <tt>ManagedConnectionImpl</tt>
     * @throws PoolException if the connection can not be created
     */
    protected Object createContent() throws PoolException {
        try {
            return m_factory.createManagedConnection(null, null);
        } catch (ResourceException e) {
            throw new CreateContentException(e);
        }
    }

    /**
     * A managed connection is valid until it is destroyed.
     */
    protected boolean validateContent(Object content) {
        return !((ManagedConnectionImpl) content).isDestroyed();
    }

    /**
     * Invalidates the handles and forgets the session of the connection.
     */
    protected void resetContent(Object content) {
        ((ManagedConnectionImpl) content).cleanup();
    }

    /**
     * Destroys the connection, closing its link to the server.
     */
    protected void expireContent(Object content) {
        try {
            ((ManagedConnectionImpl) content).destroy();
        } catch (ResourceException e) {
            e.printStackTrace();
        }
    }
}
