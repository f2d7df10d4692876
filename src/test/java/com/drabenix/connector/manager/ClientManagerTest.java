/*
 * Exercises the low-level ManagerFacade client against a server that is started once for the
 * class. Before any client is created, the manager context's log writer is pointed at a shared
 * StringWriter at DEBUG level. The helpers connect to a host on the server's port, log on as admin
 * to get a session ID, and run a query with that session token, returning the response body as
 * UTF-8 text. The tests run in @Order order. Only the shutdown test has an order value, and it is
 * Integer.MAX_VALUE, so it runs after the others, which keep JUnit's default order value.
 */
package com.drabenix.connector.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.client.JCASpecificRequest;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.connector.manager.client.NOPRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.connector.manager.log.PrintWriterXMLLogLayout;
import com.drabenix.error.TLException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.util.exception.AccessDeniedException;
import com.drabenix.util.nlog.LogEvent;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The low-level client's keep-alive and shutdown, and the connection log, against a server
 * started in this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientManagerTest {

    /**
     * The writer is static, so it gathers log output from every test that ran before the log is
     * read, not only from the reading test.
     */
    private static final StringWriter LOG = new StringWriter();
    /**
     * Static despite the m_ prefix. It holds the port TestServer.start returned, and every helper
     * connects to it.
     */
    private static int m_port;

    @BeforeAll
    static void start() {
        m_port = TestServer.start();
        // the client managers created from here on log to this writer
        ManagerContext.setLogWriter(new PrintWriter(LOG, true), "DEBUG");
    }

    @AfterAll
    static void stop() {
        // The server is stopped once, after all tests, including the shutdown test.
        TestServer.stop();
    }

    private static ManagerFacade connect(String host) throws Exception {
        ManagerFacade facade = new ManagerFacade();
        Properties properties = new Properties();
        properties.setProperty("remoteHost", host);
        properties.setProperty("remotePort", String.valueOf(m_port));
        // The second argument is a writer on System.err that flushes automatically.
        facade.connect(properties, new PrintWriter(System.err, true));
        return facade;
    }

    private static String logon(ManagerFacade facade) throws Exception {
        SessionRequest request = new SessionRequest();
        request.setOperationType(SessionRequest.LOGON_OPERATION);
        request.setUserName("admin");
        request.setPassword("admin");
        // try-with-resources closes the response stream once the logon response has been parsed
        // from it.
        try (InputStream in = facade.execute(request)) {
            return SessionResponse.readLogonResponse(new DataInputStream(in)).getSessionId();
        }
    }

    private static String query(ManagerFacade facade, String sessionId, String statement) throws Exception {
        QueryRequest request = new QueryRequest();
        // The session token ties the query to the session logon returned.
        request.setSessionToken(sessionId);
        request.setQuery(statement);
        try (InputStream in = facade.execute(request)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void keepAliveLeavesTheClientUsable() throws Exception {
        ManagerFacade facade = connect("127.0.0.1");
        String sessionId = logon(facade);
        // A NOP request returns null, not a response stream.
        assertNull(facade.execute(new NOPRequest()));
        // After the keep-alive, the same session still answers a query: 1 + 2 gives 3.
        assertEquals("<n>3</n>", query(facade, sessionId, "<n>{1 + 2}</n>"));
    }

    @Test
    void keepAliveAfterRefusedAuthentication() throws Exception {
        ManagerFacade facade = connect("127.0.0.1");
        JCASpecificRequest request = new JCASpecificRequest();
        request.setOperationType(JCASpecificRequest.AUTHENTICATION_OPERATION);
        request.setUserName("admin");
        request.setPassword("wrong");
        // A wrong password makes authenticate throw TLException.
        assertThrows(TLException.class, () -> facade.authenticate(request));
        // the server closed the refused request's connection: no NOP may be written on it
        assertNull(facade.execute(new NOPRequest()));
        // A second NOP also returns null, so repeated keep-alives after the refusal do no harm.
        assertNull(facade.execute(new NOPRequest()));
    }

    @Test
    void queryOfMoreThan65535EncodedBytesInFewerCharacters() throws Exception {
        ManagerFacade facade = connect("127.0.0.1");
        // 30000 characters of three bytes each
        String text = "\u20ac".repeat(30000);
        // Worked numbers: 30000 characters at three bytes each are 90000 encoded bytes, above
        // 65535, while the character count stays below it. string-length counts characters, so the
        // answer is 30000.
        assertEquals("<n>30000</n>", query(facade, logon(facade), "<n>{string-length('" + text + "')}</n>"));
    }

    @Test
    void localHostReachesTheInProcessServer() throws Exception {
        // The host name "*local*" is used in place of an address, and the query still reaches the
        // server.
        ManagerFacade facade = connect("*local*");
        assertEquals("<n>4</n>", query(facade, logon(facade), "<n>{2 + 2}</n>"));
    }

    @Test
    void connectionLogHasXmlLinesAndHexDumps() throws Exception {
        ManagerFacade facade = connect("127.0.0.1");
        logon(facade);
        String log = LOG.toString();
        assertTrue(log.contains("Handshake completed."), log);
        // Each log line that holds the handshake message must start with '<' once trimmed, which
        // shows the XML layout is used.
        assertTrue(log.lines().filter(line -> line.contains("Handshake completed.")).allMatch(line -> line.trim().startsWith("<")), log);
        // the logon request starts with the protocol prefix, written as UTF: its length, then its bytes
        assertTrue(log.contains("Hex Dump of binary protocol message"), log);
    }

    @Test
    void connectionLogTimeStampsOfEventsFormattedAtOnce() throws Exception {
        // A single layout is shared by both threads, so its time stamp formatting is used
        // concurrently.
        PrintWriterXMLLogLayout layout = new PrintWriterXMLLogLayout();
        // 1980 and 2090, mid-year
        long[] times = {330000000000L, 3801600000000L};
        AtomicInteger wrong = new AtomicInteger();
        // The barrier releases both threads together, so their formatting overlaps as much as
        // possible.
        CyclicBarrier start = new CyclicBarrier(2);
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            LogEvent event = LogEvent.INFO.newFor(null);
            event.set("log-name", "ConnectionLog");
            event.set("time-stamp", String.valueOf(times[t]));
            // Each thread expects its own year in every formatted line. The two years differ, so a
            // time stamp from the other thread's event shows up as a miss.
            String year = t == 0 ? "time='1980-" : "time='2090-";
            threads[t] = new Thread(() -> {
                try {
                    start.await();
                }
                catch (Exception e) {
                    // A failed barrier wait counts as a miss, so the test fails instead of going
                    // on unsynchronized.
                    wrong.incrementAndGet();
                }
                // 20000 formats per thread. Each line without this thread's year adds one to the
                // shared counter.
                for (int i = 0; i < 20000; i++) {
                    if (!layout.format(event).contains(year)) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Zero misses means no formatted line ever carried the other thread's time stamp.
        assertEquals(0, wrong.get());
    }

    @Test
    @Order(Integer.MAX_VALUE) // it shuts down the client manager the other tests share
    void shutdownRefusesLaterRequests() throws Exception {
        ManagerFacade facade = connect("127.0.0.1");
        logon(facade);
        // A normal shutdown of the client manager, with an empty string as the first argument.
        facade.shutdown("", ManagerFacade.NORMAL_SHUTDOWN);
        // After shutdown, a new logon on the same facade throws AccessDeniedException.
        assertThrows(AccessDeniedException.class, () -> logon(facade));
    }
}
