package com.drabenix.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabenix.connector.manager.client.JCASpecificRequest;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.connector.manager.client.WorkUnitRequest;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.io.MessageEvent;
import com.drabenix.server.workunit.documents.io.MessageInputStream;
import com.drabenix.util.AuthenticationObject;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The project's low-level client (ManagerFacade) on 127.0.0.1:port, with the few calls the tests
 * repeat.
 */
final class LowLevelClient {

    /**
     * Every request from this client goes through this one facade, and close closes it.
     */
    final ManagerFacade m_facade = new ManagerFacade();

    /**
     * @param extraProperties "key=value" client settings added to the connect properties
     */
    LowLevelClient(int port, String... extraProperties) throws Exception {
        // The defaults are set first, so an extra property with the same key, such as remotePort,
        // replaces its default.
        Properties properties = new Properties();
        properties.setProperty("remoteHost", "127.0.0.1");
        properties.setProperty("remotePort", String.valueOf(port));
        properties.setProperty("port", "-1");
        for (String line : extraProperties) {
            // Each extra is split at its first '=', so "maxIdleTime=200" gives the key maxIdleTime
            // and the value 200, and any later '=' stays in the value; a string with no '=' makes
            // indexOf return -1, and substring(0, -1) then throws.
            properties.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        // The facade's log output goes to a StringWriter that is never read, so it is discarded.
        m_facade.connect(properties, new PrintWriter(new StringWriter()));
    }

    AuthenticationObject authenticate(String user, String password) throws Exception {
        JCASpecificRequest request = new JCASpecificRequest();
        request.setOperationType(JCASpecificRequest.AUTHENTICATION_OPERATION);
        request.setUserName(user);
        request.setPassword(password);
        return (AuthenticationObject) m_facade.authenticate(request);
    }

    String logon(String user, String password) throws Exception {
        SessionRequest request = new SessionRequest();
        request.setOperationType(SessionRequest.LOGON_OPERATION);
        request.setUserName(user);
        request.setPassword(password);
        // The reply stream is closed once the logon response has been read from it, whether or not
        // reading throws.
        try (InputStream in = m_facade.execute(request)) {
            return SessionResponse.readLogonResponse(new DataInputStream(in)).getSessionId();
        }
    }

    /**
     * Sends a session request without parameters (logoff, commit, rollback, begin) and reads its
     * reply, which throws the server's error.
     */
    void session(byte operation, String sessionId) throws Exception {
        SessionRequest request = new SessionRequest();
        request.setOperationType(operation);
        request.setSessionToken(sessionId);
        // The operation is passed on as well, so the reply is drained as that operation's
        // response.
        send(request, operation);
    }

    void send(SessionRequest request, byte operation) throws Exception {
        try (InputStream in = m_facade.execute(request)) {
            SessionResponse.drainSessionResponse(new DataInputStream(in), operation);
        }
    }

    /**
     * Runs a query request and reads its whole result.
     */
    Result query(WorkUnitRequest request) throws Exception {
        // The cast is needed because only MessageInputStream offers the listener used below.
        try (MessageInputStream in = (MessageInputStream) m_facade.execute(request)) {
            Result result = new Result();
            // The listener is added before the reply is read, so events raised while reading reach
            // it; each event that carries metadata replaces the previous copy, and m_metaData
            // stays null if no such event arrives.
            in.addListener((notifier, event) -> {
                if (event instanceof MessageEvent && ((MessageEvent) event).getMetaData() != null) {
                    result.m_metaData = new HashMap<Object, Object>(((MessageEvent) event).getMetaData());
                }
            });
            // The whole result is read to the end and decoded as UTF-8.
            result.m_text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return result;
        }
    }

    static Map<String, Object[]> variables(String... nameTypeValue) {
        Map<String, Object[]> variables = new HashMap<String, Object[]>();
        // Arguments come in triples of name, type and value: ("n", "xs:integer", "21") maps n to
        // {n, xs:integer, 21}. A duplicate name keeps its last triple, and a length that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException on the incomplete last triple.
        for (int i = 0; i < nameTypeValue.length; i += 3) {
            variables.put(nameTypeValue[i], new Object[] {nameTypeValue[i], nameTypeValue[i + 1], nameTypeValue[i + 2]});
        }
        return variables;
    }

    /**
     * The messages of the exception and its causes, where the server's error code and text show.
     */
    static String errorText(Throwable e) {
        StringBuilder text = new StringBuilder();
        // Each message along the cause chain is followed by " | ", and a null message is appended
        // as the text null.
        for (; e != null; e = e.getCause()) {
            text.append(e.getMessage()).append(" | ");
        }
        return text.toString();
    }

    /**
     * Asserts that the exception carries the server's error with the code.
     */
    static void assertError(String code, Throwable e) {
        String text = errorText(e);
        // The code must appear in square brackets, for example "[sec-AccessDenied]", and the
        // collected text becomes the failure message.
        assertTrue(text.contains("[" + code + "]"), text);
    }

    void close() throws Exception {
        m_facade.close();
    }

    /**
     * Filled by query with the decoded result text and the last metadata map seen.
     */
    static final class Result {
        String m_text;
        Map<Object, Object> m_metaData;
    }
}
