/*
 * Stand-in for the host server's entry ids (com.drabenix.server.entryid), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The address of a database or document, as the client gave it.
 */
public final class ExternalEntryId {

    private final String m_uri;

    public ExternalEntryId(String uri) {
        m_uri = uri;
    }

    /**
     * @throws TLException when the text is not a URI
     */
    public URI toUrl() throws TLException {
        try {
            return new URI(m_uri);
        }
        catch (URISyntaxException e) {
            throw new TLException("sys-InvalidURI", e);
        }
    }

    public String toString() {
        return m_uri;
    }
}
