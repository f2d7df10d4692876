/*
 * Tests the adapter's factories, handles and pool against a server that TestServer starts once in
 * this JVM before any test runs. All tests share one managed connection factory and the
 * non-managed connection factory built from it, whose own connection manager pools managed
 * connections for that host and port. Several tests close a handle, get another and compare which
 * ManagedConnectionImpl each lands on: the same one means it went back to the pool, another one
 * means it left. One test passes a lambda as the container's connection manager to cover the
 * managed path and matchManagedConnections.
 */
package com.drabenix.connector.jca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.jca.cci.ConnectionImpl;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.Set;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The adapter's factories and connections against a server started in this JVM: anonymous and
 * authenticated connections, a refused password, the pool, and the metadata.
 */
class AdapterConnectionTest {

    /**
     * The logon of the authenticated tests; wrongPasswordIsRefused builds a refused password from
     * it by prefixing "not-".
     */
    static final String USER = "admin";
    static final String PASSWORD = "admin";

    /**
     * Set once in startServer and shared by every test, so they all draw from one pool.
     */
    private static ManagedConnectionFactoryImpl s_managedConnectionFactory;
    private static ConnectionFactory s_connectionFactory;

    @BeforeAll
    static void startServer() throws Exception {
        s_managedConnectionFactory = factory(TestServer.start());
        s_connectionFactory = (ConnectionFactory) s_managedConnectionFactory.createConnectionFactory();
    }

    /**
     * Two factories built here for the same port are equal, because equals compares host, remote
     * port and listen port, and the listen port keeps its default in both.
     */
    static ManagedConnectionFactoryImpl factory(int port) {
        ManagedConnectionFactoryImpl factory = new ManagedConnectionFactoryImpl();
        factory.setRemoteHost("127.0.0.1");
        factory.setRemotePort(port);
        return factory;
    }

    @Test
    void factoryGivesAnonymousConnections() throws Exception {
        // Non-managed: the adapter's own connection manager and pool.
        Connection connection = s_connectionFactory.getConnection();
        // With no ConnectionSpec the request info carries no user, so
        // ManagedConnectionImpl.getConnection makes a handle without authenticating and no session
        // is held.
        assertNull(((ConnectionImpl) connection).getSessionID());
        assertNull(connection.getMetaData().getUserName());
        // A local transaction needs a session.
        assertThrows(EISResourceException.class, connection::getLocalTransaction);
        connection.close();

        // Managed: a container's connection manager creates and matches the managed connections.
        ConnectionManager container = (factory, requestInfo) ->
                factory.createManagedConnection(null, requestInfo).getConnection(null, requestInfo);
        ConnectionFactory managed = (ConnectionFactory) s_managedConnectionFactory.createConnectionFactory(container);
        Connection handle = managed.getConnection();
        ManagedConnectionImpl managedConnection = ((EISConnection) handle).getManagedConnection();
        assertNull(((ConnectionImpl) handle).getSessionID());
        // A fresh factory for the same host and port equals the shared one, so it matches the
        // connection the shared one created; one for another port would get null.
        ManagedConnection matched = factory(s_managedConnectionFactory.getRemotePort())
                .matchManagedConnections(Set.of(managedConnection), null, null);
        assertSame(managedConnection, matched);
        // destroy runs cleanup, which invalidates every open handle, so this handle reads as
        // closed although close was never called on it.
        managedConnection.destroy();
        assertTrue(((ConnectionImpl) handle).isClosed());
    }

    @Test
    void authenticatedConnectionHoldsItsSession() throws Exception {
        // A ConnectionSpec with a user makes the managed connection authenticate on the server,
        // and the handle holds the session that comes back.
        Connection connection = s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, PASSWORD));
        String sessionID = ((ConnectionImpl) connection).getSessionID();
        assertNotNull(sessionID);
        assertEquals(USER, connection.getMetaData().getUserName());
        // The managed connection's metadata reads the user name from the same session holder, so
        // both report the logged-on user.
        assertEquals(USER, ((EISConnection) connection).getManagedConnection().getMetaData().getUserName());
        assertNotNull(connection.getLocalTransaction());
        connection.close();
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        Connection first = s_connectionFactory.getConnection();
        ManagedConnectionImpl managedConnection = ((EISConnection) first).getManagedConnection();
        first.close();
        // authenticate wraps the server's refusal in an EISResourceException, which reaches the
        // caller of getConnection.
        assertThrows(EISResourceException.class,
                () -> s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, "not-" + PASSWORD)));
        // The refused request gave its managed connection back to the pool.
        Connection second = s_connectionFactory.getConnection();
        // Getting the same instance back shows the refused attempt neither destroyed nor kept the
        // connection it ran on.
        assertSame(managedConnection, ((EISConnection) second).getManagedConnection());
        second.close();
    }

    @Test
    void exceptionWithAMessageLogs() {
        // A nested exception that carries a message must print its full log without throwing.
        assertDoesNotThrow(() -> new EISResourceException(new EISResourceException("lost")).printFullLog());
    }

    @Test
    void closedConnectionReturnsToThePool() throws Exception {
        Connection first = s_connectionFactory.getConnection();
        ManagedConnectionImpl managedConnection = ((EISConnection) first).getManagedConnection();
        first.close();
        assertTrue(((ConnectionImpl) first).isClosed());
        // Closing an already closed handle is rejected with an exception rather than ignored.
        assertThrows(EISResourceException.class, first::close);

        Connection second = s_connectionFactory.getConnection();
        assertSame(managedConnection, ((EISConnection) second).getManagedConnection());
        // The pooled connection still reaches the server.
        ResponseRecord logon = (ResponseRecord) second.createInteraction().execute(EISInteractionSpec.LOGON,
                new RequestRecord.Logon(USER, PASSWORD));
        assertNotNull(logon.getSessionID());
        second.close();

        // A connection that reports a fatal error is destroyed and leaves the pool.
        Connection broken = s_connectionFactory.getConnection();
        ManagedConnectionImpl brokenConnection = ((EISConnection) broken).getManagedConnection();
        // The error event goes to the listeners, which are expected to close the handle and
        // destroy the connection, so the next handle must get a new managed connection.
        brokenConnection.sendEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, new Exception("link lost"));
        assertTrue(((ConnectionImpl) broken).isClosed());
        Connection third = s_connectionFactory.getConnection();
        assertNotSame(brokenConnection, ((EISConnection) third).getManagedConnection());
        third.close();
    }

    @Test
    void droppedFactoryLeavesTheSharedPoolAlone() throws Exception {
        Connection held = s_connectionFactory.getConnection();
        ManagedConnectionImpl managedConnection = ((EISConnection) held).getManagedConnection();
        // Another factory for the same host and port is dropped, and its connection manager finalized.
        WeakReference<Object> dropped = new WeakReference<Object>(s_managedConnectionFactory.createConnectionFactory());
        while (dropped.get() != null) {
            System.gc();
        }
        System.runFinalization();
        held.close();
        Connection next = s_connectionFactory.getConnection();
        // The held connection must still go back to the shared pool and be handed out again, so
        // finalizing the dropped manager must not have closed the pool both factories use.
        assertSame(managedConnection, ((EISConnection) next).getManagedConnection());
        next.close();
    }

    @Test
    void metadataComesFromTheAdapterProperties() throws Exception {
        Properties expected = new Properties();
        // The relative name resolves under this class's package, so the expected values come from
        // the same resource file the adapter reads.
        try (InputStream in = getClass().getResourceAsStream("resources/adapter.properties")) {
            expected.load(in);
        }
        ResourceAdapterMetaData adapter = s_connectionFactory.getMetaData();
        assertEquals(expected.getProperty("adapter.name"), adapter.getAdapterName());
        assertEquals(expected.getProperty("adapter.vendor"), adapter.getAdapterVendorName());
        // Name and vendor must be different values, not just each equal to the file.
        assertNotEquals(adapter.getAdapterName(), adapter.getAdapterVendorName());
        assertEquals(expected.getProperty("adapter.version"), adapter.getAdapterVersion());
        assertEquals(expected.getProperty("adapter.specification.version"), adapter.getSpecVersion());
        assertEquals(expected.getProperty("adapter.description"), adapter.getAdapterShortDescription());
        // EISInteractionSpec is the only interaction spec the adapter lists as supported.
        assertArrayEquals(new String[] { EISInteractionSpec.class.getName() }, adapter.getInteractionSpecsSupported());
        assertTrue(adapter.supportsLocalTransactionDemarcation());

        Connection connection = s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, PASSWORD));
        ConnectionMetaData metaData = connection.getMetaData();
        assertEquals(expected.getProperty("adapter.product.name"), metaData.getEISProductName());
        assertEquals(expected.getProperty("adapter.product.version"), metaData.getEISProductVersion());
        // The EIS product values come from the file while the user name comes from the
        // authenticated session.
        assertEquals(USER, metaData.getUserName());
        connection.close();
    }
}
