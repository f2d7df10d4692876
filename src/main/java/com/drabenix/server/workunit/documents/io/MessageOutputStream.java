/*
 * Encodes outgoing result data: the setters choose whether meta data and a data header go out
 * first, whether bytes are framed as length-prefixed segments, and whether a footer ends the
 * stream, so they must be called before the first write. The first write or close sends meta data
 * and header once each, bytes collect in a 1024-byte block that drain sends, and close adds the -1
 * end marker and footer. A failed meta data, header or footer write drops the socket when
 * possible, after which writes throw and close returns.
 */
package com.drabenix.server.workunit.documents.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.server.workunit.documents.ResultDataResponse;
import com.drabenix.server.workunit.documents.ResultMetaDataResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a result stream made of meta data, a data header, length prefixed data
 * segments ended by a length of -1, and a data footer. When writing a header or
 * footer fails, the socket is closed through CloseSocket if the target stream
 * supports it.
 */
public class MessageOutputStream extends OutputStream {

    private final byte[] buf = new byte[MAX_BLOCK_SIZE]; // the block buffer
    private int pos = 0; // the current position in the buffer;
    private boolean m_isHeaderRequired;
    private boolean m_isFooterRequired;
    private boolean m_isDataFormatRequired;
    private DataOutputStream m_dataOutputStream;
    private boolean m_header;
    private boolean m_metadataHeader;
    private boolean m_closed;
    private Map m_metaData;
    private OutputStream m_outStream;
    /**
     * Set only when a failed protocol write could close the socket; then write throws and close
     * returns at once.
     */
    private boolean m_isSocketClosed;

    private static final int MAX_BLOCK_SIZE = 1024;

    public MessageOutputStream(final OutputStream outputStream)
            throws IOException {
        m_outStream = outputStream;
        m_dataOutputStream = new DataOutputStream(outputStream);
    }

    public void write(final byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Fills the block and drains as soon as it is full: writing 1500 bytes into an empty block
     * sends one 1024-byte segment and keeps 476 bytes until the next full block, flush or close.
     */
    public void write(final byte b[], int off, int len) throws IOException {
        if (m_isSocketClosed){
            throw new TLIOException(new StreamClosedException());
        }
        if ((!m_metadataHeader) && (m_isHeaderRequired)) {
            writeMetaDataIfNeeded();
        }
        if ((!m_header) && (m_isHeaderRequired)) {
            writeHeaderIfNeeded();
        }
        while (len > 0) {
            final int space = MAX_BLOCK_SIZE - pos;
            final int n = (len < space) ? len : space;

            System.arraycopy(b, off, buf, pos, n);

            off += n;
            len -= n;
            pos += n;

            if (pos >= MAX_BLOCK_SIZE) {
                drain();
            }
        }
    }

    public synchronized void write(final int b) throws IOException {
        if (m_isSocketClosed){
            throw new TLIOException(new StreamClosedException());
        }

        if ((!m_metadataHeader) && (m_isHeaderRequired)) {
            writeMetaDataIfNeeded();
        }

        if ((!m_header) && (m_isHeaderRequired)) {
            writeHeaderIfNeeded();
        }

        // Drains before storing rather than after, so a full block waits for the next write, flush
        // or close.
        if (pos >= MAX_BLOCK_SIZE) {
            drain();
        }

        buf[pos++] = (byte) b;
    }

    /**
     * With data format each flush sends the buffered bytes as one segment however few there are;
     * meta data and header are not written here.
     */
    public void flush() throws IOException {
        drain();
    }

    public synchronized void close() throws IOException {
        if (m_closed || m_isSocketClosed){
            return;
        }

        // An empty result still gets its meta data and header before the end marker.
        if ((!m_metadataHeader) && (m_isHeaderRequired)) {
            writeMetaDataIfNeeded();
        }

        if ((!m_header) && (m_isHeaderRequired)) {
            writeHeaderIfNeeded();
        }

        m_dataOutputStream.flush();

        // We need to drain and write a footer when returning
        // to the client if we were sending the client data
        drain();

        // drain leaves pos at 0, so in data format the -1 end marker is written each time close
        // reaches this point.
        if ((m_isDataFormatRequired) && (pos == 0)) {
            m_dataOutputStream.writeInt(-1);
            m_dataOutputStream.flush();
        }

        if (m_isFooterRequired) {
            writeFooter();
        }

        // Closes the target stream too; m_closed is set only afterwards, so a failure above leaves
        // a later close free to try again unless the socket was dropped.
        m_dataOutputStream.close();
        m_closed = true;
    }

    /**
     * Flushes only the target; bytes in the block stay there until drain runs.
     */
    public final synchronized void reset() throws IOException {
        m_dataOutputStream.flush();
    }

    public final synchronized void setMetaData(final Map metaData) {
        m_metaData = metaData;
    }

    public final synchronized void setIsHeaderRequired(
            final boolean isHeaderRequired) {
        m_isHeaderRequired = isHeaderRequired;
    }

    public final synchronized void setIsFooterRequired(
            final boolean isFooterRequired) {
        m_isFooterRequired = isFooterRequired;
    }

    public void setIsDataFormatRequired(final boolean isDataFormatRequired) {
        m_isDataFormatRequired = isDataFormatRequired;
    }

    /**
     * With data format, each drain writes one segment: the byte count, then the bytes. Without it,
     * the buffered bytes are written as they are.
     */
    private void drain() throws IOException {
        // An empty block writes nothing, not even a zero length prefix.
        if (pos == 0) {
            return;
        }
        if (m_isDataFormatRequired) {
            m_dataOutputStream.writeInt(pos);
        }
        m_dataOutputStream.write(buf, 0, pos);
        m_dataOutputStream.flush();
        pos = 0;
    }

    /**
     * Only when the target implements CloseSocket is m_isSocketClosed set; otherwise
     * m_metadataHeader stays false and the next write sends the meta data again.
     */
    private final void writeMetaDataIfNeeded() throws IOException {
        if (!m_metadataHeader) {
            try {
                ResultMetaDataResponse
                        .prepareAndSendByteBuffer(m_dataOutputStream, m_metaData);
                m_metadataHeader = true;
            } catch (final IOException exIO) {
                if (m_outStream instanceof CloseSocket) {
                    ((CloseSocket) m_outStream).closeSocket(); // clear socket anyway
                    m_isSocketClosed = true;
                }
                throw new TLIOException(new StreamClosedException(exIO));
            } catch (final TLException ex) {
                if (m_outStream instanceof CloseSocket) {
                    ((CloseSocket) m_outStream).closeSocket(); // clear socket anyway
                    m_isSocketClosed = true;
                }
                throw new TLIOException(ex);
            }
        }
    }

    private final void writeHeaderIfNeeded() throws IOException {
        if (!m_header) {
            try {
                ResultDataResponse
                        .prepareAndSendByteBufferForResultHeader(m_dataOutputStream);
                m_header = true;
            } catch (final IOException exIO){
                if (m_outStream instanceof CloseSocket) {
                    ((CloseSocket) m_outStream).closeSocket(); // clear socket anyway
                    m_isSocketClosed = true;
                }
                throw new TLIOException(new StreamClosedException(exIO));
            }
        }
    }

    private final void writeFooter() throws IOException {
        try {
            ResultDataResponse
                    .prepareAndSendByteBufferForResultFooter(m_dataOutputStream);
        } catch (final IOException ex) {
            if (m_outStream instanceof CloseSocket) {
                ((CloseSocket) m_outStream).closeSocket(); // clear socket anyway
                m_isSocketClosed = true;
            }
            throw new TLIOException(new StreamClosedException(ex));
        }
    }
}
