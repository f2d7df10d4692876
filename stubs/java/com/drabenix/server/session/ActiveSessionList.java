/*
 * Stand-in for the host server's session list (com.drabenix.server.session), which no registry
 * serves: only the members the project calls.
 */
package com.drabenix.server.session;

import com.drabenix.error.TLException;
import com.drabenix.server.common.SessionId;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active sessions of the server, by id.
 */
public final class ActiveSessionList {

    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<Long, Session>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ActiveSessionList() {
    }

    /**
     * Creates a session with a new id (a positive long) and makes it active.
     */
    public static Session register(String userName, String password, String databaseURI, long timeout) {
        while (true) {
            long id = RANDOM.nextLong() & Long.MAX_VALUE;
            if (id != 0) {
                Session session = new Session(id, userName, password, databaseURI, timeout);
                if (SESSIONS.putIfAbsent(Long.valueOf(id), session) == null) {
                    return session;
                }
            }
        }
    }

    /**
     * The active session with the id, or null (also for a session flagged for termination).
     *
     * @param wait part of the host's signature; sessions are never locked here, so it is not used
     */
    public static Session acquireSession(SessionId id, boolean wait) throws TLException {
        Session session = SESSIONS.get(Long.valueOf(id.longValue()));
        return (session == null || session.isFlaggedForTermination()) ? null : session;
    }

    /**
     * The number of active sessions.
     */
    public static int size() {
        return SESSIONS.size();
    }

    static void remove(Session session) {
        SESSIONS.remove(Long.valueOf(session.getId()), session);
    }
}
