/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.common;

/**
 * A set of option bits.
 */
public class Options {

    private final long m_options;

    public Options(long options) {
        m_options = options;
    }

    /**
     * True when every bit of the given option is set.
     */
    public boolean isOptionEnabled(long option) {
        return (m_options & option) == option;
    }
}
