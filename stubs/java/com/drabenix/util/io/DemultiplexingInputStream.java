/*
 * Stand-in for the maker's util library (com.drabenix.util.io), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Splits what MultiplexingInputStream made back into its streams. read returns -1 at the end of
 * each stream; the next read goes on with the next stream. After the last stream the closing
 * short -1 (0xFFFF) the client writes behind the multiplexed bytes is read too, if present, so
 * that the underlying stream is left at the next message. An underlying stream that ends at
 * once holds no streams.
 */
public class DemultiplexingInputStream extends InputStream {

    private static final int END_OF_USER_INPUT_STREAM = 0xFFFF;

    private final DataInputStream m_in;
    /** -1 until the count is read. */
    private int m_streamCount = -1;
    /** The stream being read, -1 when all are read. */
    private int m_index = -1;
    /** Bytes left in the current chunk. */
    private int m_remaining;
    private boolean m_isClosed;

    public DemultiplexingInputStream(InputStream in) {
        m_in = new DataInputStream(in);
    }

    /**
     * The number of streams (read from the underlying stream on the first call).
     */
    public synchronized int getStreamCount() throws IOException {
        readHeader();
        return m_streamCount;
    }

    /**
     * The index of the stream being read, or -1 when every stream has been read.
     */
    public synchronized int getCurrentStreamIndex() throws IOException {
        readHeader();
        return m_index;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        do {
            n = read(one, 0, 1);
        } while (n == 0);
        return (n < 0) ? -1 : (one[0] & 0xFF);
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (m_isClosed) {
            throw new IOException("Stream closed");
        }
        readHeader();
        if (m_index < 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        if (m_remaining == 0) {
            int n = m_in.readInt();
            if (n < 0) {
                throw new IOException("Corrupt multiplexed stream: chunk length " + n);
            }
            if (n == 0) {
                nextStream();
                return -1;
            }
            m_remaining = n;
        }
        int n = m_in.read(b, off, Math.min(len, m_remaining));
        if (n < 0) {
            throw new EOFException("Multiplexed stream ended inside stream " + m_index);
        }
        m_remaining -= n;
        return n;
    }

    /**
     * Closes the underlying stream.
     */
    public synchronized void close() throws IOException {
        if (!m_isClosed) {
            m_isClosed = true;
            m_in.close();
        }
    }

    private void readHeader() throws IOException {
        if (m_streamCount >= 0) {
            return;
        }
        int first = m_in.read();
        if (first < 0) {
            // nothing at all: no streams
            m_streamCount = 0;
            m_index = -1;
            return;
        }
        int count = (first << 24) | (m_in.readUnsignedByte() << 16) | (m_in.readUnsignedByte() << 8)
                | m_in.readUnsignedByte();
        if (count < 0) {
            throw new IOException("Corrupt multiplexed stream: stream count " + count);
        }
        m_streamCount = count;
        m_index = 0;
        if (count == 0) {
            m_index = -1;
            readTrailer();
        }
    }

    private void nextStream() throws IOException {
        m_index++;
        if (m_index >= m_streamCount) {
            m_index = -1;
            readTrailer();
        }
    }

    /**
     * Reads the closing short -1 if the underlying stream holds one.
     */
    private void readTrailer() throws IOException {
        int high = m_in.read();
        if (high < 0) {
            return;
        }
        int trailer = (high << 8) | m_in.readUnsignedByte();
        if (trailer != END_OF_USER_INPUT_STREAM) {
            throw new IOException("Corrupt multiplexed stream: closing mark " + trailer);
        }
    }
}
