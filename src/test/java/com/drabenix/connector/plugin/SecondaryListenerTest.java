/*
 * Starts a test server whose settings add a secondary listener on a free port, authenticates as
 * admin through that port, and checks that the primary port is still listening; the server is
 * stopped after each test.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.util.AuthenticationObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A secondary listener from the settings accepts clients.
 */
class SecondaryListenerTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void secondaryListenerAccepts() throws Exception {
        int secondary = TestServer.freePort();
        int port = TestServer.start(
                "ConnectionManager.Server.Secondary.port=" + secondary,
                "ConnectionManager.Server.Secondary.maxIdleTime=300000",
                "ConnectionManager.Server.Secondary.connectionTimeout=300000");

        // The client connects to the secondary port, not to the primary port that start returned.
        AuthenticationObject session = Clients.authenticate(secondary, "admin", "admin");

        assertEquals("admin", session.getUserName());
        assertTrue(TestServer.isListening(port));
    }
}
