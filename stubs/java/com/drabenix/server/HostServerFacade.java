/*
 * Stand-in for the host server's facade (com.drabenix.server), which no registry serves: the
 * object ServerFacadeFactory hands out.
 */
package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.server.session.ActiveSessionList;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.Home;
import com.drabenix.util.security.AuthenticationHandler;

/**
 * Runs work units (through WorkUnitExecutor) and checks users against the settings'
 * "Users.&lt;name&gt;=&lt;password&gt;" entries.
 */
public final class HostServerFacade implements ServerFacade, AuthenticationHandler {

    private static final long DEFAULT_SESSION_TIMEOUT = 1800000L;

    HostServerFacade() {
    }

    public void execute(WorkUnit workUnit) throws TLException {
        WorkUnitExecutor.execute(this, workUnit);
    }

    /**
     * @param credentials the AuthenticationObject (user, password, database) the client sent
     * @return the new session's credentials, or null (anonymous) when no user name is given
     * @throws TLException when the user is unknown or the password is wrong
     */
    public AuthenticationObject authenticate(Object credentials) throws TLException {
        AuthenticationObject logon = (AuthenticationObject) credentials;
        if (logon == null || logon.getUserName() == null || logon.getUserName().length() == 0) {
            return null;
        }
        Session session = logon(logon.getUserName(), logon.getPassword(), logon.getDatabaseURI());
        return (AuthenticationObject) session.getCredentials();
    }

    /**
     * Checks the user and password and registers a new session.
     *
     * @throws TLException when the user is unknown or the password is wrong
     */
    public Session logon(String user, String password, String databaseURI) throws TLException {
        String expected = (user == null) ? null : Home.getSettings().getProperty("Users." + user);
        if (expected == null || !expected.equals(password)) {
            AccessDeniedException e = new AccessDeniedException();
            e.setArguments(user);
            throw e;
        }
        return ActiveSessionList.register(user, password, databaseURI, getSessionTimeout());
    }

    private static long getSessionTimeout() {
        try {
            return Long.parseLong(Home.getSettings().getProperty("Session.timeout").trim());
        }
        catch (RuntimeException e) {
            return DEFAULT_SESSION_TIMEOUT;
        }
    }

    @SuppressWarnings("serial")
    private static final class AccessDeniedException extends TLException {

        AccessDeniedException() {
            super("sec-AccessDenied", "Access denied for the user {0}: unknown user or wrong password.");
        }
    }
}
