/*
 * Starts a server in this JVM through TestServer for each test and stops it afterwards. The tests
 * reach it either through the client-side ConnectionManagerImpl and its pool or through a raw
 * socket. They cover authentication creating a session, the server closing a handshake socket once
 * it has replied, a sixth connection being refused as over capacity, the pool recovering after the
 * server restarts on the same port, and a failed send handing its connection back to a pool of
 * one. ActiveSessionList is read in this JVM, which only shows the server's sessions because the
 * server runs in-process.
 */
package com.drabenix.connector.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.connector.manager.client.ConnectionManagerImpl;
import com.drabenix.connector.manager.client.JCASpecificRequest;
import com.drabenix.connector.manager.client.NOPRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.connector.manager.server.JCASpecificResponse;
import com.drabenix.error.TLIOException;
import com.drabenix.error.pool.ServerAtCapacityException;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.util.AuthenticationObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Bootstrap starts the plug-in; a client handshakes and gets a pooled connection, on which its
 * request is answered. The client's pool after a refused connection, a failed send and a server
 * restart.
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

        // The session id is a decimal string and must parse to a positive long.
        assertTrue(Long.parseLong(session.getSessionID()) > 0);
        assertEquals("admin", session.getUserName());
        // Exactly one active session is expected because each test starts a new server.
        assertEquals(1, ActiveSessionList.size());
    }

    @Test
    void serverClosesTheHandshakeConnectionAfterItsReply() throws Exception {
        int port = TestServer.start();
        JCASpecificRequest handshake = new JCASpecificRequest();
        handshake.setOperationType(JCASpecificRequest.HANDSHAKE_OPERATION);
        handshake.setLocalPort(-1);
        handshake.setRemotePort(port);
        handshake.setRemoteHost("127.0.0.1");
        // A raw socket is used instead of the pool, so the end of stream read below can only come
        // from the server closing the connection.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // With a 2-second read timeout the test fails instead of hanging if the server neither
            // replies nor closes.
            socket.setSoTimeout(2000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            handshake.prepareAndSendByteBuffer(out);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The handshake reply must carry the server port named in the request as its
            // remotePort property.
            assertEquals(String.valueOf(port), JCASpecificResponse.readHandshakeResponse(in).getProperty("remotePort"));
            // A read returning -1 is end of stream: the server closed its side right after the
            // reply.
            assertEquals(-1, in.read());
            // closed by the server, not by a collected socket
            String log = new String(Files.readAllBytes(TestServer.directory().resolve("server.log")), StandardCharsets.UTF_8);
            // The log line names the server port and this socket's local port, which ties the
            // close to this very connection; the log is passed as the failure message.
            assertTrue(log.contains("Connection Closed: reader " + port + ":" + socket.getLocalPort()), log);
        }
    }

    @Test
    void refusedConnectionIsReportedAsServerCapacity() throws Exception {
        int port = TestServer.start("ConnectionManager.Server.Primary.minCapacity=1",
                "ConnectionManager.Server.Primary.maxCapacity=1");
        // the peer of a capacity of one runs five readers: five clients keep a connection each
        for (int i = 0; i <= 5; i++) {
            ConnectionManagerImpl client = ConnectionManagerImpl.getInstance();
            client.initConnectionManager(-1, port, "127.0.0.1");
            // The address pairs the server's host and port with the listen port the client bound
            // last.
            PeerAddress server = new PeerAddress("127.0.0.1", String.valueOf(port), client.getLastBoundListenPort());
            if (i < 5) {
                // A NOP that the server answers normally returns null.
                assertNull(new NOPRequest().execute(client, server, (short) 2));
            }
            else {
                TLIOException e = assertThrows(TLIOException.class, () -> new NOPRequest().execute(client, server, (short) 2));
                // The refusal reaches the caller as a TLIOException whose direct cause is
                // ServerAtCapacityException.
                assertInstanceOf(ServerAtCapacityException.class, e.getCause());
            }
        }
    }

    @Test
    void keepAliveReconnectsAfterServerRestart() throws Exception {
        int port = TestServer.start();
        ConnectionManagerImpl client = ConnectionManagerImpl.getInstance();
        client.initConnectionManager(-1, port, "127.0.0.1");
        PeerAddress server = new PeerAddress("127.0.0.1", String.valueOf(port), client.getLastBoundListenPort());
        JCASpecificRequest authenticate = new JCASpecificRequest();
        authenticate.setOperationType(JCASpecificRequest.AUTHENTICATION_OPERATION);
        authenticate.setUserName("admin");
        authenticate.setPassword("admin");
        // answered on the pooled connection, which the server then reads from; the session
        // itself is not needed
        String session = client.requestAuthentication(client.createMessage(server, authenticate)).getSessionID();
        // The session id from the reply is looked up in the server's list and released at once,
        // which confirms the server handled the request on its side.
        ActiveSessionList.acquireSession(new SessionId(session), false).release();
        TestServer.stop();
        // The restart reads the server.properties that TestServer wrote, so the server comes back
        // on the same port while the client keeps its pool and its PeerAddress.
        new Bootstrap(TestServer.directory().resolve("server.properties").toString()).startServer();

        // a keep-alive may fail on the connection the stopped server closed, but not the third
        for (int i = 0; i < 2; i++) {
            try {
                new NOPRequest().execute(client, server, (short) 2);
            }
            catch (TLIOException e) {
                // the closed connection
            }
        }
        // The third NOP must be answered normally, which shows the pool has reached the restarted
        // server.
        assertNull(new NOPRequest().execute(client, server, (short) 2));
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
        // Every read of this data stream throws, so the request fails while its body is being
        // written.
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
