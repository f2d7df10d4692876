package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.util.AuthenticationObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Bootstrap starts the plug-in; a client handshakes and gets a pooled connection, on which its
 * request is answered.
 */
class ServerStartTest {

    @AfterEach
    void stop() {
        TestServer.stop();
    }

    @Test
    void clientHandshakesAndUsesPooledConnection() throws Exception {
        int port = TestServer.start();

        AuthenticationObject session = Clients.authenticate(port, "admin", "admin");

        assertTrue(Long.parseLong(session.getSessionID()) > 0);
        assertEquals("admin", session.getUserName());
        assertEquals(1, ActiveSessionList.size());
    }
}
