/*
 * Drives the JCA adapter end to end against a server started in this JVM, through one CCI
 * ConnectionFactory that is built once and shared by every test. Each test gets a Connection,
 * creates an Interaction and executes EISInteractionSpec functions with RequestRecord subclasses,
 * then casts the result to ResponseRecord to reach the session ID, request ID or ResultSet. The
 * query helper adds the auto-commit and isolation entries to a record, and the run helper executes
 * a query, reads the whole result and closes the result set. The transaction test registers a
 * listener on the managed connection, so the order of local transaction events can be checked
 * across the CCI, interaction and SPI paths.
 */
package com.drabenix.connector.jca;

import static com.drabenix.connector.jca.AdapterConnectionTest.PASSWORD;
import static com.drabenix.connector.jca.AdapterConnectionTest.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.TestServer;
import com.drabenix.connector.ConnectorConstants;
import com.drabenix.connector.jca.cci.ConnectionImpl;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.connector.jca.cci.EISInteractionSpec;
import com.drabenix.connector.jca.cci.EISRecordFactory;
import com.drabenix.connector.jca.cci.RequestRecord;
import com.drabenix.connector.jca.cci.ResponseRecord;
import com.drabenix.connector.jca.cci.ResultSet;
import com.drabenix.connector.jca.cci.ResultSetMetaData;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;
import com.drabenix.xquery.Namespaces;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResourceWarning;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Interactions through the adapter against a server started in this JVM: log on and off, queries
 * and their result sets, and transactions.
 */
class AdapterInteractionTest {

    /**
     * Set once in startServer before any test runs; each test takes its own connection from it and
     * closes that connection at its end.
     */
    private static ConnectionFactory s_connectionFactory;

    @BeforeAll
    static void startServer() throws Exception {
        // The value TestServer.start returns is passed to AdapterConnectionTest.factory. The cast
        // is needed because createConnectionFactory is not declared to return the CCI type.
        s_connectionFactory = (ConnectionFactory) AdapterConnectionTest.factory(TestServer.start())
                .createConnectionFactory();
    }

    /** A query record with the two entries every query needs. */
    private static RequestRecord.Query query(String statement) {
        // Every query must carry both entries, so this helper adds them. The preparedQuery test
        // makes its record through the record factory and adds the same two entries by hand.
        RequestRecord.Query query = new RequestRecord.Query(statement);
        query.put("auto-commit", Boolean.TRUE);
        // The JDBC read-committed constant is boxed as an Integer, so the record holds an object
        // value.
        query.put("tx-isolation", Integer.valueOf(java.sql.Connection.TRANSACTION_READ_COMMITTED));
        return query;
    }

    /** Runs the query and reads its whole result. */
    private static String run(Interaction interaction, EISInteractionSpec spec, RequestRecord.Query query)
            throws Exception {
        // Interaction.execute returns a plain Record, so the cast to ResponseRecord is what gives
        // access to the result set.
        ResultSet resultSet = ((ResponseRecord) interaction.execute(spec, query)).getResultSet();
        try {
            // readAllBytes drains the stream to its end, and the bytes are decoded as UTF-8. A
            // query of "1 + 1" reads back as "2".
            return new String(resultSet.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The result set is closed in finally, so it is closed even when the read throws.
            resultSet.close();
        }
    }

    @Test
    void logonAndLogoffThroughAnInteraction() throws Exception {
        Connection connection = s_connectionFactory.getConnection();
        Interaction interaction = connection.createInteraction();
        // Logging on through an interaction, not through a ConnectionSpec, returns the new session
        // ID on the response record.
        ResponseRecord logon = (ResponseRecord) interaction.execute(EISInteractionSpec.LOGON,
                new RequestRecord.Logon(USER, PASSWORD));
        String sessionID = logon.getSessionID();
        assertNotNull(sessionID);
        // The function name is matched ignoring case.
        ResponseRecord upper = (ResponseRecord) interaction.execute(new EISInteractionSpec("LOGON"),
                new RequestRecord.Logon(USER, PASSWORD));
        assertNotNull(upper.getSessionID());

        RequestRecord.Query query = query("1 + 1");
        // The session ID comes back as a String, but this overload of setSessionID takes a long,
        // so the ID is parsed. The next test passes the String itself.
        query.setSessionID(Long.parseLong(sessionID));
        assertEquals("2", run(interaction, EISInteractionSpec.QUERY, query));

        // Logoff ends the session the query above ran in. The query record still holds that
        // session ID.
        interaction.execute(EISInteractionSpec.LOGOFF, new RequestRecord.Logoff(sessionID));
        // The session is gone: a query in it is refused.
        assertThrows(EISResourceException.class,
                () -> ((ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, query)).getResultSet().getMetaData());
        // The interaction is closed before the connection that created it.
        interaction.close();
        connection.close();
    }

    @Test
    void queryIsReadThroughItsResultSet() throws Exception {
        // Passing credentials in a ConnectionSpecImpl logs on while the connection is obtained, so
        // the session ID is read from the connection and no logon interaction is needed.
        Connection connection = s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, PASSWORD));
        String sessionID = ((ConnectionImpl) connection).getSessionID();
        Interaction interaction = connection.createInteraction();
        RequestRecord.Query query = query("<sum>{ 1 + 1 }</sum>");
        query.setSessionID(sessionID);
        // The request ID "7" is set here and must come back unchanged on the response.
        query.setRequestID("7");
        ResponseRecord response = (ResponseRecord) interaction.execute(EISInteractionSpec.QUERY, query);
        assertEquals(sessionID, response.getSessionID());
        assertEquals("7", response.getRequestID());

        ResultSet resultSet = response.getResultSet();
        ResultSetMetaData metaData = resultSet.getMetaData();
        // A query that builds an element gives an XML result whose content type is text/xml.
        assertTrue(metaData.isXML());
        assertEquals("text/xml", metaData.getContentType());
        String result = new String(resultSet.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole result is passed as the failure message, so a mismatch shows what the server
        // returned.
        assertTrue(result.contains("<sum>2</sum>"), result);
        // A result set that has just been read reports no warnings, so the result is null, not an
        // empty chain.
        assertNull(resultSet.getWarnings());
        // A warning that comes after the warnings were cleared is reported.
        resultSet.addWarning(new ResourceWarning("first"));
        resultSet.clearWarnings();
        ResourceWarning warning = new ResourceWarning("second");
        resultSet.addWarning(warning);
        // assertSame checks that the added warning object itself is returned. Only the warning
        // added after clearWarnings is reported.
        assertSame(warning, resultSet.getWarnings());
        resultSet.close();
        // Once the result set is closed, asking for its stream throws EISResourceException.
        assertThrows(EISResourceException.class, resultSet::getBinaryStream);
        connection.close();
    }

    @Test
    void preparedQueryAndQueryWithVariablesOptionsAndData() throws Exception {
        Connection connection = s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, PASSWORD));
        Interaction interaction = connection.createInteraction();

        // A prepared query runs again by its statement id alone.
        RequestRecord.Query prepared = query("<product>{ 6 * 7 }</product>");
        // The statement ID names the prepared query. A later request that carries only this ID
        // runs it again.
        prepared.setStatementID("answer");
        assertTrue(run(interaction, EISInteractionSpec.PREPARED_QUERY, prepared).contains("<product>42</product>"));
        // A null statement: the second request names the prepared query only by the ID "answer".
        RequestRecord.Query again = query(null);
        again.setStatementID("answer");
        assertTrue(run(interaction, EISInteractionSpec.PREPARED_QUERY, again).contains("<product>42</product>"));

        // Variables, an option and an input document, through the record factory and an output record.
        EISRecordFactory records = (EISRecordFactory) s_connectionFactory.getRecordFactory();
        // The factory takes the statement, an input document and a third argument given as null
        // here. The document has two item elements, so count(/list/item) gives 2.
        RequestRecord.Query query = records.createQueryRequestRecord(
                "declare variable $name external; <hello to='{ $name }' base='{ static-base-uri() }'>{ count(/list/item) }</hello>",
                new ByteArrayInputStream("<list><item/><item/></list>".getBytes(StandardCharsets.UTF_8)), null);
        query.put("auto-commit", Boolean.TRUE);
        query.put("tx-isolation", Integer.valueOf(java.sql.Connection.TRANSACTION_READ_COMMITTED));
        // The variable is bound by name, with its type given as "xs:string" and its value "world".
        query.setVariable("name", "xs:string", "world");
        // The option key is the namespace URI, a comma, then the option name. Its value is what
        // static-base-uri() returns in the expected result below.
        query.setQueryOption(Namespaces.TIG_URI + ",base-uri", "http://example.com/base/");
        // The response record is made first and named "out". The three-argument execute fills it
        // in place and returns true, and the result set is then read from it.
        ResponseRecord output = records.createResponseRecord("out");
        assertTrue(interaction.execute(EISInteractionSpec.QUERY, query, output));
        ResultSet resultSet = output.getResultSet();
        String result = new String(resultSet.getBinaryStream().readAllBytes(), StandardCharsets.UTF_8);
        resultSet.close();
        // An exact match: the bound variable, the base URI option and the count of 2 all show in
        // the one element.
        assertEquals("<hello to=\"world\" base=\"http://example.com/base/\">2</hello>", result);
        connection.close();
    }

    @Test
    void localTransactions() throws Exception {
        Connection connection = s_connectionFactory.getConnection(new ConnectionSpecImpl(USER, PASSWORD));
        // The cast to EISConnection gives the managed connection, and the listener is registered
        // on it.
        ManagedConnectionImpl managedConnection = ((EISConnection) connection).getManagedConnection();
        List<Integer> events = new ArrayList<Integer>();
        // Only the three local transaction callbacks record anything. The close and error
        // callbacks do nothing, so events holds only transaction event IDs, in the order they were
        // fired.
        managedConnection.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) {
            }
            public void localTransactionStarted(ConnectionEvent event) {
                events.add(event.getId());
            }
            public void localTransactionCommitted(ConnectionEvent event) {
                events.add(event.getId());
            }
            public void localTransactionRolledback(ConnectionEvent event) {
                events.add(event.getId());
            }
            public void connectionErrorOccurred(ConnectionEvent event) {
            }
        });

        // CCI: begin and commit, begin and roll back; each tells the listeners.
        LocalTransaction transaction = connection.getLocalTransaction();
        // Two begin/end cycles, the first committed and the second rolled back, so each kind of
        // event appears.
        transaction.begin();
        transaction.commit();
        transaction.begin();
        transaction.rollback();
        // The list equals the four events in exact order: started, committed, started, rolled
        // back.
        assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED,
                ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), events);

        // Commit and roll back through an interaction.
        String sessionID = ((ConnectionImpl) connection).getSessionID();
        Interaction interaction = connection.createInteraction();
        // The function names "commit" and "rollback" are passed as plain strings. Each one takes a
        // Transaction record for the connection's own session.
        interaction.execute(new EISInteractionSpec("commit"), new RequestRecord.Transaction(sessionID, null));
        interaction.execute(new EISInteractionSpec("rollback"), new RequestRecord.Transaction(sessionID, null));

        // SPI: the container's local transaction, and an XA branch call, which logs any failure.
        StringWriter log = new StringWriter();
        // The writer flushes automatically, so log.toString below sees every line written to it.
        managedConnection.setLogWriter(new PrintWriter(log, true));
        // The container's local transaction is taken from the managed connection. It is cast to
        // the implementation class to reach execute, which takes an Xid, an XA operation and
        // flags.
        com.drabenix.connector.jca.spi.LocalTransactionImpl spi =
                (com.drabenix.connector.jca.spi.LocalTransactionImpl) managedConnection.getLocalTransaction();
        spi.begin();
        spi.commit();
        Xid xid = new TestXid();
        // A full branch: start with no flags, end with TMSUCCESS, then roll back. None of these
        // calls logs a failure.
        spi.execute(xid, ConnectorConstants.XA_START, XAResource.TMNOFLAGS);
        spi.execute(xid, ConnectorConstants.XA_END, XAResource.TMSUCCESS);
        spi.execute(xid, ConnectorConstants.XA_ROLLBACK, XAResource.TMNOFLAGS);
        // An empty log means none of the SPI calls above wrote a failure to the log writer.
        assertEquals("", log.toString());
        // An XA call the server refuses (the session is gone) fails.
        interaction.execute(EISInteractionSpec.LOGOFF, new RequestRecord.Logoff(sessionID));
        // Committing the branch after the session has ended throws XAException.
        assertThrows(XAException.class, () -> spi.execute(xid, ConnectorConstants.XA_COMMIT, XAResource.TMNOFLAGS));
        connection.close();
    }

    /** A transaction branch id. */
    private static final class TestXid implements Xid {
        /**
         * The format ID is 1, the global ID is the one byte 1 and the branch qualifier is the one
         * byte 2. Each getter builds a new array on every call.
         */
        public int getFormatId() {
            return 1;
        }
        public byte[] getGlobalTransactionId() {
            return new byte[] { 1 };
        }
        public byte[] getBranchQualifier() {
            return new byte[] { 2 };
        }
    }
}
