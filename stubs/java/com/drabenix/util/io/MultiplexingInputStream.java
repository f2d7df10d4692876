/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads several streams as one self-delimiting stream (all ints big-endian):
 * <pre>
 *   int count
 *   per stream: { int n (n &gt; 0), n bytes }*  int 0
 * </pre>
 * A null entry is an empty stream. DemultiplexingInputStream splits it again.
 */
public class MultiplexingInputStream extends InputStream {

    private static final int CHUNK_SIZE = 8192;

    private final InputStream[] m_streams;
    /** Index of the stream being read; -1 before the count is given out. */
    private int m_index = -1;
    /** The next bytes to hand out: m_buffer[m_position .. m_limit). */
    private final byte[] m_buffer = new byte[4 + CHUNK_SIZE];
    private int m_position;
    private int m_limit;
    private boolean m_isClosed;

    public MultiplexingInputStream(InputStream[] streams) {
        m_streams = (streams == null) ? new InputStream[0] : streams.clone();
    }

    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return m_buffer[m_position++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, m_limit - m_position);
        System.arraycopy(m_buffer, m_position, b, off, n);
        m_position += n;
        return n;
    }

    /**
     * Makes bytes available in the buffer; false at the end.
     */
    private boolean fill() throws IOException {
        if (m_isClosed) {
            throw new IOException("Stream closed");
        }
        if (m_position < m_limit) {
            return true;
        }
        m_position = 0;
        m_limit = 0;
        if (m_index < 0) {
            putInt(m_streams.length);
            m_limit = 4;
            m_index = 0;
            return true;
        }
        if (m_index >= m_streams.length) {
            return false;
        }
        InputStream in = m_streams[m_index];
        int n = 0;
        while (in != null && n == 0) {
            n = in.read(m_buffer, 4, CHUNK_SIZE);
        }
        if (n > 0) {
            putInt(n);
            m_limit = 4 + n;
        } else {
            putInt(0);
            m_limit = 4;
            m_index++;
        }
        return true;
    }

    private void putInt(int value) {
        m_buffer[0] = (byte) (value >>> 24);
        m_buffer[1] = (byte) (value >>> 16);
        m_buffer[2] = (byte) (value >>> 8);
        m_buffer[3] = (byte) value;
    }

    /**
     * Closes every stream.
     */
    public void close() throws IOException {
        if (m_isClosed) {
            return;
        }
        m_isClosed = true;
        IOException failure = null;
        for (InputStream in : m_streams) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
