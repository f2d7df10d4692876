package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionPeer;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLException;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.util.Home;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.event.EventContext;

/**
 * Peer that owns the read-type connections for one local address and runs a ReadTask for each on
 * its processor. Registered sessions are released when the last reader goes away.
 */
public class ReaderConnectionPeer extends ConnectionPeer
{

    ////////////////////////////
    // Member Variables
    //

    private final List<Connection> m_readers;
	private Processor m_readTaskProcessor;
    private final List<String> m_registeredSessionTokens;
    private SocketListener m_listener;
    private ConnectionManagerImpl m_connectionManager;
	private long m_waitForAvailabeResouceTime = 5000;
	/**
	 * The configured connection timeout. m_timeoutTime holds it until the last reader goes, and
	 * from then on the time at which this peer expires.
	 */
	private long m_connectionTimeout;

    //
    // end of Member Variables
    //////////////////////////

    ////////////////////
    // Member Methods
    //
    //
    // constructor
    //
    public ReaderConnectionPeer(Properties p, ConnectionManagerImpl connectionManager) throws IOException
    {
        super(p);
        m_connectionTimeout = m_timeoutTime;
    	setLogManager(connectionManager);
    	// A negative port creates neither listener nor processor here. init can still create the
    	// processor once a positive local port is known.
    	if (Integer.parseInt(p.getProperty("port")) >= 0)
    	{
	        m_listener = SocketListener.getSocketListener(p, connectionManager);
	        m_readTaskProcessor = ProcessorFactory.getProcessorFactory().createProcessor("Reader"+getPoolCount(),m_context);
    	}
        m_connectionManager = connectionManager;

        m_readers = Collections.synchronizedList(new ArrayList<Connection>());
        /////////////////////////////////////////////////////////////////////////////
        // AUDIT for session expired task

        m_registeredSessionTokens = Collections.synchronizedList(new ArrayList<String>());

		EventContext ctx = (EventContext)Home.getInitialContext();
		try 
		{
			// Wait limit in milliseconds for isAtLicenseLimitCapacity. If the lookup or parse
			// fails, the 5000 default stays; the assert only fires with assertions enabled.
			m_waitForAvailabeResouceTime = 
				Integer.parseInt(((Properties)ctx.lookup("ServerConfiguration.Globals.Timeout"))
					.getProperty("waitForAvailableResource"));
		} 
		catch (Throwable e) 
		{
			assert(false);
		}
        // end of Audit for session expired task
        /////////////////////////////////////////////////////////////////////////////
    }
    //
    // end of constructor
    //

    //
    // overrides method from ConnectionPeer
    //
    public final void init(PeerAddress remotePeerAddress, PeerAddress localPeerAddress, Properties socketProperties)
    {
        // Repeated calls skip super.init but still notify the manager and run pending connections.
        if (!m_isInitialized)
        {
            super.init(remotePeerAddress, localPeerAddress, socketProperties);
        	if (m_readTaskProcessor == null && m_localPort > 0) m_readTaskProcessor = ProcessorFactory.getProcessorFactory().createProcessor("Reader"+getPoolCount(),m_context);
        }

        m_connectionManager.notifyPeerInitializationComplete(this);
        // Once this is initialized, it is safe to ask the socket listener to notify
        // the peer of pending Connections, if there are any.
        if (m_listener != null) m_listener.executePending(m_localPeerAddress, this);

        m_isInitialized = true;
    }

    //
    // end of overrides
    //

    public void releaseConnection(Connection connection)
    {
    	assert connection != null : "ReaderConnectionPeer::releaseConnection(): connection is null.";
		// Only type-1 connections are tracked in m_readers; other types are ignored here.
		if (connection.getType() == Connection.READER)
		{
			// Give up the connection
			m_readers.remove(connection);
	
			// Last Request has completed, set this peer as being "not in use".
			// and start its timeout about now for lifetime.
			if (m_readers.isEmpty())
			{
				// reset the time out
				m_timeoutTime = System.currentTimeMillis() + Math.max(m_connectionTimeout,1800000L);
				// Monitoring resumes only when no readers remain. startReading stops it again when
				// the first reader is added.
				m_connectionManager.startMonitoringItem(this);
				//////////////////////////////////////////////////////////
				// For auditing: Releaseing the session for the last time
				synchronized(m_registeredSessionTokens)
				{
					// If there arent any more clients connected then go ahead and
					// release the session registered with this peer if any.
					releaseSessions();
				}
			}
		}
    }
    
    /**
     * Releases every type-1 connection that is already closed. releaseConnection removes from
     * m_readers, so the scan restarts after each release instead of continuing with shifted
     * indices.
     */
    public void releasePhantomConnections()
    {
    	// Sending the reference while iterating through the List is not allowed,
    	// so the scan is restarted after each release.
    	int len;
    	Connection conn = null;
    	boolean repeat;
    	do
    	{
	    	repeat = false;
	    	len = m_readers.size();
	    	// The !repeat test stops the scan at the first closed reader, so conn still refers to
	    	// that reader.
	    	for (int i=0; i < len && !repeat; i++)
	    	{
	    		conn = m_readers.get(i);
	    		// We are only interested in closing the readers
	    		if (conn.getType() == Connection.READER) 
	            {
		    		// check for the first closed connection (it may have died without a good socket
	    			// close, stream close, or being returned though the ConnectionManager.).
		    		repeat = conn.isClosed();
	            }
	    	}
	    	if (repeat)
	    		releaseConnection(conn);
    	}
    	while (repeat);	
    }

    /////////////////////////////////////////////////////////////
    // AUDIT 
    // TO BE REFERENCED FOR SESSION EXPIRED TASK
    public void registerSessionToken(String token)
    {
    	// only register the session if its got a token
        if ((token != null) && !m_registeredSessionTokens.contains(token))
            m_registeredSessionTokens.add(token);
    }

    public void unregisterSessionToken(String token)
    {
    	// only unregister the session if its got a token
        if ((token != null) && m_registeredSessionTokens.contains(token))
            m_registeredSessionTokens.remove(token);
    }
    // end of AUDIT
    /////////////////////////////////////////////////////////////


    protected final void shutdown()
    {
        // Errors from stopping the listener, including a null m_listener, are ignored so reset
        // always runs.
        try{m_listener.stopListening();}catch(Throwable e){}
    	reset();
    }
    
    protected final void reset()
    {
        super.reset();
        // Decrement our reference to the SocketListener
        if (m_listener != null) m_listener.decrementRefCount();
        
        synchronized (m_readers)
        {
        	// A synchronizedList must be locked by hand while iterating. Holding the lock here
        	// keeps readers from being added or removed mid-loop.
        	closeConnections(m_readers.iterator());
            m_readers.clear();
        }

        synchronized (m_registeredSessionTokens) 
        {
        	releaseSessions();
        }
        m_isInitialized = false;
		// Until init creates a new processor, the capacity checks report full and the pool queries
		// return 0 or "".
		m_readTaskProcessor = null;
    }

    final boolean isAtMaxCapacity()
    {
    	if (m_readTaskProcessor == null) return true;
    	return m_readTaskProcessor.isAtMaxCapacity();
    }
    
    final boolean isAtLicenseLimitCapacity()
    {
    	if (m_readTaskProcessor == null) return true;
    	// poll for the resource being available
    	long timeRemaining = m_waitForAvailabeResouceTime;
    	boolean isAtLicenseLimitCapacity = m_readTaskProcessor.isAtLicenseLimitCapacity();
    	while (isAtLicenseLimitCapacity && timeRemaining > 0)
    	{
    		try 
    		{
				Thread.sleep(1000);
			} 
    		catch (InterruptedException e) {}
    		timeRemaining -= 1000;
    		isAtLicenseLimitCapacity = m_readTaskProcessor.isAtLicenseLimitCapacity();
    	}
    	return isAtLicenseLimitCapacity;
    }

    public final int getWorkerThreadPoolCheckedOutCount()
    {
    	if (m_readTaskProcessor == null) return 0;
        return m_readTaskProcessor.getWorkerThreadPoolCheckedOutCount();
    }

    public final String getWorkerThreadPoolInfo()
    {
    	if (m_readTaskProcessor == null) return "";
        return m_readTaskProcessor.getWorkerThreadPoolInfo();
    }

    final void startReading(Connection connection,  ReadTask readTask)
    {
        try
        {
	        // Start the ReadTask here
        	m_readers.add(connection);
        	// The connection is added before the task starts so releaseConnection can find it. If
        	// the task cannot start, the connection is taken out again and closed.
        	m_readTaskProcessor.execute(readTask);
            
            // Has a valid READ-type connection, stop monitoring this peer
            if (m_readers.size() == 1) m_connectionManager.stopMonitoringItem(this);
            
        }
        catch (Exception e)
        {
            logException(e);
            m_readers.remove(connection);
            connection.closeSocket();
        }
    }

    protected final int getListenerRefCount()
    {
        if (m_listener != null)
        {
            return m_listener.getReferenceCount();
        }
        return 0;
    }

    protected final void updateConfiguration(int minCapacity, int maxCapacity, long maxTTL, long maxIdleTime, long timeout)
	{
		super.updateConfiguration(minCapacity, maxCapacity, maxTTL, maxIdleTime, timeout);
		m_connectionTimeout = m_timeoutTime;
		if (m_readTaskProcessor != null)
		{
			m_readTaskProcessor.configure(m_context);
		}
	}

    private static void closeConnections(Iterator<Connection> connectionIt)
    {
        while (connectionIt.hasNext())
        {
        	Connection connection = connectionIt.next();
            connection.closeSocket();
        }
    }

     /**
     * Releases/invalidates all SessionObjects that are tagged by the Session Tokens contained in 
     * the m_registeredSessionTokens list.
     */
    private void releaseSessions()
    {
    	// Callers hold the m_registeredSessionTokens lock. Each token is removed even when
    	// acquiring its session fails, so it is never retried.
    	if (m_registeredSessionTokens.isEmpty()) return;
    	String token = null;
        for(Iterator<String> tokens = m_registeredSessionTokens.iterator(); tokens.hasNext();)
        {
        	token = tokens.next();
        	try 
        	{
        		Session session = ActiveSessionList.acquireSession(new SessionId(token), false);
                // A session that is no longer active comes back null and is skipped.
                if(session!= null)
                {
                	session.flagForTermination();
                	session.release();
                }

			}
			catch (TLException e) 
			{
				logException(e);
			}
            tokens.remove();
        }
    }

}
