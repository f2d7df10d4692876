package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionManagerUtil;
import com.drabenix.connector.manager.ConnectionPeer;
import com.drabenix.connector.manager.IPMapper;
import com.drabenix.connector.manager.ManagedInputStream;
import com.drabenix.connector.manager.ManagedOutputStream;
import com.drabenix.connector.manager.ManagerContext;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamDataManager;
import com.drabenix.connector.manager.server.JCASpecificResponse;
import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.UnknownClientException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.RollingFilePrintWriter;
import com.drabenix.util.nlog.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Manages one or more connections from this client to remote servers. Supports
 * the following operations:
 * <ul>
 * <li>request: initiate communication over a managed connection. An
 * "authentication" operation is a specific example.</li>
 * <li>createMessage: create a message for subsequent sending over a managed
 * connection</li>
 * <li>sendMessage: send a message over a managed connection</li>
 * <li>getPeerProperties: get the configuration properties for the
 * specified connection</li>
 * <li>notifyPeerInitializationComplete: notify this object that the specified
 * peer has been initialized</li>
 * </ul>
 * Any outbound messages are sent over a managed connection.
 */
public class ConnectionManagerImpl extends StreamDataManager {

	/**
	 * table of ConnectionPeer objects
	 */
	private final Hashtable<PeerAddress, ConnectionPeer> m_connectionPeers = new Hashtable<PeerAddress, ConnectionPeer>();

	/**
	 * Hashset of PeerAddress objects used to create the initial socket
	 * connection to the server. Used to prevent circular connections.
	 */
	private final Set<PeerAddress> m_peerAddresses = Collections.synchronizedSet(new HashSet<PeerAddress>());

	/**
	 * Message ID counter
	 */
	private int m_messageIdCounter;

	/**
	 * Key under which the local host address is stored in the handshake
	 * response properties
	 */
	private static final String LOCAL_HOST = "LOCAL_HOST";

	/**
	 * (Client only) the value of the last port that was bound to remote host
	 */
	private String m_lastBoundListenPort;

	/**
	 * Codes used to classify stream timeouts.
	 * <ul>
	 * <li><code>TIMEOUT_STANDARD</code> Timeout reason is unknown</li>
	 * <li>
	 * <code>TIMEOUT_IOEXCEPTION</code> Timeout caused by IOException.</li>
	 * <li>
	 * <code>TIMEOUT_ABORT</code> A server abort was found while timing
	 * out.</li>
	 * <li>
	 * <code>TIMEOUT_PREMATURE_CLOSE</code> The stream was closed before the
	 * end of the server's data transmission.</li>
	 * </ul>
	 */
	protected static final int TIMEOUT_STANDARD = 0;

	public static final int TIMEOUT_IOEXCEPTION = 1;

	public static final int TIMEOUT_ABORT = 2;

	public static final int TIMEOUT_PREMATURE_CLOSE = 3;

	/* unconnected retry config */

	/**
	 * The client will attempt to connect to a server for a number of attempts
	 * with a delay in between attempts. (These defaults can be changed in the
	 * configuration properties.)
	 */
	private static final long RETRY_DELAY = 5 * 1000; // 5 seconds

	/**
	 *  The client will attempt to connect to a server for a number of attempts
	 * with a delay in between attempts. (These defaults can be changed in
	 * the configuration properties.)
	 */
	private static final short MAX_RETRIES = 5;

	/**
	 * Mutex used by <code>getPeer</code> method
	 */
	private static final Object MUTEX = new Object();

	/**
	 * Create the client connection manager and set up its connection log.
	 */
	public ConnectionManagerImpl() {

		// If the named log cannot be obtained, priority keeps this default, and the fallback
		// rolling log below is created unless that default is OFF.
		String priority = ConnectionManagerUtil.DEBUG_LEVEL;
		 
		try {
			m_connectionLog = LogManager.getInstance().getLog("ConnectionLog");
			priority = m_connectionLog.getPriority();
		} catch (Exception e) {
			if (!priority.equalsIgnoreCase(ConnectionManagerUtil.DEBUG_OFF)) {
				System.out.println("Connection debug level set to " + priority);
				try {
					File logDir = new File("logs");
					// The log file goes into an existing logs directory when there is one,
					// otherwise into the working directory.
					File logFilePath = (logDir.exists() && logDir.isDirectory() ? new File(
																						logDir,
																						ConnectionManagerUtil.CLIENT_LOG_NAME)
																				: new File(
																							ConnectionManagerUtil.CLIENT_LOG_NAME));
					PrintWriter writer = new RollingFilePrintWriter(logFilePath, true);
					ManagerContext.initManagerContext(writer, priority);
					System.out.println("Connection log path = " + logFilePath.getAbsolutePath());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Runs whether or not the fallback log could be opened, so this instance is always
		// registered with ConnectionManagerUtil.
		ConnectionManagerUtil.setLogManager(this);

	}

	/**
	 * Create a new connection manager.
	 * 
	 * @return the connection manager
	 */
	public static ConnectionManagerImpl getInstance() {
		// Each call builds a separate manager with its own peer tables and id counter, and
		// registers it again with ConnectionManagerUtil.
		return new ConnectionManagerImpl();
	}

	/**
	 * Initialize this Client Connection Manager. Initiate a new connection to a
	 * remote host.
	 * 
	 * @param localPort
	 *            the port to which the client binds
	 * @param remotePort
	 *            the port on remote host server is listening.
	 * @param remoteHost
	 *            the hostname of the remote server.
	 */
	public void initConnectionManager(int localPort, int remotePort, String remoteHost) throws IOException {

		initConnectionManager(localPort, remotePort, remoteHost, new PrintWriter(System.err));
	}
	public void initConnectionManager(int remotePort, String remoteHost, PrintWriter errorLog) throws IOException {

		// configure reads port, remotePort and remoteHost, so all three are set here.
		Properties props = new Properties();
		// Effectively, no client listen port
		props.setProperty("port", Integer.toString(ConnectionManagerUtil.NO_CLIENT_LISTEN_PORT));
		props.setProperty("remotePort", Integer.toString(remotePort));
		props.setProperty("remoteHost", remoteHost);
		// The port configure returns is not passed on. A handshake that exhausts its retries
		// throws, but a failure while setting up the peer afterwards is only logged.
		configure(props);
	}

	public void initConnectionManager(Properties config) throws IOException {

		configure(config);
	}
	/**
	 * Initialize this Client Connection Manager. Initiate a new connection to a
	 * remote host.
	 * 
	 * @param localPort
	 *            the port to which the client binds
	 * @param remotePort
	 *            the port on remote host server is listening.
	 * @param remoteHost
	 *            the hostname of the remote server.
	 */
	public void initConnectionManager(int localPort, int remotePort, String remoteHost, PrintWriter errorLog)
																												throws IOException {

		Properties props = new Properties();
		props.setProperty("port", Integer.toString(localPort));
		props.setProperty("remotePort", Integer.toString(remotePort));
		props.setProperty("remoteHost", remoteHost);
		configure(props);
	}

	/**
	 * Initiate communication with a server over a managed connection.
	 * 
	 * @param mode
	 *            mode of operation between plaintext and ciphertext
	 * @param message
	 *            a pending Message which specifies the target and payload of
	 *            this request.
	 * @return the inputstream to receive the payload of the response to the
	 *         message. This inputstream is managed; the caller should
	 *         explicitly close it after reading the message response.
	 * @throws java.lang.IllegalArgumentException
	 *             if the mode indicator is not recognized
	 */
	public final InputStream request(short mode, Message message) throws IllegalArgumentException {

		// The assertion only runs with assertions enabled; otherwise a null message fails with
		// NullPointerException on the next line.
		assert (message != null) : "request():: message object is null.";
		// Mode and operation are written before the mode is checked, so a rejected call still
		// leaves them changed on the message.
		message.setMode(mode);
		message.setOperation(Message.OPERATION_REQUEST);

		if (mode == Message.MODE_SYNCHRONOUS || mode == Message.MODE_BOUND) {
			ManagedInputStream is = new ManagedInputStream(this);
			is.setPendingMessage(message);
			message.setResponseInputStream(is);
			// The stream is put under monitoring before it is handed out, so it is watched for the
			// whole time the caller reads from it.
			startMonitoringItem(is);
			return is;
		} else
			throw new IllegalArgumentException("Mode indicator not recognized: " + mode);
	}

	/**
	 * Perform a user authentication operation on a server.
	 * 
	 * @param message
	 *            the request
	 * @return the user's authentication object
	 */
	public final AuthenticationObject requestAuthentication(Message message) throws UnknownClientException, IOException,
																													TLException {
		AuthenticationObject authObject = null;
		assert (message != null) : "requestAuthentication():: message object is null.";

		// Set operation and mode
		message.setOperation(Message.OPERATION_AUTHENTICATE);
		// Authentication always uses operation 3 and mode 2, whatever the message carried before.
		message.setMode(Message.MODE_BOUND);

		// Make and set the input stream for the channel
		ManagedInputStream mis = new ManagedInputStream(this);
		mis.setPendingMessage(message);
		message.setResponseInputStream(mis);

		// Get the response
		boolean cleanupAbortedStream = false;
		try {
			DataInputStream in = new DataInputStream(mis);
			authObject = JCASpecificResponse.readAuthenticationResponse(in);
		} catch (IOException e) {
			logException(e);
			throw e;
		} catch (TLException e) {
			logException(e);
			// The server closes the connection after refusing an authentication (its error reply
			// has the server streaming error code), and any other code marks the stream aborted,
			// so the socket is closed either way.
			cleanupAbortedStream = true;
			throw e;
		} finally {
			// Runs on success as well, where the stream is closed normally. Errors while closing
			// are logged and dropped so they do not replace an exception already being thrown.
			try {
				if (cleanupAbortedStream)
					mis.closeSocket(); // close the socket of an aborted stream
				else
					mis.close();
			} catch (Exception e) {
				logException(e);
			}
			// Monitoring is stopped on every path, including failures.
			stopMonitoringItem(mis);
		}
		return (authObject);
	}

	/**
	 * Shutdown this client.
	 */
	public final void shutdown() {

		// Every peer is removed and reset, which closes its pooled connections.
		for (Object wcp : m_connectionPeers.values().toArray()) {
			m_connectionPeers.values().remove(wcp);
			((WriterConnectionPeer) wcp).reset();
		}
	}

	/**
	 * Create a new Message object prior to sending.
	 * 
	 * @param target
	 *            the target peer address for this message
	 * @param payload
	 *            the binary data payload to be associated with this message
	 * @return the message object with required details set.
	 * @throws java.lang.IllegalArgumentException
	 *             thrown if the target peer is not recognized.
	 */
	public final Message createMessage(PeerAddress target, Object payload) throws IllegalArgumentException {

		assert (target != null) : "createMessage():: targetPeeraddress object is null.";
		WriterConnectionPeer sourcePeer = null, targetPeer = null;
		// A registered target is used directly. Otherwise only the local address and the shutdown
		// target are accepted. For the shutdown target the peer is whichever the Hashtable yields
		// first, in no set order, and with no peers registered next() throws
		// NoSuchElementException.
		if ((sourcePeer = (WriterConnectionPeer) m_connectionPeers.get(target)) == null) {
			if (ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(target)) {
				UnsyncStringBuffer sbuf = new UnsyncStringBuffer(createId());
				String messageId = sbuf.append('@').append(
																	ConnectionManagerUtil.LOCAL_PEER_ADDRESS.toString()).toString();
				// Local messages use the local peer address as both target and source and need no
				// registered peer.
				return new Message(messageId, target, ConnectionManagerUtil.LOCAL_PEER_ADDRESS, payload, this);
			} else // attempt to send through first connection
			if (target.equals(ConnectionManagerUtil.SHUTDOWN_MESSAGE_TARGET))
				targetPeer = (WriterConnectionPeer) m_connectionPeers.values().iterator().next();
			else
				throw new IllegalArgumentException("Unrecognized target: " + target);
		} else
			targetPeer = (WriterConnectionPeer) m_connectionPeers.get(target);
		// Ids read counter@address: the seventh id created is "7@" followed by the peer's local
		// address. The counter is per manager, so two managers can produce the same id.
		UnsyncStringBuffer sbuf = new UnsyncStringBuffer(createId());
		String messageId = sbuf.append('@').append(targetPeer.getLocalPeerAddress()).toString();
		return new Message(messageId, target, targetPeer.getLocalPeerAddress(), payload, this);
	}

	/**
	 * Get the peer-specific configuration properties associated with the
	 * specified peer.
	 * 
	 * @param peerAddress
	 *            the peer to use
	 * @return properties for this peer
	 * @throws java.lang.IllegalArgumentException
	 *             thrown if the peer cannot be found.
	 */
	public final Properties getPeerProperties(PeerAddress peerAddress) throws IllegalArgumentException {

		assert (peerAddress != null) : "getPeerProperties():: Peeraddress object is null.";
		ConnectionPeer cp = m_connectionPeers.get(peerAddress);
		if (null != cp)
			return cp.getProperties();
		else
			throw new IllegalArgumentException("Cannot find peer for address " + peerAddress);
	}

	/**
	 * Send a managed one-way message to a server. The message must have a
	 * pre-set ID required to correlate any response.
	 * 
	 * @param message
	 *            must be fully set with target and other operational details
	 * @throws java.lang.IllegalArgumentException
	 *             if target peer is not recognized
	 * @throws com.drabenix.error.TLIOException
	 *             on IOexception
	 */
	public final InputStream sendMessage(Message message) throws IllegalArgumentException, TLIOException {

		PeerAddress targetPeerAddress;
		/*
		 * the peer address is chosen based on the request operation type
		 */
		switch (message.getOperation()) {
		case Message.OPERATION_RESPONSE:
			/* Maybe no valid CP object for this. Try SourcePeerAddress. */
		case Message.OPERATION_TRAILER:
			targetPeerAddress = message.getSourcePeerAddress();
			break;
		default:
			targetPeerAddress = message.getTargetPeerAddress();
			break;
		}
		WriterConnectionPeer wcp = (WriterConnectionPeer) m_connectionPeers.get(targetPeerAddress);
		if (null != wcp) {
			return wcp.sendMessage(message);
		} else
			throw new IllegalArgumentException("Uncrecognized target: " + targetPeerAddress);
	}

	/**
	 * Update client configuration
	 * 
	 * @param message
	 *            message being sent
	 * @param configData
	 *            new configuration data
	 */
	public final void updateClientConfig(Message message, long[] configData) {

		// Nothing is applied when the target peer is not registered.
		WriterConnectionPeer wcp = (WriterConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());
		if (null != wcp) {
			// configData needs at least six entries: 0 and 1 go to the peer narrowed to int, 2 is
			// the maximum concrete data length, 3 the timeout, 4 and 5 go to the peer as longs.
			// The int cast keeps only the low 32 bits.
			wcp.updateConfiguration((int) configData[0], (int) configData[1], configData[4], configData[5],
									configData[3]);
			// These setters are static, so the new length and timeout apply to every message and
			// stream, not just this peer's.
			Message.setMaxConcreteDataLength((int) configData[2]);
			ManagedInputStream.setTimeoutLength(configData[3]);
			ManagedOutputStream.setTimeoutLength(configData[3]);
		}
	}

	/**
	 * Notify this object that initialization of the specified peer is complete.
	 * 
	 * @param peer
	 *            a reference to the completed ConnectionPeer object
	 */
	public final void notifyPeerInitializationComplete(ConnectionPeer peer) {

		if (null != peer) {
			logDebug("Peer Initialized: remotePeerAddress=" + peer.getRemotePeerAddress());
			// Peers are keyed by remote address, while the local address goes into m_peerAddresses
			// so connectToServer can reject a handshake back to one of this client's own
			// endpoints. A null peer is ignored.
			m_connectionPeers.put(peer.getRemotePeerAddress(), peer);
			m_peerAddresses.add(peer.getLocalPeerAddress());
		}
	}

	/**
	 * For a client whose listen port was originally assigned by the operating
	 * system, this method provides a means for retrieving the actual value of
	 * the bound port.
	 * 
	 * @return the value of the local port last connected to a remote host. Will
	 *         be null if no connections have yet been made.
	 */
	public final String getLastBoundListenPort() {

		return m_lastBoundListenPort;
	}

	/**
	 * Prepare this assigned connection for processing.
	 * 
	 * @param peerAddress
	 *            the peer address of the source (server peer, for a client)
	 *            with whom a managed pool of connections is already established.
	 *            These connections must be initialized for processing.
	 */
	final void initWriterConnections(PeerAddress peerAddress) {

		WriterConnectionPeer wcp = (WriterConnectionPeer) (m_connectionPeers.get(peerAddress));
		if (null != wcp)
			wcp.initWriterPool();
	}

	/**
	 * Notify this object that reset of the specified peer is complete. The
	 * peer is re-registered under a placeholder address.
	 * 
	 * @param peer
	 *            a reference to the WriterConnectionPeer object being reset.
	 */
	final void notifyPeerResetComplete(WriterConnectionPeer peer) {

		logDebug("Peer Reset: " + peer.getRemotePeerAddress());
		PeerAddress localPeerAddress = peer.getLocalPeerAddress();
		m_peerAddresses.remove(localPeerAddress);
		// Removed by value, because the peer may already be stored under a placeholder key from an
		// earlier reset. Only the first matching entry is removed.
		m_connectionPeers.values().remove(peer);
		ConnectionManagerUtil.removeStreamTerminator(peer.getRemotePeerAddress());
		String port = localPeerAddress.getRemotePort();
		// The port must parse as an integer, else NumberFormatException. Any negative port
		// collapses to "-1", e.g. "-7" becomes "-1".
		if (Integer.parseInt(port) < 0)
			port = "-1";
		// Reset peers sharing a port get equal placeholder keys, so a later reset replaces the
		// earlier entry.
		localPeerAddress = new PeerAddress("0", "0", port);
		m_connectionPeers.put(localPeerAddress, peer);
	}

	/**
	 * Time out a managed stream
	 * 
	 * @param message
	 *            the stream being timed out
	 * @param timeoutType
	 *            the message's timeout type
	 */
	public final void timeoutStream(Message message, int timeoutType) {

		String timeoutMsg = ConnectionManagerUtil.getTimeoutCause(timeoutType);
		String logMsg = "Managed stream timeout for message: id=" + message.getId() + ". " + timeoutMsg;
		// Only a premature close is logged with an exception; other timeout types log the message
		// alone.
		if (timeoutType == TIMEOUT_PREMATURE_CLOSE) {
			logException(new IOException("Premature Stream Closure"), logMsg);
		} else {
			logException(null, logMsg);
		}
		WriterConnectionPeer wcp;
		// The peer is looked up by source address first, then by target; if neither is registered,
		// wcp is null and the next call throws NullPointerException.
		if (m_connectionPeers.containsKey(message.getSourcePeerAddress()))
			wcp = (WriterConnectionPeer) m_connectionPeers.get(message.getSourcePeerAddress());
		else
			wcp = (WriterConnectionPeer) m_connectionPeers.get(message.getTargetPeerAddress());
		wcp.timeoutStream(message.getId(), timeoutType);
	}

	/**
	 * Sort out requests for peer information
	 * 
	 * @param address
	 *            peer address
	 * @return ConnectionPeer object
	 */
	final WriterConnectionPeer getPeer(PeerAddress address) {

		// MUTEX is static, so this lock is shared by every manager instance.
		synchronized (MUTEX) {
			return (WriterConnectionPeer) m_connectionPeers.get(address);
		}
	}

	/**
	 * Create a new pseudo-unique id.
	 * 
	 * @return a new id string
	 */
	private synchronized String createId() {

		// Synchronized so concurrent callers never get the same id. The counter starts at 0, so
		// the first id is "1"; past Integer.MAX_VALUE it wraps to negative values.
		m_messageIdCounter += 1;
		return String.valueOf(m_messageIdCounter);
	}

	/**
	 * Configure this ConnectionManager.
	 * 
	 * @param properties
	 *            configuration properties. Must include:
	 *            <code>remoteHost</code>, <code>remotePort</code> and <code>port</code>
	 * @return the client port assigned to the outbound connection, or 0 if the
	 *         connection could not be set up
	 */
	public final int configure(Properties properties) throws IOException {

		String remoteHost = properties.getProperty("remoteHost");
		String remotePort = properties.getProperty("remotePort");
		String localPort = properties.getProperty("port");
		PeerAddress remotePeerAddress = new PeerAddress(IPMapper.mapHostName(remoteHost), remotePort, localPort);
		int localPortNum = Integer.parseInt(localPort);

		// An address already registered is not reconnected; the requested local port is returned
		// as is.
		if (m_connectionPeers.containsKey(remotePeerAddress))
			return(localPortNum);

		// A negative local port means the client does not listen; an existing peer to the same
		// host and port is reused instead of opening a second outbound connection.
		if (localPortNum < 0)
		{
			/*iterate through all the connection peers and check if there is an 
			 * outbound connection already present. If present, then do not make another connection.*/
			for (ConnectionPeer connectionPeer : m_connectionPeers.values()) 
			{
				if (remoteHost.equals((connectionPeer.getRemotePeerAddress()).getRemoteHost()) &&
					remotePort.equals((connectionPeer.getRemotePeerAddress()).getRemotePort())) 
				{
					return(Integer.parseInt(remotePeerAddress.getListenPort()));
				}
			}		
		}
		else
		{
			// Local use, check the port
			ServerSocket ss = new ServerSocket(localPortNum);
			ss.close();
		}
		Properties serverConfig = connectToServer(properties);
		if (null != serverConfig) {
			try {
				String host = (String) serverConfig.get(LOCAL_HOST);
				// The local host entry is removed before the config is applied and handed to the
				// peer, so it only feeds the local address built below.
				serverConfig.remove(LOCAL_HOST);
				setGlobalParameters(serverConfig);
				PeerAddress remote = new PeerAddress(IPMapper.mapHostName(properties.getProperty("remoteHost")),
						(String) serverConfig.get("remotePort"),
						(String) serverConfig.get("port"));
				PeerAddress local = new PeerAddress(host, (String) serverConfig.get("port"),
						(String) serverConfig.get("remotePort"));
				WriterConnectionPeer outboundPeer = new WriterConnectionPeer(serverConfig, this);
				outboundPeer.init(new PeerAddress(remote.getRemoteHost(), remote.getRemotePort(), serverConfig.getProperty("port")), 
								  new PeerAddress(local.getRemoteHost(), serverConfig.getProperty("port"), local.getListenPort()), 
								  properties);
				return Integer.parseInt(outboundPeer.getLocalPeerAddress().getListenPort());
			} catch (Exception re) {
				logException(re);
			}
		}
		return 0;
	}

	/**
	 * Connect to the specified remote JCA server and establish the special
	 * handshake relationship.
	 * 
	 * @param config
	 *            the connection properties
	 * @return the configuration parameters
	 * @throws java.io.IOException
	 *             on a circular connection or when all retries failed
	 */
	private Properties connectToServer(Properties config) throws IOException {

		logDebug("Connecting to server " + config);
		

		String localPort = (config.getProperty("port"));
		String remotePort = (config.getProperty("remotePort"));
		String remoteHost = IPMapper.mapHostName((config.getProperty("remoteHost")));

		PeerAddress remotePeerAddress = new PeerAddress(remoteHost, remotePort, localPort);
		long retryDelay = RETRY_DELAY;
		int maxRetries = MAX_RETRIES;
		// retryDelay and retryCount override the defaults; a non-numeric value throws
		// NumberFormatException rather than IOException.
		if (null != config.getProperty("retryDelay"))
			retryDelay = Long.parseLong(config.getProperty("retryDelay"));
		// The circular check below runs before any socket is opened, against local addresses
		// recorded by notifyPeerInitializationComplete.
		if (null != config.getProperty("retryCount"))
			maxRetries = Integer.parseInt(config.getProperty("retryCount"));
		// reject circular handshakes
		if (m_peerAddresses.contains(remotePeerAddress))
			throw new IOException("Circular connection detected to " + remotePeerAddress);
		// create a handshake request object and set its required parameters
		JCASpecificRequest jcaReq = new JCASpecificRequest();
		jcaReq.setLocalPort(Integer.parseInt(config.getProperty("port")));
		jcaReq.setRemotePort(Integer.parseInt(config.getProperty("remotePort")));
		jcaReq.setRemoteHost(IPMapper.mapHostName(config.getProperty("remoteHost")));
		jcaReq.setOperationType(JCASpecificRequest.HANDSHAKE_OPERATION);
		jcaReq.setClientPortId(-1);
		// Negotiate the handshake ...
		UnreachableHostException aggregateIOException = null;
		// Starting at -1 with a post-increment, the loop makes maxRetries + 1 attempts: with the
		// defaults, 6 attempts and 5 seconds after each failure, up to 30 seconds of waiting. A
		// retryCount below 0 makes no attempt. The first attempt is logged as retry 0.
		short retryCount = -1;
		while (retryCount++ < maxRetries) {
			// connect to the server
			Connection connection = null;
			try {
				Socket socket = new Socket(remoteHost, Integer.parseInt(remotePort));
				connection = new Connection(socket, Connection.WRITER, this);
				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				jcaReq.prepareAndSendByteBuffer(os);
				os.flush();
				InputStream is = connection.getInputStream();

				Properties serverConfig = JCASpecificResponse.readHandshakeResponse(new DataInputStream(is));
				// The local address is read while the socket is still open; it is the interface
				// this client used to reach the server.
				serverConfig.put(LOCAL_HOST, socket.getLocalAddress().getHostAddress());
				logDebug("Handshake completed.");
				return serverConfig;
			} catch (Exception he) {
				logException(he, "Handshake failed, retry " + retryCount);
				// wait a bit before retrying
				try {
					// The delay also follows the last failed attempt. An interrupt is ignored and
					// the loop goes on.
					Thread.sleep(retryDelay);
				} catch (InterruptedException ie) {
				}

				// aggregate it
				if (retryCount == maxRetries) {
					// Only the last failure is kept as the cause; earlier ones are logged as
					// warnings.
					logException(he);
					aggregateIOException = new UnreachableHostException(he);
				} else {
					logWarning(he.getMessage());
				}
			} finally {
				// The handshake connection is closed on every path, including success, so it is
				// never reused for later traffic.
				if (null != connection)
					connection.closeSocket();
			}
		}

		// all retries failed

		TLIOException tlie = new TLIOException(aggregateIOException);
		aggregateIOException.promote();

		throw tlie;
	}

	/**
	 * Set any global values, e.g., timeout values
	 * 
	 * @param props
	 *            configuration parameters to process
	 */
	private void setGlobalParameters(Properties props) {

		// Each setting is parsed on its own, so a bad value is logged and the other still applies.
		// Both setters are static and affect every stream and message.
		if (props.containsKey("connectionTimeout")) {
			try {
				long timeout = Long.parseLong(props.getProperty("connectionTimeout"));
				ManagedInputStream.setTimeoutLength(timeout);
				ManagedOutputStream.setTimeoutLength(timeout);
			} catch (Exception ex) {
				logException(ex);
			}
		}
		if (props.containsKey("maximumConcreteDataLength")) {
			try {
				Message.setMaxConcreteDataLength(Integer.parseInt(props.getProperty("maximumConcreteDataLength")));
			} catch (Exception ex) {
				logException(ex);
			}
		}

		// Set even when no port entry exists, in which case it becomes null.
		m_lastBoundListenPort = props.getProperty("port");
	}
}
