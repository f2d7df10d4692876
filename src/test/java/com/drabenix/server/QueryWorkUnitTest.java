/*
 * One server, one low-level client and one logged-on session are shared by all tests and set up
 * once before them. The tests send plain, prepared and callable query requests, all carrying the
 * shared session token, and check both the result text and the metadata that arrives with it.
 * Failing queries must come back as server errors with their codes, after which the same client
 * and session must still get answers.
 */
package com.drabenix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.manager.client.PreparedStatementRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.connector.manager.client.StoredProcedureRequest;
import com.drabenix.connector.manager.client.WorkUnitRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Query, prepared-query and callable-query work units, sent with the low-level client to a
 * started server.
 */
class QueryWorkUnitTest {

    /**
     * Static because the BeforeAll and AfterAll methods are static; the tests share this state, so
     * a test that changed the session would affect the ones that follow.
     */
    private static LowLevelClient m_client;
    private static String m_sessionId;

    @BeforeAll
    static void start() throws Exception {
        m_client = new LowLevelClient(TestServer.start());
        m_sessionId = m_client.logon("admin", "admin");
    }

    @AfterAll
    static void stop() throws Exception {
        m_client.close();
        TestServer.stop();
    }

    /**
     * Sets the shared session token and the query text on any request type and returns the same
     * object, so it can be built inline; a null statement is passed for requests that name a kept
     * statement only by its id.
     */
    private static <T extends WorkUnitRequest> T request(T request, String statement) {
        request.setSessionToken(m_sessionId);
        request.setQuery(statement);
        return request;
    }

    @Test
    void queryWithVariableAndInputData() throws Exception {
        StringBuilder document = new StringBuilder("<items>");
        // The document is 7 characters for "<items>", plus 3000 times 13 for the item tags, plus
        // 10890 digits for the numbers 0 to 2999, plus 8 characters for "</items>": 49,905
        // characters in total.
        for (int i = 0; i < 3000; i++) {
            document.append("<item>").append(i).append("</item>");
        }
        document.append("</items>");
        // over 16 KiB: the server keeps it in a cache file
        assertTrue(document.length() > 16384);

        QueryRequest query = request(new QueryRequest(),
                "declare variable $name external; <r name='{$name}' count='{count(/items/item)}'>{/items}</r>");
        query.setVariables(LowLevelClient.variables("name", "String", "world"));
        query.setData(new InputStream[] {new ByteArrayInputStream(document.toString().getBytes(StandardCharsets.UTF_8))});
        LowLevelClient.Result result = m_client.query(query);

        // The attribute values come back in double quotes although the query wrote them in single
        // quotes, and the copied items must match the input text exactly.
        assertEquals("<r name=\"world\" count=\"3000\">" + document + "</r>", result.m_text);
        assertEquals(Boolean.TRUE, result.m_metaData.get("is-xml"));
        // A plain query reports an empty statement id, while the prepared request below reports
        // the id it was given.
        assertEquals("", result.m_metaData.get("statement-id"));
        assertNotNull(result.m_metaData.get("request-id"));

        QueryRequest typed = request(new QueryRequest(), "declare variable $n as xs:integer external; $n * 2");
        // Declared as xs:integer, "21" arrives as a number, so $n * 2 gives 42, and the non-XML
        // result is reported as text/plain.
        typed.setVariables(LowLevelClient.variables("n", "xs:integer", "21"));
        result = m_client.query(typed);
        assertEquals("42", result.m_text);
        assertEquals(Boolean.FALSE, result.m_metaData.get("is-xml"));
        assertEquals("text/plain", result.m_metaData.get("content-type"));
    }

    @Test
    void preparedAndCallableQueriesByStatementId() throws Exception {
        // Only this first prepared request carries the query text with the id "echo"; the later
        // requests send a null query, so they depend on the server having kept the statement under
        // that id.
        PreparedStatementRequest prepared = request(new PreparedStatementRequest(),
                "declare variable $x external; <x>{$x}</x>");
        prepared.setStatementId("echo");
        prepared.setVariables(LowLevelClient.variables("x", "String", "first"));
        LowLevelClient.Result result = m_client.query(prepared);
        assertEquals("<x>first</x>", result.m_text);
        assertEquals("echo", result.m_metaData.get("statement-id"));

        PreparedStatementRequest byId = request(new PreparedStatementRequest(), null);
        byId.setStatementId("echo");
        byId.setVariables(LowLevelClient.variables("x", "String", "second"));
        assertEquals("<x>second</x>", m_client.query(byId).m_text);

        // A callable request can use the same kept statement through the same id.
        StoredProcedureRequest callable = request(new StoredProcedureRequest(), null);
        callable.setStatementId("echo");
        callable.setVariables(LowLevelClient.variables("x", "String", "third"));
        assertEquals("<x>third</x>", m_client.query(callable).m_text);

        StoredProcedureRequest unknown = request(new StoredProcedureRequest(), null);
        unknown.setStatementId("no-such-statement");
        // An id the server has never seen is refused with xq-NoStatement.
        LowLevelClient.assertError("xq-NoStatement", assertThrows(Exception.class, () -> m_client.query(unknown)));
    }

    @Test
    void failingQueriesAreAnsweredWithTheServersErrorAndTheClientGoesOn() throws Exception {
        // The unclosed parenthesis is an XQuery syntax error, XPST0003, and it is wrapped in the
        // server's xq-QueryFailed error.
        Exception syntax = assertThrows(Exception.class, () -> m_client.query(request(new QueryRequest(), "for $x in (1, 2")));
        LowLevelClient.assertError("xq-QueryFailed", syntax);
        assertTrue(LowLevelClient.errorText(syntax).contains("XPST0003"), LowLevelClient.errorText(syntax));

        // Integer division by zero is only raised at run time, as FOAR0001.
        Exception dynamic = assertThrows(Exception.class, () -> m_client.query(request(new QueryRequest(), "1 idiv 0")));
        assertTrue(LowLevelClient.errorText(dynamic).contains("FOAR0001"), LowLevelClient.errorText(dynamic));

        QueryRequest unknownSession = request(new QueryRequest(), "1");
        // A token the server does not know is refused with sys-UnknownSession.
        unknownSession.setSessionToken("12345");
        LowLevelClient.assertError("sys-UnknownSession", assertThrows(Exception.class, () -> m_client.query(unknownSession)));

        // After the three failures, the same client and session must still get a correct answer.
        assertEquals("3", m_client.query(request(new QueryRequest(), "1 + 2")).m_text);
    }
}
