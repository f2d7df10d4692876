/*
 * Stand-in for the host server's sessions (com.drabenix.server.session), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server.session;

import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.util.AuthenticationObject;

import java.net.CookieManager;

/**
 * A logged-on user's session, kept in ActiveSessionList from logon until release.
 */
public final class Session {

    private final long m_id;
    private final String m_userName;
    private final String m_password;
    private final String m_databaseURI;
    private final long m_timeout;
    private final CookieManager m_cookieManager = new CookieManager();
    private volatile boolean m_isFlaggedForTermination;

    Session(long id, String userName, String password, String databaseURI, long timeout) {
        m_id = id;
        m_userName = userName;
        m_password = password;
        m_databaseURI = databaseURI;
        m_timeout = timeout;
    }

    /**
     * The session id, a decimal long.
     */
    public String getSessionId() {
        return Long.toString(m_id);
    }

    long getId() {
        return m_id;
    }

    public String getUserName() {
        return m_userName;
    }

    /**
     * The AuthenticationObject (session id, timeout, user, password) of this session.
     */
    public Object getCredentials() {
        return new AuthenticationObject(getSessionId(), m_timeout, m_userName, m_password);
    }

    /**
     * The cookies of this session's requests.
     */
    public Object getCookieManager() {
        return m_cookieManager;
    }

    /**
     * Sessions of logged-on users never run with system rights.
     */
    public boolean isInSystemMode() {
        return false;
    }

    /**
     * The database the user named at logon, or null.
     */
    public ExternalEntryId getDefaultDatabase() {
        return (m_databaseURI == null || m_databaseURI.length() == 0) ? null : new ExternalEntryId(m_databaseURI);
    }

    /**
     * Marks the session to end: it is no longer handed out, and release ends it.
     */
    public void flagForTermination() {
        m_isFlaggedForTermination = true;
    }

    boolean isFlaggedForTermination() {
        return m_isFlaggedForTermination;
    }

    /**
     * Ends the session: it is no longer active.
     */
    public void release() {
        ActiveSessionList.remove(this);
    }
}
