/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.io.Serializable;

/**
 * A boolean that may also be unset.
 */
public class Ternary implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean m_value;

    /**
     * An unset value.
     */
    public Ternary() {
        m_value = null;
    }

    public Ternary(boolean value) {
        m_value = Boolean.valueOf(value);
    }

    public void setTernary(boolean value) {
        m_value = Boolean.valueOf(value);
    }

    /**
     * True only when the value is set and true.
     */
    public boolean isSetTrue() {
        return Boolean.TRUE.equals(m_value);
    }

    /**
     * "true", "false", or "" when unset.
     */
    public String toString() {
        return m_value == null ? "" : m_value.toString();
    }
}
