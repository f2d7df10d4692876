/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.dom;

import com.drabenix.xquery.framework.DefaultSystemContext;

/**
 * Receives the nodes a database query produces. This stand-in has no database (see
 * XQueryEngineExtension), so no node ever arrives.
 */
public final class DOMConverter {

    private final DefaultSystemContext m_context;

    public DOMConverter(DefaultSystemContext context) {
        m_context = context;
    }

    /**
     * @return the one node the query produced; null, since no query reaches a database here.
     */
    public Object getSingleNode() {
        return null;
    }
}
