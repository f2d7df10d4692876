package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionPeer;
import com.drabenix.connector.manager.IPMapper;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.server.JCASpecificResponse;
import com.drabenix.error.PoolException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.CreateContentException;
import com.drabenix.error.pool.PoolIdleException;
import com.drabenix.error.pool.ServerAtCapacityException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.npool.BaseObjectPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * The <code>WriterPool</code> class represents a set of pooled connections used by a
 * connection peer to handle the requests sent to the network endpoint.
 * The <code>WriterPool</code> class uses the services of <code>BaseObjectPool</code>.
 * The pool allocates one or more writers used to connect
 * to a remote connector or any other server-side port listeners.
 */
public final class WriterPool extends BaseObjectPool
{

    private String m_remoteHost;
    private int m_remotePort;
    private ConnectionPeer m_owner;
	private ConnectionManagerImpl m_connectionManager;
    private PeerAddress m_remotePeerAddress;
    /**
     * While true, createContent refuses to open sockets.
     */
    private boolean m_isIdle;
    /**
     * Saved by setIdleFlag(true) and restored by setIdleFlag(false). It stays 0 until the pool has
     * been idled once.
     */
    private int m_originalMinimumCapacity;

    // set once a writer has been checked out successfully
    private boolean m_hasEstablished;

    /*
    * Instantiates a connection object when the pool cannot find a connection
    * to satisfy the request from its clients.
    * @return a connection object represented by a TCP/IP connection to the server port.
    * @throws PoolException if an error occurs while instantiating a connection.
    */
    protected Object createContent() throws PoolException
    {
        // An idle pool throws PoolIdleException instead of connecting.
        if (!isIdle()) {
        Connection l_connection = null;
        try {
            // This Socket constructor connects immediately and blocks until the connect succeeds
            // or fails.
            Socket l_socket = new Socket(m_remoteHost, m_remotePort);
            // Type 2 marks a writer. WriterConnectionPeer returns only type 2 connections to this
            // pool.
            l_connection = new Connection(l_socket, Connection.WRITER, m_connectionManager);
            l_connection.setOwner (m_owner);

			    // establish a write connection.
			JCASpecificRequest l_establishMessage = new JCASpecificRequest ();
            	// Uses m_remotePeerAddress, so setConnectionInfo must have succeeded before any
            	// content is created.
            	l_establishMessage.setClientPortId (Integer.parseInt(m_remotePeerAddress.getListenPort()));
            	l_establishMessage.setOperationType (JCASpecificRequest.ESTABLISH_OPERATION); 
            	DataOutputStream l_dos = new DataOutputStream (l_connection.getOutputStream ());
            	l_establishMessage.prepareAndSendByteBuffer (l_dos);

            	// Flushed before reading the reply, so the handshake is not left buffered while
            	// this thread blocks on the response.
            	l_dos.flush();

            	// see whether the server can accept this new connection.
            	// if not, this create method throws the server capacity exception.
			DataInputStream l_dis = new DataInputStream (l_connection.getInputStream());	
            	// A reply of 1 is a refusal. Any other value accepts the connection.
            	if (JCASpecificResponse.readEstablishResponse (l_dis) ==
					JCASpecificResponse.ESTABLISH_FAIL) {
                	// Thrown inside the try; the catch below closes the socket and rethrows it.
                	throw new ServerAtCapacityException (
						new ConnectException ("The connection capacity has been reached on the server"));
            	} else {
                	// A new connection leaves here with its reference count reset.
                	l_connection.resetRefCount();
                	return l_connection;
            	}
        } catch (Exception e) {
            // A connection that is not handed out is closed. A capacity refusal reaches the pool
            // as it is; every other failure, socket errors included, as CreateContentException.
            if (l_connection != null)
                l_connection.closeSocket();
            if (e instanceof ServerAtCapacityException)
                throw (ServerAtCapacityException) e;
            throw new CreateContentException(e);
        }
        } else {
            throw new PoolIdleException();
        }
    }

    /**
    * Validates the supplied connection object. This method checks whether or not
    * the connection is open or closed.
    * @param content connection object
    * @return <code>true</code> if the connection is open. Otherwise, return <code>false</code>.
    */
    protected boolean validateContent(Object content)
    {
        // Closed connections are rejected, so the pool does not hand them out.
        assert (content instanceof Connection)
             : "WriterPool::validateContent(): object is not connection.";

        // Return true if the connection is open. Otherwise
        // return false.

        return !((Connection)content).isClosed();
    }

    /**
    * Resets the content for the current connection. This method is
    * a no operation.
    * @param content Object whose contents need to be reset to an initial state.
    */
    protected void resetContent(Object content)
    {
        // Not needed, but implemented in order to eliminate the need to implement
        // an abstract class.
    }

    /*
    * Dispose of the connection by closing it.
    * @param content Connection object to dispose.
    */
    protected void expireContent(Object content)
    {
        // Expiry of pooled content always closes the connection.
        assert (content instanceof Connection)
             : "WriterPool::expireContent(): object is not connection.";

        ((Connection)content).close();
    }

    /*
    * Checks out a connection object from the pool.
    * @return Connection object for the pool.
    * @throws ServerAtCapacityException If the server has reached its capacity.
    * @throws TLIOException If the pooling subsystem cannot allocate a connection
    *                       handle.
    */
    public final Connection getWriter(String messageId)
        throws TLIOException, ServerAtCapacityException
    {
        try {
            // Attempt to checkout a writer from the writer pool.
            Connection l_connection = (Connection)checkout();
            // Set on any successful checkout. It decides which exception the next failure reports.
            m_hasEstablished = true; 
            l_connection.incrementReuseCount();
            return l_connection;
        } catch (ServerAtCapacityException sace) {
            // Rethrown unchanged, so the peer can wrap it without lowering the minimum capacity.
            throw sace;
        } catch (PoolException pe) {
	    // after a connection has been established at least once,
	    // report a lost connection instead of an unreachable host.
		if (m_hasEstablished) {
		    // Cleared so consecutive failures differ. A checkout then a failure reports a lost
		    // connection; a second failure in a row reports an unreachable host.
		    m_hasEstablished = false; 
            LostConnectionException lce = new LostConnectionException (pe);
            TLIOException tlioe = new TLIOException (lce);
            lce.promote ();
            throw tlioe;
	    } else {	
            	UnreachableHostException uhe = new UnreachableHostException (pe);
            	TLIOException tlioe = new TLIOException (uhe);
            	uhe.promote ();
            	throw tlioe;
	    }
        }
    }

    /**
    * Returns a connection handle back to the pool for future
    * use by processes.
    * @param connection Connection handle.
    * @throws PoolException if an error occurs
    */
    public final void releaseWriter(Connection connection)
        throws PoolException
    {
        // May throw PoolException. The peer's release methods log it and continue.
        checkin(connection);
    }

    /**
    * Defines the mapping between this pool object and the
    * remote connector. The <code>WriterPool</code> class constructs
    * a set of connection handles to a remote host and port.
    * @param remoteHost  Network address of the remote connector. The format can represent an IP address or
    *                    a DNS name (e.g. host.example).
    * @param remotePort  Listening port on the remote connector.
	* @param localPort   Listening port on the local connector.
    * @param owner       Connection peer object that provides access to the base class services.
    */
    public final void setConnectionInfo(String remoteHost, int remotePort, int localPort, ConnectionPeer owner)
    {
        // These checks run only when assertions are enabled.
        assert (remoteHost != null) : "Remote host cannot be null";
        assert (remotePort > 0) : "Remote port must be greater than zero";

        try {
            // On failure the error is logged and the previous host, port and address are kept.
            // m_connectionManager must already be set, because this path uses it.
            m_remoteHost = IPMapper.mapHostName(remoteHost);
            m_remotePort = remotePort;
            // Builds the address used by the handshake, e.g. mapped host, "8080" remote, "9090"
            // local.
            m_remotePeerAddress = new PeerAddress (m_remoteHost, Integer.toString (m_remotePort), Integer.toString (localPort));
        } catch (Exception e) {
            if (m_connectionManager.isLoggingEnabled(LogEvent.ERROR)) {
	            LogEvent l_event = LogEvent.ERROR.newFor (
        				m_connectionManager.getConnectionLogListener());

	            l_event.set("message", e.getMessage());
	            l_event.set("exception", e);
	            m_connectionManager.logConnectionEvent (l_event);
            }
        }

        // The owner is set even when host mapping failed.
        m_owner = owner;
    }

    /**
    * Reinitializes this object with default values. Subsequent use
    * of the writer pool will cause a connection peer to set its parameters
    * before use.
    */
    public final void reset()
    {
        // Set the default parameters of the remote connector.
        m_remoteHost = null;
        // m_remotePeerAddress and m_owner keep their values.
        m_remotePort = 0;
    }

	/**
	 * This method checks to see if the writer pool
	 * is idle or not.
	 *
	 * @return Indication of whether or not the pool
	 *         is idle
	 */
	public final boolean isIdle() {
		return m_isIdle;
	}

	/**
	 * This method allows the client to set or reset
	 * the idle flag for the pool. If the flag is set, it
	 * flushes all currently free content, setting the
	 * capacity to zero for the time being but caching the
	 * capacity in a private attribute so that you can later
	 * set the capacity back to this level if creating connections is
	 * OK.
	 *
	 * @param p_isIdle Flag which indicates if the current state of
	 * 				   the pool is idle (true) or not idle (false)
	 */
	public final void setIdleFlag (boolean p_isIdle) {
	    if(p_isIdle){
	        // Saved before zeroing. Calling this twice with true saves 0: with a minimum of 3, the
	        // second call overwrites the saved 3.
	        m_originalMinimumCapacity = getMinimumCapacity();
	        setMinimumCapacity(0);
	        // Discards the currently free connections while the pool is idle.
	        flush();
	    }else{
	        // If the pool was never idled, this sets the minimum to 0.
	        setMinimumCapacity(m_originalMinimumCapacity);
        }
	    // Set after the capacity change, so createContent keeps refusing until the minimum is
	    // restored.
	    m_isIdle = p_isIdle;
    }

    /**
     * Accepts a reference to the connection manager.
     * @param cm - A reference to the connection manager.
     */
    public void setConnectionManager(ConnectionManagerImpl cm)
    {
		// Needed before setConnectionInfo, whose error path logs through it.
		m_connectionManager = cm;
	}
}
