package com.drabenix.connector.manager.client;

import com.drabenix.connector.ConnectorConstants;
import com.drabenix.connector.manager.ConnectionManagerUtil;
import com.drabenix.connector.manager.IPMapper;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLException;
import com.drabenix.server.SystemStartup;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.Home;
import com.drabenix.util.ReferenceCounter;
import com.drabenix.util.exception.AccessDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Purpose:         Hides implementation details from data source client.
 * Description:     Calls to this facade are translated to appropriate
 *                  calls to the connection manager.
 *                  
 *                  This class is not thread safe.  The JCA layer should
 *                  handle this.
 */
public final class ManagerFacade {
	/**
	 * Shutdown types; shutdown() in this class does not read its shutdownType argument.
	 */
	public static final short NORMAL_SHUTDOWN = 0;
	public static final short FAST_SHUTDOWN = 1;
	
	/**
	 * Mode values are passed as modeType to Request.execute. createManagerKey only ever chooses
	 * MODE_BOUND or MODE_SYNCHRONOUS.
	 */
	public static final short MODE_SYNCHRONOUS = 0;
	public static final short MODE_BOUND = 2;
	public static final short MODE_ASYNCHRONOUS = 1;
	
	/**
	 * Set only by createManagerKey. Before connect() it is 0, which is MODE_SYNCHRONOUS.
	 */
	private short m_mode;
	
	/**
	 * The number view owners referencing the connection manager.
	 */
	private static int referenceCounter = 0;
	/**
	 * Single Java VM level Connection Manager.  Static to enforce
	 * a single connection pool.
	 */
	private static ConnectionManagerImpl m_connectionManager;
	/**
	 * Target watchtower to which requests will go.
	 */
	private PeerAddress m_targetPeerAddress;
	/**
	 * Is the connection manager shutdown or not.
	 */
	private boolean m_shutdown;

	/**
	 * List of ManagerFacade per host/remote pair in the same virtual machine.
	 */
	private static final Map<String, ReferenceCounter> MANAGER_COUNTS =
		new HashMap<String, ReferenceCounter>();
	
	/**
	 * The manager key for this manager facade/host/remote pair.
	 */
	private String m_managerKey;
	
	/*
	 * A logger that connect() has stashed away for use in ManagerFacade methods that
	 * do not provide logging params.
	 */
	protected PrintWriter m_logWriter;
	
	/**
	 * Connect to the remote peer address.  Interest in the connection manager is
	 * registered.  If no connection manager is maintained, one is started.
	 *
	 * @param configProperties Properties to configure the connection manager
	 * @param logWriter PrintWriter to use for logging
	 * @throws IOException from creating a key for the manager
	 * @throws TLException from connecting locally or remotely
	 */
	public final void connect(Properties configProperties, PrintWriter logWriter)
		throws Exception {
		/*
		 * We create and save the key here for a speedy close().
		 */
		if ("*local*".equals(configProperties.getProperty("remoteHost"))) {
			connectLocal();
			return;
		}
		if (m_managerKey == null)
			m_managerKey = createManagerKey(configProperties, logWriter);

		// MANAGER_COUNTS is shared by every facade in the VM. The lookup, the remote connect and
		// the insert must happen under one lock, or two facades with the same key could both call
		// connectRemote.
		synchronized (MANAGER_COUNTS) {
			ReferenceCounter counter = MANAGER_COUNTS.get(m_managerKey);
			if (counter == null)	{ // a new host/remote pair
				// connectRemote reassigns m_managerKey from its own host mapping, so the entry
				// below is stored under that value.
				connectRemote(configProperties);
				// The first facade for a key is kept in the counter so later facades can copy its
				// target address.
				counter = new ReferenceCounter(this);
				MANAGER_COUNTS.put(m_managerKey, counter);
			} else { // an old host/remote pair
				/*
				 * Copy the target peer address from the old facade.
				 */
				if (m_targetPeerAddress == null)
					m_targetPeerAddress = ((ManagerFacade)counter.getObject()).m_targetPeerAddress;
			}
			// Counts every connect, including the first. close() drops the entry once
			// decrementAssert reports the last release.
			counter.increment();
		}
		// close() logs only through this writer, so a facade that never connected logs nothing
		// there.
		this.m_logWriter = logWriter;
	}

	/**
	 * When a connection is no longer needed, it is unregistered.  The referencing counter
	 * for this host/remote pair is decremented and this facade forgets its key.  If zero,
	 * the pair is dropped and this facade forgets its target address too.
	 */
	public final void close() throws Exception {
		// Closing without a key does not throw. It only logs, and only when a writer was stored.
		if (m_managerKey == null) { // we will not treat this as an assert, but stop anyway
			if (m_logWriter != null)
				new Exception("ManagerFacade::close(): Called when never connected or already closed.").
					printStackTrace(m_logWriter);

		} else { // we have a key in need of a counter
			synchronized (MANAGER_COUNTS) {
				// A true result drops the pair and this facade's target. Either way this facade
				// has released its reference, has no key and needs connect() again.
				if (MANAGER_COUNTS.get(m_managerKey).decrementAssert()) {
					MANAGER_COUNTS.remove(m_managerKey);
					m_targetPeerAddress = null;
				}
				m_managerKey = null; // reset the key set
			}
		}
	}

	/**
	 * Executes a low level request in this facade's mode.
	 *
	 * @param request a low level Request
	 * @return InputStream the results of executing the query
	 * @throws IOException - rethrown by Connection delegate.
	 */
	public final InputStream execute(Request request) throws Exception {
		// Uses the mode chosen in createManagerKey.
		return execute(m_mode, request);
	}
	
	/**
	 * Executes a low level request.
	 *
	 * @param request a low level Request
	 * @param modeType
	 * @return InputStream the results of executing the query
	 * @throws TLException - rethrown by Connection delegate.
	 */
	public final InputStream execute(short modeType, Request request)
		throws AccessDeniedException, Exception {
		/*
		 * Should we throw something?
		 */
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");
		// m_connectionManager is static, so every facade sends through the same manager. Only the
		// target address differs per facade.
		return request.execute(m_connectionManager, m_targetPeerAddress, modeType);
	}


	/**
	 * Shuts down the connection manager once the last reference is released.
	 *
	 * @param shutdownType set the connection manager to blow away data.
	 * @throws AccessDeniedException if we shutdown it again.
	 */
	public final void shutdown(
		String realm,
		short shutdownType)
		throws Exception {
	    /*
	     * Should we throw something?
	     */
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");
		
		// referenceCounter is static and counts connectRemote and connectLocal calls across all
		// facades. Only the call that brings it to zero stops the manager. With two connects, the
		// first shutdown leaves 1 and returns; the second reaches 0 and shuts down.
		if (--referenceCounter > 0)
			return;
		
		// Clamps the count at zero when shutdown is called more often than connects.
		referenceCounter = 0;
		m_connectionManager.shutdown();
		// Only this facade is flagged. Its execute and authenticate calls then throw
		// AccessDeniedException.
		m_shutdown = true;
	}

	/**
	 * Authenticates or initiates an XA transaction.
	 *
	 * @param transaction Transaction information for an XA transaction.
	 */
	public final Object authenticate(JCASpecificRequest transaction)
		throws java.io.IOException, TLException {
	    /*
	     * Should we throw something?
	     */
		if (m_shutdown)
			throw new AccessDeniedException("The connection has been shutdown.");
		
		Message message = m_connectionManager.createMessage(m_targetPeerAddress, transaction);
		AuthenticationObject authObject = m_connectionManager.requestAuthentication(message);
		// A null result becomes an IOException, so callers never receive null.
		if (authObject == null)
			throw new IOException("Null authentication object found");
		return authObject;
	}	
	
	/**
	 * Request IDs are not generated.
	 * 
	 * @return always null.
	 */
	public final String getRequestID() {
		return null;
	}	
	
	/**
	 * A missing property makes trim() throw, and that or a parse failure falls back to
	 * defaultValue. " 42 " parses to 42, "abc" gives the default.
	 */
	private static int getPropertyAsInteger(String key, Properties properties, int defaultValue) {
		String value = properties.getProperty(key);
		int result;
		try {
			result = Integer.parseInt(value.trim());
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Connect with remote.  Unlike a database, we do not reify the connection, as it is
	 * managed in the connection manager.  We do need to store the connection info, however.
	 */
	private void connectRemote(Properties properties) throws Exception {
		int port = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);
		String host = IPMapper.mapHostName(properties.getProperty("remoteHost", "127.0.0.1"));

		// The shared manager is initialized once per VM; later facades reuse it with its first
		// port and host.
		if (m_connectionManager == null) {
			/* In this case, the sis port is specified by the protocol */
			m_connectionManager = ConnectionManagerImpl.getInstance();
			m_connectionManager.initConnectionManager(-1, port, host);
		}
		String sPort = Integer.toString(port);
		
		/* In case this was initialized for look-ahead binding with No client listener option */
		String defaultLastBoundListenPort = m_connectionManager.getLastBoundListenPort();
			
		m_managerKey = host + ':' + port;
		m_targetPeerAddress = new PeerAddress(
			host, sPort, defaultLastBoundListenPort);
				
		// Counted for shutdown(); close() never touches this counter.
		referenceCounter++;
	}

	/**
	 * Connects the client to the local server.  The bootstrap class is
	 * looked up to start the server if it has not been started yet.
	 */
	public final void connectLocal() throws Exception {

		try {
			// The bootstrap is loaded by name. Any failure, including a missing class, is only
			// printed, and the local connection still proceeds.
			SystemStartup startup =
				(SystemStartup) Class.forName("com.drabenix.bootstrap.Bootstrap").newInstance();
				
			/* Here it is important that we check the server state,
			 * before we actually start the server.
			 */
			if (!startup.hasServerBeenStarted())
				startup.startServer();
				
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// The in-process server is reached over the loopback address on its primary listener,
		// the first listener set in the naming context. Counted like a remote connect.
		Properties properties = new Properties();
		properties.setProperty("remoteHost", "127.0.0.1");
		properties.setProperty("remotePort", ((Properties) ((List) Home.getInitialContext()
				.lookup("ConnectionManager.Server")).get(0)).getProperty("port"));
		connect(properties, m_logWriter);
	}
	


	/**
	 * Besides returning "host:port", this initializes or reconfigures the shared manager and sets
	 * m_mode. With remoteHost "*local*" and no remotePort, the key is "*local*:3408".
	 */
	public String createManagerKey(
		Properties properties,
		PrintWriter logWriter) throws IOException {

		int port = getPropertyAsInteger("remotePort", properties, ConnectorConstants.DEFAULT_REMOTE_PORT);
		properties.setProperty("remotePort", String.valueOf(port));
			
		String host;
		// The same default as connectRemote, which builds the key the entry is stored under.
		String defaultHost = "127.0.0.1";			
		String remoteHost = properties.getProperty("remoteHost", defaultHost);
		// The "*local*" marker skips IPMapper and goes into the key unchanged.
		boolean remote = !remoteHost.equals("*local*");

		host = remote ? IPMapper.mapHostName(remoteHost) : remoteHost;
					
		if (m_connectionManager == null) {
			m_connectionManager = ConnectionManagerImpl.getInstance();

			// When NO_CLIENT_LISTEN_PORT is -1, the caller's properties get "port" set to it, the
			// manager is initialized from them, and the facade uses MODE_BOUND.
			if (-1 == ConnectionManagerUtil.NO_CLIENT_LISTEN_PORT) {
				/* In case this was initialized for look-ahead binding and local server is being started */
				properties.setProperty("port",
						String.valueOf(ConnectionManagerUtil.NO_CLIENT_LISTEN_PORT));
				m_connectionManager.initConnectionManager(properties);
				m_mode = MODE_BOUND;
			} else {
				/* In this case, the sis port is specified by the protocol */
				m_connectionManager.initConnectionManager(-1, port, host, logWriter);
				m_mode = MODE_SYNCHRONOUS;
			}
		} else {
			// The same test as above picks the mode when the manager already exists.
			if (-1 == ConnectionManagerUtil.NO_CLIENT_LISTEN_PORT) {
				m_mode = MODE_BOUND;
			} else
				m_mode = MODE_SYNCHRONOUS;				
			/*
			 * Reconfigure connection manager.
			 */
			properties.setProperty("remoteHost", host);
			properties.setProperty("port", String.valueOf(ConnectionManagerUtil.NO_CLIENT_LISTEN_PORT));
			// The mapped host, the port and the remote port were written back into the caller's
			// Properties, so the passed object is changed by this call.
			m_connectionManager.configure(properties);
		}
		return host + ':' + port;
	}

}
