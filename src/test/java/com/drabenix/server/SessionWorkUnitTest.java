/*
 * Starts a new server in this JVM before each test and stops it afterwards, closing the test's
 * LowLevelClient first if one was made. The tests authenticate and log on through the client and
 * send session requests such as logoff, begin, commit, rollback, transaction parameters and XA
 * calls. They check the results by looking up session ids in the server's ActiveSessionList, where
 * null means the session is not active. Wrong passwords and unknown sessions must produce the
 * server's error codes, and the client must keep working after each one.
 */
package com.drabenix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.UtilXid;
import com.drabenix.util.AuthenticationObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Authentication and the session work units, sent with the low-level client to a started server.
 */
class SessionWorkUnitTest {

    private int m_port;
    /**
     * JUnit makes a new instance for each test, so this is null until the test creates a client,
     * and stop only closes it when it was set.
     */
    private LowLevelClient m_client;

    @BeforeEach
    void start() throws Exception {
        m_port = TestServer.start();
    }

    @AfterEach
    void stop() throws Exception {
        if (m_client != null) {
            m_client.close();
        }
        TestServer.stop();
    }

    /**
     * The lookup runs in this JVM's ActiveSessionList, which is the server's own list because the
     * server runs in-process.
     */
    private static Session active(String sessionId) throws Exception {
        return ActiveSessionList.acquireSession(new SessionId(sessionId), false);
    }

    @Test
    void authenticateGivesSessionAndWrongPasswordIsRefused() throws Exception {
        m_client = new LowLevelClient(m_port);

        AuthenticationObject session = m_client.authenticate("admin", "admin");
        assertTrue(Long.parseLong(session.getSessionID()) > 0);
        assertNotNull(active(session.getSessionID()));

        Exception refused = assertThrows(Exception.class, () -> m_client.authenticate("admin", "wrong"));
        // A wrong password is refused with sec-AccessDenied, and the next line checks that the
        // same client can still authenticate.
        LowLevelClient.assertError("sec-AccessDenied", refused);
        assertNotNull(m_client.authenticate("admin", "admin"));
    }

    @Test
    void logonThenLogoff() throws Exception {
        m_client = new LowLevelClient(m_port);

        String sessionId = m_client.logon("admin", "admin");
        assertNotNull(active(sessionId));
        m_client.session(SessionRequest.LOGOFF_OPERATION, sessionId);
        // After logoff the id is no longer found among the active sessions.
        assertNull(active(sessionId));

        Exception badLogon = assertThrows(Exception.class, () -> m_client.logon("admin", "wrong"));
        LowLevelClient.assertError("sec-AccessDenied", badLogon);
        // Logging off an id a second time finds no session, so the server answers with
        // sys-UnknownSession.
        Exception secondLogoff = assertThrows(Exception.class, () -> m_client.session(SessionRequest.LOGOFF_OPERATION, sessionId));
        LowLevelClient.assertError("sys-UnknownSession", secondLogoff);
    }

    @Test
    void beginCommitRollbackAndTxParams() throws Exception {
        m_client = new LowLevelClient(m_port);
        String sessionId = m_client.logon("admin", "admin");

        // One transaction is committed and a second one rolled back, in that order, on the same
        // session.
        m_client.session(SessionRequest.BEGIN_OPERATION, sessionId);
        m_client.session(SessionRequest.COMMIT_OPERATION, sessionId);
        m_client.session(SessionRequest.BEGIN_OPERATION, sessionId);
        m_client.session(SessionRequest.ROLLBACK_OPERATION, sessionId);
        // A transaction-parameters request carries fields besides the token, so it is built here
        // and sent with send instead of session.
        SessionRequest txParams = new SessionRequest();
        txParams.setOperationType(SessionRequest.TXN_PARAMS_OPERATION);
        txParams.setSessionToken(sessionId);
        txParams.setAutoCommit((byte) 0);
        txParams.setIsolationLevel((byte) 2);
        txParams.setCci(true);
        m_client.send(txParams, SessionRequest.TXN_PARAMS_OPERATION);

        // an unknown session is answered with the server's error, and the client goes on
        Exception unknown = assertThrows(Exception.class, () -> m_client.session(SessionRequest.COMMIT_OPERATION, "12345"));
        LowLevelClient.assertError("sys-UnknownSession", unknown);
        // The real session can still commit after the error.
        m_client.session(SessionRequest.COMMIT_OPERATION, sessionId);
    }

    @Test
    void xaCallsAreAnswered() throws Exception {
        m_client = new LowLevelClient(m_port);
        String sessionId = m_client.logon("admin", "admin");
        // A single UtilXid in string form is used for all four calls.
        String xid = new UtilXid().toString();

        // The XA functions are sent in the order start, end, prepare, commit; each reply is
        // drained, and the test passes as long as none of them throws.
        for (String function : new String[] {"start", "end", "prepare", "xa_commit"}) {
            SessionRequest request = new SessionRequest();
            request.setOperationType(SessionRequest.XA_OPERATION);
            request.setSessionToken(sessionId);
            request.setXaFunctionName(function);
            request.setXid(xid);
            request.setFlags(0);
            request.setCci(true);
            m_client.send(request, SessionRequest.XA_OPERATION);
        }
    }

    @Test
    void sessionsAreReleasedWhenTheClientsConnectionsClose() throws Exception {
        // the client's pool closes every connection idle for 200 ms
        m_client = new LowLevelClient(m_port, "maxIdleTime=200", "minCapacity=0");
        String sessionId = m_client.logon("admin", "admin");
        // a request naming the session ties it to the client's connections
        m_client.session(SessionRequest.BEGIN_OPERATION, sessionId);
        assertNotNull(active(sessionId));

        // Polls every 50 ms for up to 10 seconds, because the client's idle connections close some
        // time after 200 ms and the server only releases the session after that.
        long end = System.currentTimeMillis() + 10000;
        while (active(sessionId) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(active(sessionId));
    }
}
