/*
 * Stand-in for the host server's request state (com.drabenix.server.common), which no registry
 * serves: only the members the project calls.
 */
package com.drabenix.server.common;

import com.drabenix.server.session.Session;

/**
 * The session of the request the current thread runs.
 */
public final class RequestStateManager {

    private static final ThreadLocal<Session> USER_SESSION = new ThreadLocal<Session>();

    private RequestStateManager() {
    }

    /**
     * The current thread's session, or null.
     */
    public static Session getUserSession() {
        return USER_SESSION.get();
    }

    /**
     * Sets the current thread's session; null clears it.
     */
    public static void setUserSession(Session session) {
        if (session == null) {
            USER_SESSION.remove();
        }
        else {
            USER_SESSION.set(session);
        }
    }
}
