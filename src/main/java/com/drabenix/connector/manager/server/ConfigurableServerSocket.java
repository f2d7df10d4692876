package com.drabenix.connector.manager.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * ServerSocket that configures itself from a Properties set. The properties
 * currently used to configure this ServerSocket are:
 * 
 * <ul>
 * <li>port: The port this ServerSocket is to listen on (required).</li>
 * <li>ssl: Whether or not to create an SSL enabled SocketFactory for this
 * configuration (optional - defaults to false).</li>
 * </ul>
 * 
 */
public final class ConfigurableServerSocket {

    private ServerSocket m_serverSocket;

    public ConfigurableServerSocket(Properties serverSocketProperties) throws IOException {
        configure(serverSocketProperties);
    }

    public final void configure(Properties configuration) throws IOException {
        // The port is required: a missing value makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(configuration.getProperty("port"));
        // Only "true", in any letter case, enables SSL; any other value or no value gives a plain
        // socket.
        boolean useSSL = Boolean.valueOf(configuration.getProperty("ssl", "false"))
                .booleanValue();

        // The socket binds here, so a port in use fails with IOException. Calling configure again
        // replaces the reference without closing the earlier socket.
        m_serverSocket = useSSL ? ConnectionManagerImpl.getSSLServerSocket(port) : new ServerSocket(port);
    }

    /**
     * @return the ServerSocket this dynamic configurator manages.
     */
    public final ServerSocket getImpl() {
        return m_serverSocket;
    }

}
