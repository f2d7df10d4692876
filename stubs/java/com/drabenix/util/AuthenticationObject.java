/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.io.Serializable;

/**
 * Credentials of a user: either the logon data sent to the server (user, password, database) or
 * the session the server granted (session id, timeout, user, password).
 */
public class AuthenticationObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_sessionId;
    private final long m_timeout;
    private final String m_userName;
    private final String m_password;
    private final String m_databaseURI;

    public AuthenticationObject(String userName, String password, String databaseURI) {
        m_sessionId = null;
        m_timeout = 0L;
        m_userName = userName;
        m_password = password;
        m_databaseURI = databaseURI;
    }

    public AuthenticationObject(String sessionId, long timeout, String userName, String password) {
        m_sessionId = sessionId;
        m_timeout = timeout;
        m_userName = userName;
        m_password = password;
        m_databaseURI = null;
    }

    public String getSessionID() {
        return m_sessionId;
    }

    public long getSessionTimeout() {
        return m_timeout;
    }

    public String getUserName() {
        return m_userName;
    }

    public String getPassword() {
        return m_password;
    }

    public String getDatabaseURI() {
        return m_databaseURI;
    }
}
