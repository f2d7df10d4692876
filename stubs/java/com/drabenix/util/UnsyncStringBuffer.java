/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

/**
 * An unsynchronised string buffer.
 */
public final class UnsyncStringBuffer {

    private final StringBuilder m_builder;

    public UnsyncStringBuffer() {
        m_builder = new StringBuilder();
    }

    public UnsyncStringBuffer(String text) {
        m_builder = new StringBuilder(text);
    }

    public UnsyncStringBuffer append(String text) {
        m_builder.append(text);
        return this;
    }

    public UnsyncStringBuffer append(char c) {
        m_builder.append(c);
        return this;
    }

    public UnsyncStringBuffer append(int i) {
        m_builder.append(i);
        return this;
    }

    public UnsyncStringBuffer append(long l) {
        m_builder.append(l);
        return this;
    }

    public UnsyncStringBuffer append(boolean b) {
        m_builder.append(b);
        return this;
    }

    public UnsyncStringBuffer append(Object o) {
        m_builder.append(o);
        return this;
    }

    public String toString() {
        return m_builder.toString();
    }
}
