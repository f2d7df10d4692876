/*
 * Starts a test server with a secondary listener on a free port and authenticates a client on the
 * primary port. It then rebinds changed secondary settings in the naming context under their
 * composite id, keeping the same port. After the server stops, both ports must stop listening and
 * a new Bootstrap must report that no server has been started.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationProperties;

import javax.naming.event.EventContext;

import org.junit.jupiter.api.Test;

/**
 * The plug-in's shutdown closes the listeners: with a client connected, and after a listener's
 * settings were changed on the same port.
 */
class PluginShutdownTest {

    @Test
    void shutdownClosesThePorts() throws Exception {
        int secondary = TestServer.freePort();
        int port = TestServer.start(
                "ConnectionManager.Server.Secondary.port=" + secondary,
                "ConnectionManager.Server.Secondary.maxIdleTime=300000",
                "ConnectionManager.Server.Secondary.connectionTimeout=300000");
        Clients.authenticate(port, "admin", "admin");
        ConfigurationProperties changed = new ConfigurationProperties("Secondary", "ConnectionManager.Server.Secondary");
        changed.setProperty("port", String.valueOf(secondary));
        changed.setProperty("maxCapacity", "10");
        changed.setProperty("maxIdleTime", "300000");
        changed.setProperty("connectionTimeout", "300000");
        ((EventContext) Home.getInitialContext()).rebind(changed.getCompositeId(), changed);
        // The secondary port must still be listening after the rebind, so the shutdown checks
        // below run against a reconfigured listener.
        assertTrue(TestServer.isListening(secondary));

        TestServer.stop();

        assertTrue(TestServer.awaitNotListening(port));
        assertTrue(TestServer.awaitNotListening(secondary));
        assertFalse(new Bootstrap().hasServerBeenStarted());
    }
}
