package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.client.ConnectionManagerImpl;
import com.drabenix.connector.manager.client.NOPRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.util.AuthenticationObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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

    @Test
    void failedSendLeavesThePoolItsConnection() throws Exception {
        int port = TestServer.start();
        ConnectionManagerImpl client = ConnectionManagerImpl.getInstance();
        Properties properties = new Properties();
        properties.setProperty("port", "-1");
        properties.setProperty("remotePort", String.valueOf(port));
        properties.setProperty("remoteHost", "127.0.0.1");
        properties.setProperty("maxCapacity", "1"); // a pool of one connection
        client.initConnectionManager(properties);
        PeerAddress server = new PeerAddress("127.0.0.1", String.valueOf(port), client.getLastBoundListenPort());
        QueryRequest request = new QueryRequest();
        request.setQuery("1");
        request.setData(new InputStream[] {new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        }});

        // every write attempt fails; the pool's one connection is free again afterwards
        assertThrows(IOException.class, () -> request.execute(client, server, (short) 2).read());
        assertNull(new NOPRequest().execute(client, server, (short) 2));
    }
}
