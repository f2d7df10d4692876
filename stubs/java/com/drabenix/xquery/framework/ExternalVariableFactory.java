/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery.framework;

import com.drabenix.xquery.ExternalVariable;

/**
 * Builds the external variable bindings of a query.
 */
public final class ExternalVariableFactory {

    private ExternalVariableFactory() {
    }

    public static ExternalVariable create(String name, String type, String value) {
        return new ExternalVariable(name, type, value);
    }
}
