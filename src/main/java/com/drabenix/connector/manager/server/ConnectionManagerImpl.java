/*
 * Builds connection peers from configuration entries found in a naming context, tracks them, and
 * routes messages between them and one registered message handler. The constructor configures
 * every entry under "ConnectionManager.Server": the "Primary" instance with default values, any
 * other instance as a secondary. It also registers a listener that reconfigures an entry whenever
 * its binding changes. Unbound peers sit in m_connectionPeers under placeholder addresses ("0",
 * "0", port). handshake takes a placeholder out and initializes the peer,
 * notifyPeerInitializationComplete stores it again under its remote address, and
 * notifyPeerResetComplete returns it to a placeholder. When a configuration asks for SSL, a shared
 * SSL context is built from a JKS keystore.
 */
package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.ConnectionManagerUtil;
import com.drabenix.connector.manager.ConnectionPeer;
import com.drabenix.connector.manager.ManagedInputStream;
import com.drabenix.connector.manager.ManagedOutputStream;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.MessageHandler;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.StreamDataManager;
import com.drabenix.connector.manager.StreamTerminator;
import com.drabenix.error.TLException;
import com.drabenix.error.system.NoHandlerException;
import com.drabenix.error.system.UnknownClientException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.query.XQueryEngineExtension;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.Home;
import com.drabenix.util.UnsyncByteBuffer;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogManager;
import com.drabenix.util.security.AuthenticationHandler;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.dom.BinaryNode;
import com.drabenix.xquery.dom.DOMConverter;
import com.drabenix.xquery.framework.DefaultSystemContext;
import com.drabenix.xquery.framework.deployment.DeploymentListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class ConnectionManagerImpl extends StreamDataManager {

    /*
     *  MessageHandler
     */

    private MessageHandler m_messageHandler;

    /*
     *  AuthenticationHandler
     */

    private AuthenticationHandler m_authenticationHandler;

    /*
     *  Connections
     */

    private final Hashtable<PeerAddress, ConnectionPeer> m_connectionPeers;
    /**
     * Holds the local addresses of initialized peers. requestAuthentication accepts only targets
     * found here or the local peer address. m_connectionPeers, above, maps either a placeholder
     * address or a peer's remote address to that peer.
     */
    private final Set<PeerAddress> m_peerAddresses;

    /*
     *  Other
     */

    private int m_messageIdCounter;

    /*
     *  Configurable Identifiers
     */

    private static final String PRIMARY_KEY = "Primary"; //$NON-NLS-1$
    public static final String SERVER_KEY = "Server"; //$NON-NLS-1$
    private static final String CONFIG_PROPERTIES_ROOT_ID = "ConnectionManager"; //$NON-NLS-1$
    private static final String CONFIG_PROPERTIES_CONFIGURABLE_ID = SERVER_KEY;
    /**
     * Resolves to "ConnectionManager.Server", the name the constructor looks up to get the list of
     * configuration entries.
     */
    private static final String CONFIG_PROPERTIES_BY_CONFIGURABLE_ID = CONFIG_PROPERTIES_ROOT_ID + '.' + CONFIG_PROPERTIES_CONFIGURABLE_ID;
    /**
     * processProperties compares this value case-insensitively and replaces a matching limit with
     * Integer.MAX_VALUE.
     */
    private static final String UNLIMITED = "UNLIMITED"; //$NON-NLS-1$

    /*
     *  Listeners
     */

    private ObjectChangeListener m_contextListener = new ConnectionConfigurationListener();

    /*
     *  Port
     */

    private int m_port;

    /*
     *  SSL
     */

    private static SSLContext m_sslContext;
    /**
     * Keystore file name. It is looked for under the home directory and, in file-system database
     * mode, under database/collections/pki.
     */
    private static final String RDTA_KEYSTORE_NAME = "mvtk.ks"; //$NON-NLS-1$
    private static final int ID_START_VALUE = 1025;
    /**
     * Static, so every instance draws on one sequence of generated bound ports. The first
     * generated value is 1026, because the counter is incremented before use.
     */
    private static int m_id = ID_START_VALUE;
    /**
     * Guards m_id in generateUniqueBoundListenPort and the lookup in getPeer.
     */
    private static final Object MUTEX = new Object();
    
    /**
     * Query used to fetch the keystore bytes when the server is not in file-system database mode.
     */
    private static final String KEYSTORE_QUERY = "doc('tig:///admin/pki/mvtk.ks')/binary()"; //$NON-NLS-1$
    
    /**
     * Used both to load the keystore and to unlock its keys for the key manager factory.
     */
    private static final char[] PASSWORD = "<KEYSTORE_PASSWORD>".toCharArray(); //$NON-NLS-1$

    /*
     *  Constructor
     */

    @SuppressWarnings({"unchecked"})
    public ConnectionManagerImpl() throws Exception {
        super();
        m_connectionPeers = new Hashtable<>();
        // Wrapped so that each single add, remove or contains call is synchronized, since peer
        // notifications and authentication requests all touch it.
        m_peerAddresses = Collections.synchronizedSet(new HashSet<PeerAddress>());
        // Initialize from settings
        final EventContext context = (EventContext) Home.getInitialContext();
        try {
            // The lookup is cast to a list of entries. Each entry is configured, then watched on
            // its composite id, so a later rebinding reaches
            // ConnectionConfigurationListener.objectChanged.
            final List<ConfigurationProperties> props = (List<ConfigurationProperties>) context.lookup(CONFIG_PROPERTIES_BY_CONFIGURABLE_ID);
            for (final ConfigurationProperties p : props) {
                configure(p);
                context.addNamingListener(p.getCompositeId(), EventContext.OBJECT_SCOPE, m_contextListener);
            }
        }
        catch (final Exception e) {
            throw e;
        }
        // Set Log Manager
        ConnectionManagerUtil.setLogManager(this);
        // The connection log is taken only after every entry has been configured.
        m_connectionLog = LogManager.getInstance().getLog("ConnectionLog"); //$NON-NLS-1$
    }

    /**
     * Rejects messages whose target is neither a known local peer address nor the local address.
     * The exception argument carries the source address, not the target.
     */
    public final AuthenticationObject requestAuthentication(final Message message) throws UnknownClientException, NoHandlerException, TLException {
        assert (message != null) : "requestAuthentication()::  message object is null."; //$NON-NLS-1$
        final PeerAddress targetAddress = message.getTargetPeerAddress();
        if (!m_peerAddresses.contains(targetAddress) && !ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(targetAddress)) {
            final UnknownClientException e = new UnknownClientException();
            e.setArguments(message.getSourcePeerAddress().toString());
            throw e;
        }
        if (null == m_authenticationHandler) {
            throw new NoHandlerException();
        }
        // removeMessageObject hands the payload to the handler and clears it from the message. Any
        // TLException is promoted and then rethrown unchanged.
        try {
            return m_authenticationHandler.authenticate(message.removeMessageObject());
        }
        catch (final TLException e) {
            e.promote();
            throw e;
        }
    }

    public final OutputStream response(final Message message) throws IllegalArgumentException {
        assert (message != null) : "response():: message object is null."; //$NON-NLS-1$
        // The stream is bound only when the message mode is MODE_BOUND. It is attached to the
        // message's socket connection and carries the message as pending.
        final ManagedOutputStream out = new ManagedOutputStream((message.getMode() == Message.MODE_BOUND), this, message.getSocketConnection());
        out.setPendingMessage(message);
        // Registers the stream with the base class's monitoring before the caller writes the reply
        // to it.
        startMonitoringItem(out);
        return out;
    }

    public final void configure(final List<ConfigurationProperties> properties) throws Exception {
        for (final ConfigurationProperties curProps : properties) {
            configure(curProps);
        }
    }

    private void configure(final ConfigurationProperties curProps) throws Exception {
        final String instanceId = curProps.getInstanceId();
        // Deployment properties are merged into curProps first, so the ssl flag and the limits
        // below can come from deployment.
        setDeploymentProperties(curProps);
        if (curProps.getProperty("ssl", "false").equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // When no keystore can be loaded, the shared properties are switched to ssl=false, so
            // peers built from them run without SSL.
            if (!setupKeystoreAndSSLContext()) {
                curProps.setProperty("ssl", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        if (instanceId.equals(PRIMARY_KEY)) {
            // The primary gets the defaults as a fallback layer. For example, a missing
            // maxCapacity reads as "50", and "UNLIMITED" reads as "2147483647". Secondaries get no
            // defaults.
            final Properties cleaned = copyWithDefaults(processProperties(curProps), getDefaults());
            configurePrimary(cleaned);
        }
        else {
            final Properties cleaned = processProperties(curProps);
            configureSecondary(cleaned);
        }
    }

    public final void shutdown() {
        try {
            // The non-null indicator object sends shutdown(Message) down the server-shutdown
            // branch. Failures here are only logged.
            shutdown(createMessage(ConnectionManagerUtil.SHUTDOWN_MESSAGE_TARGET, ConnectionManagerUtil.SHUTDOWN_MESSAGE_INDICATOR));
        }
        catch (final IllegalArgumentException e) {
            if (isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent event = LogEvent.ERROR.newFor(getConnectionLogListener());
                event.set("exception", e); //$NON-NLS-1$
                logConnectionEvent(event);
            }
        }
    }

    /**
     * Resolves a sending address for the target. Known targets use their own peer. The local
     * address uses itself. The shutdown target uses the first peer the table iterates. Any other
     * target throws IllegalArgumentException.
     */
    public final Message createMessage(final PeerAddress targetPeerAddress, final Object messageObject) throws IllegalArgumentException {
        assert (targetPeerAddress != null) : "createMessage():: targetPeerAddress object is null."; //$NON-NLS-1$
        ReaderConnectionPeer peer = null;
        // Message request to connector services
        if ((peer = (ReaderConnectionPeer) this.m_connectionPeers.get(targetPeerAddress)) == null) {
            if (ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(targetPeerAddress)) {
                // The id is the next counter value, then '@', then the local address text. For
                // example, with the counter at 6 the id starts "7@".
                final String messageId = new UnsyncStringBuffer(String.valueOf(createId())).append('@').append(ConnectionManagerUtil.LOCAL_PEER_ADDRESS.toString()).toString();
                return new Message(messageId, targetPeerAddress, ConnectionManagerUtil.LOCAL_PEER_ADDRESS, messageObject, this);
            }
            if (targetPeerAddress.equals(ConnectionManagerUtil.SHUTDOWN_MESSAGE_TARGET)) {
                peer = (ReaderConnectionPeer) this.m_connectionPeers.values().iterator().next();
            }
            else {
                throw new IllegalArgumentException("Unrecognized target: " + targetPeerAddress); //$NON-NLS-1$
            }
        }
        else {
            peer = (ReaderConnectionPeer) this.m_connectionPeers.get(targetPeerAddress);
        }
        // Message request to a remote client
        final String messageId = new UnsyncStringBuffer(String.valueOf(createId())).append('@').append(peer.getLocalPeerAddress()).toString();
        return new Message(messageId, targetPeerAddress, peer.getLocalPeerAddress(), messageObject, this);
    }

    public final void setAuthenticationHandler(final AuthenticationHandler handler) throws IllegalArgumentException {
        assert (handler != null) : "setAuthenticationHandler():: authentication handler object is null."; //$NON-NLS-1$
        // Only one handler may be set at a time. unsetAuthenticationHandler must be called before
        // another can be installed.
        if (m_authenticationHandler != null) {
            throw new IllegalArgumentException("Authentication handler is already set"); //$NON-NLS-1$
        }
        m_authenticationHandler = handler;
    }

    public final void setMessageHandler(final MessageHandler handler) throws IllegalArgumentException {
        assert (handler != null) : "setMessageHandler()::  handler object is null."; //$NON-NLS-1$
        // Unlike the authentication handler, a new message handler simply replaces the old one.
        m_messageHandler = handler;
    }

    private static void setDeploymentProperties(final ConfigurationProperties properties) {
        // The engine reports deployment properties to the listener, which copies each one into the
        // given properties.
        XQueryEngine.getDeploymentProperties(new ConnectorDeploymentPropertiesListener(properties));
    }

    public final Properties getPeerProperties(final PeerAddress peerAddress) throws IllegalArgumentException {
        assert (peerAddress != null) : "getPeerProperties()::  peerAddress object is null."; //$NON-NLS-1$
        // Keys are placeholder addresses for unbound peers and remote addresses for initialized
        // ones. A lookup must use the matching form, or it throws.
        final ConnectionPeer peer = this.m_connectionPeers.get(peerAddress);
        if (peer != null) {
            return peer.getProperties();
        }
        throw new IllegalArgumentException("Cannot find peer for address " + peerAddress); //$NON-NLS-1$
    }

    public final void unsetAuthenticationHandler(final AuthenticationHandler handler) throws IllegalArgumentException {
        assert (handler != null);
        // The handler is compared by identity, so only the exact installed instance can be
        // removed.
        synchronized (m_authenticationHandler) {
            if (handler != m_authenticationHandler) {
                throw new IllegalArgumentException("Specified handler is not the current handler"); //$NON-NLS-1$
            }
            m_authenticationHandler = null;
        }
    }

    /**
     * Stream timeouts reported to this manager are ignored.
     */
    public final void timeoutStream(Message msg, int timeoutType) {
        // Do nothing
    }

    final void shutdown(final Message message) throws IllegalArgumentException {
        assert (message != null) : "shutdown()::  message object is null."; //$NON-NLS-1$
        // removeMessageObject also clears the payload. A non-null payload means a server shutdown.
        // Otherwise only the peer stored under the source address is removed and reset.
        if (null != message.removeMessageObject()) {
            shutdownServer(message);
        }
        else {
            final ReaderConnectionPeer peer = (ReaderConnectionPeer) m_connectionPeers.remove(message.getSourcePeerAddress());
            if (peer != null) {
                // Not a server shutdown: only reset this peer.
                peer.reset();
            }
        }
    }

    /**
     * There is a single handler. With none set, the message is refused with NoHandlerException.
     */
    final void notifyMessageHandlers(final Message message) throws NoHandlerException {
        if (m_messageHandler == null) {
            throw new NoHandlerException();
        }
        m_messageHandler.processMessage(message);
    }

    /**
     * Answers a peer's connection request with an acknowledgement message addressed to the source,
     * or returns null when no peer can serve it. A negative source remote port marks a bound
     * connection. For -1 a port is reused or generated; for any other negative value that port is
     * kept. parseInt throws on a non-numeric port.
     */
    final Message handshake(final Message message) throws Exception {
        if ("".equals(message.getSourcePeerAddress())) { //$NON-NLS-1$
            return null;
        }
        ConnectionPeer peer = null;
        PeerAddress sourceAddress = message.getSourcePeerAddress();
        PeerAddress targetAddress = message.getTargetPeerAddress();
        Properties props = (Properties) message.getMessageObject();
        String port = null;
        final int sPort = Integer.parseInt(sourceAddress.getRemotePort());
        if (sPort < 0) {
            if (sPort == -1) {
                peer = null;
                // Reuses an existing peer with the same remote host and listen port. Its remote
                // address and port then stand in for the caller's, so a repeated request keeps its
                // assigned port.
                for (Map.Entry<PeerAddress, ConnectionPeer> entry : m_connectionPeers.entrySet()) {
                    final PeerAddress pa = entry.getKey();
                    logDebug("Searching for peer :" + sourceAddress); //$NON-NLS-1$
                    final ConnectionPeer cp = entry.getValue();
                    if (pa.getRemoteHost().equals(sourceAddress.getRemoteHost()) && pa.getListenPort().equals(sourceAddress.getListenPort())) {
                        logDebug("Found matching peer for " + sourceAddress); //$NON-NLS-1$
                        peer = cp;
                        break;
                    }
                }
                if (peer != null) {
                    port = peer.getRemotePeerAddress().getRemotePort();
                    sourceAddress = peer.getRemotePeerAddress();
                }
                else {
                    // No match, so the caller gets a fresh negative port such as "-1026", which
                    // becomes the remote port of its source address.
                    port = generateUniqueBoundListenPort();
                    sourceAddress = new PeerAddress(sourceAddress.getRemoteHost(), port, sourceAddress.getListenPort());
                }
            }
            else {
                port = sourceAddress.getRemotePort();
                // The caller already holds an assigned port, so the target's listen port is marked
                // "-1".
                targetAddress = new PeerAddress(targetAddress.getRemoteHost(), targetAddress.getRemotePort(), "-1"); //$NON-NLS-1$
            }
        }
        // Matches the placeholder key used by configurePrimary, configureSecondary and
        // notifyPeerResetComplete. Removing it takes the unbound peer out until
        // notifyPeerInitializationComplete stores it under its remote address.
        final PeerAddress searchPeerAddress = new PeerAddress("0", "0", targetAddress.getRemotePort()); //$NON-NLS-1$ //$NON-NLS-2$
        peer = m_connectionPeers.remove(searchPeerAddress);
        if (null == peer) {
            peer = m_connectionPeers.get(sourceAddress);
        }
        if (null == peer) {
            try {
                Properties peerProps = null;
                // Without a free peer, a configured peer whose local remote port equals the
                // target's remote port serves as a template for a new one.
                for (ConnectionPeer cp : m_connectionPeers.values()) {
                    if (cp.getLocalPeerAddress().getRemotePort().equals(targetAddress.getRemotePort())) {
                        peerProps = cp.getProperties();
                        break;
                    }
                }
                if (peerProps != null) {
                    if (null == props) {
                        props = new Properties();
                        // With no properties in the request, "-1" makes the assigned port take the
                        // place of the requested one below.
                        props.setProperty("port", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String aPort = props.getProperty("port"); //$NON-NLS-1$
                    if (Integer.parseInt(aPort) < 0) {
                        aPort = port;
                    }
                    // The template's port is set to the placeholder listen port only while the new
                    // peer is built. It is then overwritten with the requested or assigned port,
                    // and that change stays in the template's properties object.
                    peerProps.setProperty("port", searchPeerAddress.getListenPort()); //$NON-NLS-1$
                    peer = new ReaderConnectionPeer(peerProps, this);
                    peerProps.setProperty("port", aPort); //$NON-NLS-1$
                }
            }
            catch (final IOException e) {
                final IllegalArgumentException ee = new IllegalArgumentException("Invalid or missing properties"); //$NON-NLS-1$
                ee.initCause(e);
                throw ee;
            }
        }
        if (null != peer) {
            if (sPort < 0) {
                // For bound connections the target's listen port becomes the assigned port, so the
                // peer is initialized with it.
                targetAddress = new PeerAddress(targetAddress.getRemoteHost(), targetAddress.getRemotePort(), port);
            }
            try {
                // Set connection parameters
                peer.init(sourceAddress, targetAddress, props);
            }
            catch (final Exception e) {
                throw new IllegalArgumentException("Invalid or missing properties"); //$NON-NLS-1$
            }
            final Properties ack = peer.getProperties();
            // The acknowledged port is the original target listen port; if that is negative, the
            // assigned port is used instead. For example, "9000" stays "9000", while "-1" becomes
            // something like "-1026".
            String ret = message.getTargetPeerAddress().getListenPort();
            int rPort = Integer.parseInt(ret);
            if (rPort < 0) {
                ret = port;
            }
            ack.setProperty("port", ret); //$NON-NLS-1$
            // remotePort is filled in from the request's target only when the peer's properties
            // lack it.
            if (ack.get("remotePort") == null) { //$NON-NLS-1$
                ack.setProperty("remotePort", message.getTargetPeerAddress().getRemotePort()); //$NON-NLS-1$
            }
            return createMessage(sourceAddress, ack);
        }
        return null;
    }

    /**
     * Stores the peer under its remote address and records its local address. A null peer is
     * ignored.
     */
    public final void notifyPeerInitializationComplete(final ConnectionPeer connectionPeer) {
        if (connectionPeer != null) {
            logDebug("Peer Initialized: remotePeerAddress=" + connectionPeer.getRemotePeerAddress()); //$NON-NLS-1$
            m_connectionPeers.put(connectionPeer.getRemotePeerAddress(), connectionPeer);
            m_peerAddresses.add(connectionPeer.getLocalPeerAddress());
        }
    }

    /**
     * Undoes initialization. The local address is dropped, one table entry holding this peer is
     * removed, its stream terminator is cleared, and the peer is stored under a placeholder again.
     */
    final void notifyPeerResetComplete(final ConnectionPeer connectionPeer) {
        logDebug("Peer Reset: " + connectionPeer.getRemotePeerAddress()); //$NON-NLS-1$
        final PeerAddress localAddress = connectionPeer.getLocalPeerAddress();
        m_peerAddresses.remove(localAddress);
        m_connectionPeers.values().remove(connectionPeer);
        ConnectionManagerUtil.removeStreamTerminator(connectionPeer.getRemotePeerAddress());
        String sPort = localAddress.getRemotePort();
        // Negative ports collapse to "-1", so a peer reset from "-1026" waits under ("0", "0",
        // "-1").
        if (Integer.parseInt(sPort) < 0) {
            sPort = "-1"; //$NON-NLS-1$
        }
        final PeerAddress searchPeerAddress = new PeerAddress("0", "0", sPort); //$NON-NLS-1$ //$NON-NLS-2$
        m_connectionPeers.put(searchPeerAddress, connectionPeer);
    }

    final ReaderConnectionPeer getPeer(final PeerAddress peerAddress) {
        synchronized (MUTEX) {
            return (ReaderConnectionPeer) m_connectionPeers.get(peerAddress);
        }
    }

    public final Hashtable<PeerAddress, ConnectionPeer> getConnectionPeers() {
        // Returns the live table itself, so a caller's changes alter this manager's routing.
        return m_connectionPeers;
    }

    /*
     *  Private Methods
     */

    private void logConfig(final String message, final Properties properties) {
        // The properties are appended to the message on a new line, only when INFO logging is on.
        if (isLoggingEnabled(LogEvent.INFO)) {
            LogEvent event = LogEvent.INFO.newFor(getConnectionLogListener());
            event.set("message", message + '\n' + properties.toString()); //$NON-NLS-1$
            logConnectionEvent(event);
        }
    }

    private synchronized int createId() {
        // Starts at 1 for each instance. An int wraps to negative after Integer.MAX_VALUE.
        return ++m_messageIdCounter;
    }

    private void configurePrimary(final Properties props) throws IOException {
        // Stream timeouts and the message data limit are static, so the primary's values apply to
        // every peer.
        setGlobalParameters(props);
        logConfig("primary", props); //$NON-NLS-1$
        final String portProp = props.getProperty("port"); //$NON-NLS-1$
        try {
            // A non-numeric port leaves m_port at its previous value, which is 0 before any
            // successful parse.
            m_port = Integer.parseInt(portProp);
        }
        catch (final NumberFormatException e) {
        }
        // Whether to create or update depends only on an empty table. A primary configured after
        // any secondary, or after any peer, takes the update path.
        if (m_connectionPeers.isEmpty()) {
            ConnectionPeer peer = new ReaderConnectionPeer(props, this);
            PeerAddress address = new PeerAddress("0", "0", portProp);//$NON-NLS-1$//$NON-NLS-2$
            m_connectionPeers.put(address, peer);
        }
        else {
            Iterator itr = m_connectionPeers.values().iterator();
            int minCapacity;
            int maxCapacity;
            long maxIdleWaitTime;
            long maxIdleTime;
            long connectionTimeout;
            try {
                // Each limit that is absent or unparsable falls back to a ConnectionManagerUtil
                // default. With the primary's defaults layer present, the fallbacks are rarely
                // reached.
                minCapacity = Integer.parseInt(props.getProperty("minCapacity")); //$NON-NLS-1$
            }
            catch (final Exception e) {
                minCapacity = ConnectionManagerUtil.DEFAULT_MIN_CONNECTIONS;
            }
            try {
                maxCapacity = Integer.parseInt(props.getProperty("maxCapacity")); //$NON-NLS-1$
            }
            catch (final Exception e) {
                maxCapacity = ConnectionManagerUtil.DEFAULT_MAX_CONNECTIONS;
            }
            try {
                maxIdleTime = Long.parseLong(props.getProperty("maxIdleTime")); //$NON-NLS-1$
            }
            catch (final Exception e) {
                maxIdleTime = ConnectionManagerUtil.DEFAULT_MAX_CONNECTION_IDLE_TIME;
            }
            maxIdleWaitTime = 0;
            connectionTimeout = ManagedInputStream.getTimeoutLength();
            while (itr.hasNext()) {
                ReaderConnectionPeer peer = (ReaderConnectionPeer) itr.next();
                // Only initialized peers whose remote listen port equals the configured port are
                // updated. Placeholders have no remote address yet and are skipped.
                if (peer.getRemotePeerAddress() != null && portProp.equals(peer.getRemotePeerAddress().getListenPort())) {
                    peer.updateConfiguration(minCapacity, maxCapacity, maxIdleWaitTime, maxIdleTime, connectionTimeout);
                    // An updating terminator is registered per remote address with the new limits,
                    // the current timeout and the current maximum data length.
                    StreamTerminator terminator = new StreamTerminator(minCapacity, maxCapacity, Message.MAX_CONCRETE_DATA_LENGTH, ManagedInputStream.getTimeoutLength(), 0L, maxIdleTime);
                    ConnectionManagerUtil.addUpdatingStreamTerminator(peer.getRemotePeerAddress(), terminator);
                }
            }
        }
    }

    private void configureSecondary(final Properties props) throws IOException {
        logConfig("secondary", props); //$NON-NLS-1$
        // Always builds a fresh peer. It replaces any entry already stored under the same
        // placeholder port.
        ConnectionPeer peer = new ReaderConnectionPeer(props, this);
        final String portProp = props.getProperty("port"); //$NON-NLS-1$
        PeerAddress address = new PeerAddress("0", "0", portProp);//$NON-NLS-1$ //$NON-NLS-2$
        m_connectionPeers.put(address, peer);
    }

    private void shutdownServer(final Message message) {
        // The same message object is reused for every peer. Its target address ends up as the last
        // peer's remote address.
        message.setOperation(Message.OPERATION_SERVER_SHUTDOWN);
        message.setMode(Message.MODE_ASYNCHRONOUS);
        // Keys are copied first, so iteration is not disturbed if a shutting-down peer changes the
        // table.
        final Object[] keys = m_connectionPeers.keySet().toArray();
        final int count = keys.length;
        ReaderConnectionPeer peer = null;
        for (int i = 0; i < count; i++) {
            peer = (ReaderConnectionPeer) this.m_connectionPeers.get(keys[i]);
            message.setTargetPeerAddress(peer.getRemotePeerAddress());
            try {
                // A failure on one peer is ignored, so the remaining peers are still shut down.
                peer.shutdown();
            }
            catch (final Exception e) {
                // Ignore 
            }
        }
        try {
            // The handler is told about the shutdown after all peers. A missing handler is
            // ignored.
            notifyMessageHandlers(message);
        }
        catch (final NoHandlerException e) {
            // Do Nothing
        }
    }

    private static boolean setupKeystoreAndSSLContext() throws Exception {
        final File ksFile = new File(System.getProperty("tigerlogic.home") + File.separator + RDTA_KEYSTORE_NAME); //$NON-NLS-1$
        // Without the keystore file under the home directory, SSL is not set up and false is
        // returned.
        if (!ksFile.exists()) {
            return false;
        }
        BinaryNode keystore;
        if (ConfigurationManager.fileSystemDatabaseMode()) {
            File f = new File(System.getProperty("tigerlogic.home") + File.separator + "database" + File.separator + "collections" + File.separator + "pki" + File.separator + RDTA_KEYSTORE_NAME);//$NON-NLS-1$//$NON-NLS-2$
            final FileInputStream fis = new FileInputStream(f);
            final byte[] buf = new byte[4096];
            UnsyncByteBuffer data = new UnsyncByteBuffer();
            int read = 0;
            // Reads the database copy in 4096-byte chunks until end of stream.
            while ((read = fis.read(buf, 0, 4096)) != -1) {
                data.append(buf, 0, read);
            }
            fis.close();
            keystore = new BinaryNode("binary", data);
        }
        else {
            final DOMConverter converter = new DOMConverter(new DefaultSystemContext());
            // In database mode the keystore comes from the query, run as a system action and read
            // back as a single binary node.
            final SystemAction action = new SystemAction(new Action() {
                @Override
                public void doExecute() throws TLException {
                    XQueryEngineExtension.getInstance().xquery(converter, KEYSTORE_QUERY);
                }
            });
            action.doExecute();
            keystore = (BinaryNode) converter.getSingleNode();
        }
        if (keystore == null) {
            System.out.println("[WARNING] Could not retrieve KeyStore from dataset!"); //$NON-NLS-1$
            return false;
        }
        final KeyStore ks = KeyStore.getInstance("jks"); //$NON-NLS-1$
        // One JKS store supplies both the key managers and the trust managers.
        ks.load(new ByteArrayInputStream(keystore.getData().getArray()), PASSWORD);
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(ks, PASSWORD);
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(ks);
        // Static, so the last successful setup is shared by every instance and by
        // getSSLServerSocket. A null random source makes the platform use its default.
        m_sslContext = SSLContext.getInstance("SSL");//$NON-NLS-1$
        m_sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return true;
    }

    public static SSLServerSocket getSSLServerSocket(final int port) throws IOException {
        // Returns null when SSL has never been set up, so callers must fall back to a plain
        // socket.
        if (m_sslContext != null) {
            return (SSLServerSocket) m_sslContext.getServerSocketFactory().createServerSocket(port);
        }
        return null;
    }

    /*
     *  Public Methods
     */

    public int getPort() {
        return m_port;
    }

    private void setGlobalParameters(final Properties props) {
        // Each value is applied only when present. An unparsable value is logged and leaves the
        // current static setting as it is.
        if (props.containsKey("connectionTimeout")) { //$NON-NLS-1$
            try {
                final String timeout = props.getProperty("connectionTimeout"); //$NON-NLS-1$
                final long connectionTimeoutLength = Long.parseLong(timeout);
                ManagedInputStream.setTimeoutLength(connectionTimeoutLength);
                ManagedOutputStream.setTimeoutLength(connectionTimeoutLength);
            }
            catch (final Exception e) {
                logException(e);
            }
        }
        if (props.containsKey("maximumConcreteDataLength")) { //$NON-NLS-1$
            try {
                final String maxConcreteData = props.getProperty("maximumConcreteDataLength"); //$NON-NLS-1$
                Message.setMaxConcreteDataLength(Integer.parseInt(maxConcreteData));
            }
            catch (final Exception e) {
                logException(e);
            }
        }
    }

    /*
     *  Private Static Methods
     */

    private static Properties copyWithDefaults(final Properties properties, final Properties defaults) {
        // The defaults stay a fallback layer rather than being copied. Only keys held directly by
        // properties are copied; keys it inherits from its own defaults are not.
        final Properties retval = new Properties(defaults);
        Enumeration e = properties.keys();
        String key = null;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            retval.setProperty(key, properties.getProperty(key));
        }
        return retval;
    }

    private static synchronized String generateUniqueBoundListenPort() {
        final StringBuffer retval = new StringBuffer();
        final String port;
        synchronized (MUTEX) {
            // Wraps back to 1025 after Integer.MAX_VALUE. For example, m_id 1025 gives "-1026",
            // and the minus sign marks the port as bound for handshake.
            m_id = m_id == Integer.MAX_VALUE ? ID_START_VALUE : ++m_id;
            port = Integer.toString(m_id);
        }
        retval.append("-").append(port); //$NON-NLS-1$
        return retval.toString();
    }

    private static Properties getDefaults() {
        // Values used as the primary's fallback layer in copyWithDefaults.
        final Properties defaults = new Properties();
        defaults.setProperty("minCapacity", "5"); //$NON-NLS-1$ //$NON-NLS-2$
        defaults.setProperty("maxCapacity", "50"); //$NON-NLS-1$ //$NON-NLS-2$
        defaults.setProperty("maxIdleTime", "300000"); //$NON-NLS-1$ //$NON-NLS-2$
        defaults.setProperty("connectionTimeout", "300000"); //$NON-NLS-1$ //$NON-NLS-2$
        defaults.setProperty("maximumConcreteDataLength", "16374"); //$NON-NLS-1$ //$NON-NLS-2$
        return defaults;
    }

    private static ConfigurationProperties processProperties(final ConfigurationProperties properties) {
        // Works on a clone, so the caller's properties keep their original "UNLIMITED" text.
        final ConfigurationProperties retVal = (ConfigurationProperties) properties.clone();
        if (UNLIMITED.equalsIgnoreCase(properties.getProperty("maxCapacity"))) { //$NON-NLS-1$
            retVal.setProperty("maxCapacity", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$
        }
        if (UNLIMITED.equalsIgnoreCase(properties.getProperty("maxIdleTime"))) { //$NON-NLS-1$
            retVal.setProperty("maxIdleTime", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$
        }
        if (UNLIMITED.equalsIgnoreCase(properties.getProperty("connectionTimeout"))) { //$NON-NLS-1$
            retVal.setProperty("connectionTimeout", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$
        }
        if (UNLIMITED.equalsIgnoreCase(properties.getProperty("maximumConcreteDataLength"))) { //$NON-NLS-1$
            retVal.setProperty("maximumConcreteDataLength", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$
        }
        return retVal;
    }

    /*
     *  Listeners
     */

    private final class ConnectionConfigurationListener implements ObjectChangeListener {
        @Override
        public void objectChanged(final NamingEvent evt) {
            // The new binding is configured as a single entry. Errors are logged so that the
            // naming listener keeps running.
            final ConfigurationProperties properties = (ConfigurationProperties) evt.getNewBinding().getObject();
            try {
                configure(properties);
            }
            catch (final Exception e) {
                logException(e);
            }
        }

        @Override
        public void namingExceptionThrown(final NamingExceptionEvent evt) {
            // Do nothing
        }
    }

    /**
     * Copies deployment properties into one configuration entry. The "connector." prefix is
     * reported through getPrefix.
     */
    static class ConnectorDeploymentPropertiesListener implements DeploymentListener {
        private final ConfigurationProperties m_properties;
        private final String m_prefix;

        public ConnectorDeploymentPropertiesListener(final ConfigurationProperties properties) {
            m_properties = properties;
            m_prefix = "connector."; //$NON-NLS-1$
        }

        @Override
        public void onProperty(final String name, final String value) {
            // Writes straight into the entry passed in, so configure sees the deployment values
            // when it reads that same object.
            m_properties.setProperty(name, value);
        }

        @Override
        public String getPrefix() {
            return m_prefix;
        }
    }
}
