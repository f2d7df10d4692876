/*
 * Stand-in for the host server's query engine (com.drabenix.xquery), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.xquery;

/**
 * A value bound from outside to an external variable of a query: the variable's name, its type
 * name and its value as text.
 */
public final class ExternalVariable {

    private final String m_name;
    private final String m_type;
    private final String m_value;

    public ExternalVariable(String name, String type, String value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    public String getValue() {
        return m_value;
    }
}
