package com.drabenix.connector.jca.spi;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.error.PoolException;
import com.drabenix.error.pool.PoolRetrieveException;
import com.drabenix.util.npool.Pool;
import com.drabenix.util.npool.PoolFactory;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * An implementation of the  <code>ConnectionManager</code> interface 
 * provided as part of RDTA in support of the RDTA 
 * Connector Architecture (i.e. JCA). 
 * Connections are pooled per remote host and port.
 */
public class ConnectionManagerImpl implements ConnectionManager, Serializable {
    
    //
    // Attributes
    //

    /**
     * The key for the connection pool, built from the remote host and port
     * of the <code>ManagedConnectionFactory</code>.
     */
    private final String m_poolKey;
    
    /**
     * The connection event listener
     */
    private final ManagedConnectionEventListener m_connectionEventListener;
    
    /**
     * Debugging flag
     */
    private static final boolean DEBUG = false;
    
    /**
     * The name of this class for debugging purposes
     */
    private static final String CLASS_NAME = ConnectionManagerImpl.class.getName();
    
    /**
     * The number of managers using each pool, by pool key
     */
    private static final Map<String, Integer> s_poolUsers = new ConcurrentHashMap<String, Integer>();
    
    //
    // Constructor
    //
    
    
    /**
     * Constructs a <code>ConnectionManagerImpl</code> instance
     * 
     * @param managedConnectionFactory the <tt>ManagedConnectionFactory</tt>
     *        that created this instance
     *
     */   
    public ConnectionManagerImpl( ManagedConnectionFactory managedConnectionFactory )
                    throws PoolException {
        // The factory must be a ManagedConnectionFactoryImpl, or the cast throws
        // ClassCastException. The key joins host and port; for example, host alpha and port 7000
        // give alpha:7000.
        final String host = ((ManagedConnectionFactoryImpl)managedConnectionFactory).
                        getRemoteHost();
        final int port = ((ManagedConnectionFactoryImpl)managedConnectionFactory).
                        getRemotePort();
        m_poolKey = host + ":" + port;

        // Associate the factory with it's actual pool
        ManagedConnectionPool pool = (ManagedConnectionPool)getPool( m_poolKey );
        // Pools are looked up by key, so every manager for the same host and port uses one pool.
        // Each construction sets that pool's factory again.
        pool.setFactory( managedConnectionFactory );
        s_poolUsers.merge( m_poolKey, 1, Integer::sum );

        // Create our listener
        m_connectionEventListener = new ManagedConnectionEventListener();
    }  
    
    //
    // Interface
    //
    
    /**
     * Processes a connection request and returns a connection 
     * object.
     * <p>
     * Checks out a managed connection from the pool, registers the
     * event listener on it and returns a connection handle for it.
     *
     * @param managedConnectionFactory the <tt>ManagedConnectionFactory</tt>
     * @param connectionRequestInfo    the <tt>ConnectionRequestInfo</tt>
     * @return a connection object to the underlying EIS resource instance
     *
     */  
    public final Object allocateConnection( ManagedConnectionFactory managedConnectionFactory,
                    ConnectionRequestInfo connectionRequestInfo )
                    throws ResourceException {

        // The pool key is recorded on the connection so that releaseConnection can find the pool
        // again.
        ManagedConnectionImpl managedConnection = null;
        try {
            Pool connectionPool = PoolFactory.getInstance().
                            retrievePool( m_poolKey );
            managedConnection = (ManagedConnectionImpl)connectionPool.checkout();
            managedConnection.setPoolKey( m_poolKey );
        } 
        catch (PoolException pe) {
            throw new EISResourceException(pe);
        }

        // This listener routes a later connection closed event back into releaseConnection. It is
        // added only after a successful checkout; a PoolException leaves nothing registered.
        managedConnection.addConnectionEventListener( m_connectionEventListener );
        // No Subject is passed; only the request info reaches the managed connection.
        Object handle;
        try {
            handle = managedConnection.getConnection(null, connectionRequestInfo);
        } catch (ResourceException re) {
            // No handle was made (e.g. a refused user), so the connection goes back to its pool.
            managedConnection.removeConnectionEventListener( m_connectionEventListener );
            try {
                PoolFactory.getInstance().retrievePool( m_poolKey ).checkin( managedConnection );
            } catch (PoolException pe) {
                pe.printStackTrace();
            }
            throw re;
        }
        return handle;
    }    
    
    /**
     * Return a connection to the free pool after use so that this can be tracked
     * and relinquished for anyone else who may need them
     *
     * @param connection the connection being returned to the pool
     */
    private void releaseConnection(EISConnection connection) {
        // The listener is removed first so the pooled connection does not carry this manager's
        // listener into its next checkout.
        ManagedConnectionImpl managedConnection = 
                                connection.getManagedConnection();
        managedConnection.removeConnectionEventListener( m_connectionEventListener );
        Pool connectionPool;
        try {
            connectionPool = PoolFactory.getInstance().retrievePool(managedConnection.getPoolKey());
        } catch (PoolException e) {
            // When the pool cannot be found, the connection is destroyed instead of checked in.
            connectionPool = null;
        }
        
        try {
            // Put back into the pool if there is one, otherwise destroy
            if (connectionPool != null) {             
                connectionPool.checkin(managedConnection);
            } else {
                managedConnection.destroy();
            }
        } catch (Throwable e) { 
            // Failures of checkin or destroy are printed, not thrown, so handling the closed event
            // does not fail the caller.
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the connection pool used by this manager.
     */
    public final void close() {
        try {
            // This closes the pool shared by every manager with the same key. Any failure,
            // including a missing pool, is ignored.
            PoolFactory.getInstance().retrievePool( m_poolKey ).close();
        } catch (Exception e) {
        }        
    }    
    
    /**
     * Finalizes this object, closing its pool when no other manager uses it
     */
    public void finalize() {
        // Runs when the garbage collector finalizes the manager, at a time the program does not
        // control, so the shared pool is closed only by the last manager with this key.
        if (s_poolUsers.merge( m_poolKey, -1, Integer::sum ) == 0) {
            close();
        }
    }
    
    /**
     * Creates or retrieves the pool for the given key
     *
     * @param key the key for the pool
     * @return the connection pool 
     */
    private final Pool getPool(String key) throws PoolException {
        // Retrieve the pool instance
        PoolFactory poolFactory = PoolFactory.getInstance();
        Pool pool = null;

        // Lookup or create pool
        try {            
            // Creation is tried first, and on any failure the existing pool for the key is used.
            // If retrieval also fails, the creation error is reported with the key as its
            // argument.
            pool = poolFactory.createPool(key, ManagedConnectionPool.class.getName());
        } catch (PoolException e) {
            try {
                pool = poolFactory.retrievePool(key);
            } catch (PoolException pe) {
                PoolRetrieveException pre = new PoolRetrieveException(e);
                pre.setArguments(key);
                throw pre;
            }
        }
        return pool;
    }
    
    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------
    
    /**
     * The Managed Connection Events Handler for the <tt>ManagedConnection</tt>
     */
    public class ManagedConnectionEventListener 
                                      implements ConnectionEventListener {
          
        /**
         * Releases the closed connection back to its pool.
         * 
         * @param connectionEvent the connection closed event
         */
        public void connectionClosed( ConnectionEvent connectionEvent ){
            // The event's connection handle must be an EISConnection.
            EISConnection connection = 
                        (EISConnection)connectionEvent.getConnectionHandle();
            releaseConnection( connection );
        }
        
        /**
         * Transaction events are accepted and ignored.
         */
        public void localTransactionStarted( ConnectionEvent connectionEvent ){
            // no-op
        }
        
        public void localTransactionCommitted( ConnectionEvent connectionEvent ) {
            // no-op
        }
        
        public void localTransactionRolledback( ConnectionEvent connectionEvent ) {
            // no-op
        }
        
        /**
         * An error has occurred on this <tt>Connection</tt>.
         * The broken connection is destroyed and leaves its pool.
         */
        public void connectionErrorOccurred( ConnectionEvent connectionEvent ){
            ManagedConnectionImpl managedConnection = 
                                (ManagedConnectionImpl)connectionEvent.getSource();
            managedConnection.removeConnectionEventListener( this );
            try {
                // A destroyed connection fails the pool's validation, so checkin expires it.
                managedConnection.destroy();
                PoolFactory.getInstance().retrievePool(managedConnection.getPoolKey()).checkin(managedConnection);
            } catch (Throwable e) { 
                e.printStackTrace();
            }
        }
    }
}
