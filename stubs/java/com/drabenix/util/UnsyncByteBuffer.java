/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.util.Arrays;

/**
 * An unsynchronised, growing byte buffer.
 */
public final class UnsyncByteBuffer {

    private byte[] m_bytes;
    private int m_length;

    public UnsyncByteBuffer() {
        m_bytes = new byte[256];
        m_length = 0;
    }

    public void append(byte[] b, int off, int len) {
        if (m_length + len > m_bytes.length) {
            m_bytes = Arrays.copyOf(m_bytes, Math.max(m_bytes.length * 2, m_length + len));
        }
        System.arraycopy(b, off, m_bytes, m_length, len);
        m_length += len;
    }

    /**
     * A copy of exactly the appended bytes.
     */
    public byte[] getArray() {
        return Arrays.copyOf(m_bytes, m_length);
    }
}
