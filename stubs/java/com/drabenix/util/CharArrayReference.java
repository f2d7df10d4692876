/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * Text held as characters. toString gives the text.
 */
public abstract class CharArrayReference {

    private final char[] m_chars;

    protected CharArrayReference(char[] chars) {
        m_chars = chars;
    }

    public String toString() {
        return new String(m_chars);
    }
}
