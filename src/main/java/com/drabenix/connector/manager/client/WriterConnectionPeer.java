package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionPeer;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.PoolException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.ServerAtCapacityException;
import com.drabenix.util.npool.PoolFactory;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class represents a client-side connection peer associated with a
 * server-side network listener. This connection peer regulates the
 * number of client connections opened from the client to a given
 * network connector through a pool of writers.
 */
public class WriterConnectionPeer extends ConnectionPeer
{
    /**
     * Also used as the log manager and handed to the writer pool.
     */
    private ConnectionManagerImpl m_connectionManager;

    /**
     * Null until init creates the pool with a non-negative remote port, and again after reset.
     * getWriter, makeConnectionAvailable and releaseConnection dereference it unchecked.
     */
    private WriterPool m_writers;
    /**
     * Guards creation and configuration of m_writers.
     */
    private final Object m_writerWait = new Object();

    public WriterConnectionPeer(Properties props, ConnectionManagerImpl cm)
    {
        super(props);
        setLogManager(cm);
        m_connectionManager = cm;

    }

    /**
    * Initializes this <code>ConnectionPeer</code> with its remote
    * peer address.
    * @param remoteAddress Host name / IP address of the remote connector to contact.
    * @param localAddress local address associated with this peer.
    * @param additionalInfo additional properties passed to the base class.
    */
    @Override
    public final void init(PeerAddress remoteAddress,
                           PeerAddress localAddress,
                           Properties additionalInfo)
    {
        // The base class is initialised only once per init/reset cycle. The pool setup below runs
        // on every call.
        if (!m_isInitialized) {
            super.init(remoteAddress, localAddress, additionalInfo);
        }
        // Attempt to instantiate the connection pools
        synchronized(m_writerWait) {
            // If the pool object has not created then
            // attempt to create the appropriate pool objects.
            if (m_writers == null) {
                // However, only attempt a pool creation if the
                // port is not negative.
                if (m_remotePort >= 0) {
                    try {
                        // The pool name gets a numeric suffix, e.g. "Writers3" when getPoolCount
                        // returns 3.
                        m_writers = (WriterPool) PoolFactory.getInstance().
                            createPool("Writers"+getPoolCount(), WriterPool.class.getName());
                    } catch (PoolException pe) {
                        // On failure m_writers stays null, and initWriterPool then does nothing.
                        logException(pe);
                    }
                }
            // the pool object already exists. 
            } else {
                // Clearing the idle flag restores the saved minimum capacity. initWriterPool sets
                // the capacity again right after.
                m_writers.setIdleFlag (false);
            }
            try {
                m_connectionManager.notifyPeerInitializationComplete (this);
                initWriterPool();
                // Reached only if both calls above succeed. Otherwise the exception is printed,
                // and the next init reruns the base init.
                m_isInitialized = true;
            } catch (Exception e) {
        		System.out.println("exception " + e);
            }
        }
    }

    /**
    * Initializes the writer pool using the peer's parameters.
    */
    public final void initWriterPool()
    {
        if (m_writers != null) {
            // Reentrant when called from init, which already holds this lock.
            synchronized(m_writerWait) {

                // set the connection manager
		        m_writers.setConnectionManager (m_connectionManager);
		
                // Initializes the connection pool object using the properties
                // specified earlier.
                m_writers.setConnectionInfo(m_remoteHost, m_remotePort, m_localPort, this);

                // Sets system parameters using system properties.
                m_writers.setMinimumCapacity(m_minConnections);
                m_writers.setMaximumCapacity(m_maxConnections);
                m_writers.setMaximumContentIdleTime(m_maxConnectionIdleTime);
            }
        } 
    }

    /**
    * Gets a connection handle that will be used to write a 
    * request from the client to the server. This method attempts to 
    * reuse an existing connection object and in the case of no available
    * connections, a new connection handle is created to satisfy the request.
    * @param messageId Message identifier associated with the request.
    * @return A connection instance that can be used to contact a server address,
    *         or <code>null</code> if an unexpected error occurred.
    * @throws TLIOException if an I/O error occurs.
    */
    public final Connection getWriter(String messageId) throws TLIOException
    {
        try {
            // Exceptions are handled by type: a capacity refusal leaves the pool's minimum alone,
            // while any other I/O failure drops it.
            return m_writers.getWriter(messageId);
        } catch (ServerAtCapacityException sace) {
            throw new TLIOException(sace);
        } catch (TLIOException tlioe) {
            // The connection failed. Drop the minimum capacity of the pool.
            try {
                // Dropping the minimum to zero follows a failed connect. An error doing so is
                // ignored so the original TLIOException is still thrown.
                m_writers.setMinimumCapacity(0);
            } catch(Exception e) {
                ;
            }
            throw tlioe;
        } catch (Exception e) {
            // log the exception.
            logException(e);
        }
        // Reached only after an unexpected exception has been logged.
        return null;
    }
    
    /**
     * Sends the specified message to the server
     * @param message The message to encode and send.
     * @throws TLIOException if an I/O error occurs.
     */
    public final InputStream sendMessage(Message message) throws TLIOException
    {
		// The constructor already checks out a writer, so TLIOException may come from here.
		WriteTask task = new WriteTask(message, this);
		// Must precede performWrite, which uses the log manager without a null check.
		task.setConnectionLogManager(m_connectionManager);
    	// Runs on the calling thread. Returns null if the send failed.
    	return task.performWrite();
    }

    /**
    * Returns a writer connection to the connection pool after resetting
    * its reference count.
    * @param type Connection type. Only writer connections (type 2) are returned.
    * @param connection Connection object to return to the client pool.
    */
    @Override
    public void makeConnectionAvailable(short type, Connection connection)
    {
        // Other connection types are ignored and stay out of the pool.
        if (type == Connection.WRITER) {
            // The connection handle is returned to the pool.
            connection.resetRefCount();
            try {
            m_writers.releaseWriter(connection);
        } catch (PoolException pe) {
            logException (pe);
        }
    }
    }

    /**
    * Releases the connection object.
    * @param connection Connection object to release and subsequently return to the pool.
    */
    @Override
    public void releaseConnection (Connection connection)
    {
        if (connection != null) {
            if (connection.getType() == Connection.WRITER) {
                try {
                    m_writers.releaseWriter(connection);
                } catch (PoolException pe) {
                    logException (pe);
                }
            }
        }
    }


    /**
    * Terminates the connection peer. This method will close any
    * connections allocated to support this peer.
    */
    @Override
    protected final void shutdown()
    {
        // Any Throwable is swallowed so reset still runs.
        try {
            m_writers.close();
        } catch (Throwable e) {
        }
        reset();
    }

    /**
    * Resets the parameters used to link to a remote connector.
    */
    @Override
    protected final void reset()
    {
        super.reset();

        // Close and drop the writer pool.
        if (m_writers != null) {
            m_writers.close();
            // Nulled so the next init creates a fresh pool.
            m_writers = null;
        }


        // Makes the next init rerun the base class initialisation.
        m_isInitialized = false;
    }


    /**
    * Expires the pooled content associated with the given message id.
    */
    protected final void timeoutStream(String messageId, int timeoutType)
    {
        // Nothing happens when no pool exists.
        if (m_writers != null) {
        m_writers.expireContent(messageId);
    }
    }

    /**
    * Updates the connection peer parameters with the incoming changes.
    */
    @Override
    protected final void updateConfiguration (int minc, int maxc, long mct,
                                              long maxIdleTime, long timeout)
    {
        //  Set the properties using default implementation.
        super.updateConfiguration (minc, maxc, mct, maxIdleTime, timeout);

		// The pool's idle time is not updated here, only its capacities.
		if (m_writers != null) {
            m_writers.setMinimumCapacity (m_minConnections);
            m_writers.setMaximumCapacity (m_maxConnections);
        }
    }

} // end WriterConnectionPeer
