/*
 * Stand-in for the host server's query service (com.drabenix.server.query), which no registry
 * serves: only the members the project calls.
 */
package com.drabenix.server.query;

import com.drabenix.error.TLException;
import com.drabenix.xquery.dom.DOMConverter;

/**
 * Runs queries against the server's database. This stand-in serves no database (the host runs in
 * file-system mode), so every query fails.
 */
public final class XQueryEngineExtension {

    private static final XQueryEngineExtension INSTANCE = new XQueryEngineExtension();

    private XQueryEngineExtension() {
    }

    public static XQueryEngineExtension getInstance() {
        return INSTANCE;
    }

    /**
     * @throws TLException always: no database is available in this stand-in.
     */
    public void xquery(DOMConverter converter, String query) throws TLException {
        NoDatabaseException e = new NoDatabaseException();
        e.setArguments(query);
        throw e;
    }

    @SuppressWarnings("serial")
    private static final class NoDatabaseException extends TLException {

        NoDatabaseException() {
            super("sys-NoDatabase", "No database is available in this stand-in to run the query {0}.");
        }
    }
}
