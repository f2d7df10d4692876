package com.drabenix.connector.plugin;

import com.drabenix.connector.manager.client.JCASpecificRequest;
import com.drabenix.connector.manager.client.ManagerFacade;
import com.drabenix.util.AuthenticationObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * A client of the connection manager for the listener tests.
 */
final class Clients {

    private Clients() {
    }

    /**
     * Connects to 127.0.0.1:port (handshake), then authenticates the user on a pooled connection
     * (establish, then the request).
     */
    static AuthenticationObject authenticate(int port, String user, String password) throws Exception {
        ManagerFacade facade = new ManagerFacade();
        Properties properties = new Properties();
        properties.setProperty("remoteHost", "127.0.0.1");
        properties.setProperty("remotePort", String.valueOf(port));
        properties.setProperty("port", "-1");
        facade.connect(properties, new PrintWriter(new StringWriter()));
        try {
            JCASpecificRequest request = new JCASpecificRequest();
            request.setOperationType(JCASpecificRequest.AUTHENTICATION_OPERATION);
            request.setUserName(user);
            request.setPassword(password);
            return (AuthenticationObject) facade.authenticate(request);
        }
        finally {
            facade.close();
        }
    }
}
