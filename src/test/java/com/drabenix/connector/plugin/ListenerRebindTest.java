/*
 * Checks that rebinding a listener's ConfigurationProperties in the initial naming context changes
 * the running server. Each test starts a server with a Secondary listener configured, builds
 * properties under a composite id, rebinds them through the context cast to EventContext, and then
 * checks the result. The first test moves the Secondary listener to a free port and authenticates
 * there. The second authenticates against the Primary, rebinds it with a new maxCapacity, and then
 * checks the peer properties a new client handshake receives and that server.log records no
 * exception. The server is stopped after each test, so each one starts from its own settings.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.client.ConnectionManagerImpl;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.naming.event.EventContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Rebinding a listener's settings in the naming context, as the host does on a settings change,
 * reconfigures the running server.
 */
class ListenerRebindTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void rebindListensOnTheNewPort() throws Exception {
        // A free port for the Secondary listener's first binding.
        int first = TestServer.freePort();
        TestServer.start(
                "ConnectionManager.Server.Secondary.port=" + first,
                "ConnectionManager.Server.Secondary.maxIdleTime=300000",
                "ConnectionManager.Server.Secondary.connectionTimeout=300000");
        int second = TestServer.freePort();
        // The second port must not be listening before the rebind, or the later check would prove
        // nothing.
        assertFalse(TestServer.isListening(second));

        // The id "Secondary" and the prefix match the keys the server was started with.
        ConfigurationProperties changed = new ConfigurationProperties("Secondary", "ConnectionManager.Server.Secondary");
        changed.setProperty("port", String.valueOf(second));
        changed.setProperty("maxIdleTime", "300000");
        changed.setProperty("connectionTimeout", "300000");
        ((EventContext) Home.getInitialContext()).rebind(changed.getCompositeId(), changed);

        // After the rebind, the server listens on the new port.
        assertTrue(TestServer.isListening(second));
        // Authentication through the Clients helper on the new port returns the admin user.
        assertEquals("admin", Clients.authenticate(second, "admin", "admin").getUserName());
    }

    @Test
    void rebindUpdatesConnectedClientsOfThePrimary() throws Exception {
        // TestServer.start returns the port the client connects to for the Primary listener. The
        // Secondary listener gets a separate free port.
        int port = TestServer.start(
                "ConnectionManager.Server.Secondary.port=" + TestServer.freePort(),
                "ConnectionManager.Server.Secondary.maxIdleTime=300000",
                "ConnectionManager.Server.Secondary.connectionTimeout=300000");
        // This first handshake and authentication create the peer whose settings are checked
        // below.
        Clients.authenticate(port, "admin", "admin");

        ConfigurationProperties changed = new ConfigurationProperties("Primary", "ConnectionManager.Server.Primary");
        // The port stays the same, and only maxCapacity is set, to 20.
        changed.setProperty("port", String.valueOf(port));
        changed.setProperty("maxCapacity", "20");
        ((EventContext) Home.getInitialContext()).rebind(changed.getCompositeId(), changed);

        // A second handshake from this host gets the settings of the peer the first one made.
        ConnectionManagerImpl client = ConnectionManagerImpl.getInstance();
        // The client manager is the shared singleton. It is initialized with -1, the server port
        // and the loopback host.
        client.initConnectionManager(-1, port, "127.0.0.1");
        // The peer is identified by host, server port and the last listen port the client bound.
        PeerAddress server = new PeerAddress("127.0.0.1", String.valueOf(port), client.getLastBoundListenPort());
        // The handshake after the rebind receives maxCapacity 20.
        assertEquals("20", client.getPeerProperties(server).getProperty("maxCapacity"));
        String log = new String(Files.readAllBytes(TestServer.directory().resolve("server.log")), StandardCharsets.UTF_8);
        // The whole log is read as UTF-8 and must hold no "<exception>" element.
        assertFalse(log.contains("<exception>"), log);
    }
}
