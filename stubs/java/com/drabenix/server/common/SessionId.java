/*
 * Stand-in for the host server's session ids (com.drabenix.server.common), which no registry
 * serves: only the members the project calls.
 */
package com.drabenix.server.common;

import com.drabenix.error.TLException;

/**
 * A session id: a decimal long.
 */
public final class SessionId {

    private final long m_id;

    /**
     * @throws TLException when the token is not a decimal long
     */
    public SessionId(String token) throws TLException {
        try {
            m_id = Long.parseLong(token.trim());
        }
        catch (RuntimeException e) {
            InvalidSessionIdException x = new InvalidSessionIdException();
            x.setArguments(String.valueOf(token));
            throw x;
        }
    }

    public long longValue() {
        return m_id;
    }

    public String toString() {
        return Long.toString(m_id);
    }

    @SuppressWarnings("serial")
    private static final class InvalidSessionIdException extends TLException {

        InvalidSessionIdException() {
            super("sys-InvalidSessionId", "\"{0}\" is not a session id.");
        }
    }
}
