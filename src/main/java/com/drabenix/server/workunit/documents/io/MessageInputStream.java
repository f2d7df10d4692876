/*
 * Decodes the result stream lazily: the first read or close, or an explicit updateMetaData,
 * consumes the meta data, the data header and the first segment length, telling listeners about
 * the meta data and about any warning found on the way. After that, m_dataLength tracks how many
 * bytes of the current segment are left, and both read methods fetch the next length when a
 * segment runs out. A length of -1 leads to readDataFooter, which marks the stream exhausted and
 * calls close. isByteAvailable holds one byte back in m_peekValue, which the next read returns
 * first.
 */
package com.drabenix.server.workunit.documents.io;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.server.workunit.documents.Response;
import com.drabenix.server.workunit.documents.ResponseException;
import com.drabenix.server.workunit.documents.ResultDataResponse;
import com.drabenix.server.workunit.documents.ResultMetaDataResponse;
import com.drabenix.server.workunit.documents.WarningResponse;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.util.event.DefaultEventNotifier;
import com.drabenix.util.event.EventListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a result stream made of meta data, a data header, length prefixed data
 * segments ended by a length of -1, and a data footer. On a protocol error the
 * socket is closed through CloseSocket when one is available.
 */
public final class MessageInputStream extends InputStream {
    private final DataInputStream m_dis;
    /**
     * Null when built with the second constructor; then close leaves the source open,
     * getSourceInputStream returns null and socket closing goes through m_closeSocketImpl.
     */
    private final InputStream m_inputStream;
    /**
     * Bytes left in the current segment: 0 before a length has been read or after read() has used
     * up a segment, and -1 once the end marker was read.
     */
    private int m_dataLength = 0;
    private final DefaultEventNotifier m_eventNotifier;
    private boolean m_streamExhausted;
    private boolean m_isClosed;
    /**
     * Set when a meta data, header or footer read fails with a code other than
     * eis-BinaryStreaming-00025; from then on both read methods return -1 and close does nothing.
     */
    private boolean m_isCloseSocket;
    /**
     * Integer.MIN_VALUE means no byte is held back by isByteAvailable.
     */
    private int m_peekValue;
    private boolean m_wasHeaderRead;
    private boolean m_wasMetaDataRead;
    private CloseSocket m_closeSocketImpl;
    private static final String EIS_BINARYSTREAMING_00025 = "eis-BinaryStreaming-00025";

    public MessageInputStream(final InputStream inputStream) {
        m_inputStream = inputStream;
        m_eventNotifier = new DefaultEventNotifier();
        m_dis = new DataInputStream(m_inputStream);
        m_streamExhausted = false;
        m_peekValue = Integer.MIN_VALUE;
        m_wasHeaderRead = false;
        m_wasMetaDataRead = false;
        m_closeSocketImpl = null;
    }

    /**
     * The source is not kept, so close will not close it; the given CloseSocket is used to drop
     * the socket on a protocol error.
     */
    public MessageInputStream(final InputStream inputStream, final CloseSocket socket) {
        m_inputStream = null;
        m_eventNotifier = new DefaultEventNotifier();
        m_dis = new DataInputStream(inputStream);
        m_streamExhausted = false;
        m_peekValue = Integer.MIN_VALUE;
        m_wasHeaderRead = false;
        m_wasMetaDataRead = false;
        m_closeSocketImpl = socket;
    }

    public InputStream getSourceInputStream() {
        return m_inputStream;
    }

    public final void addListener(final EventListener listener) {
        m_eventNotifier.addEventListener(listener);
    }

    /**
     * Returns one byte of the current segment, or -1 once the socket is marked closed, the stream
     * is exhausted or the end marker is reached.
     */
    public final int read() throws IOException {
        int data = -1;
        if (m_isCloseSocket) {
            return data;
        }
        if (!m_streamExhausted) {
            if (!m_wasHeaderRead) {
                readHeaders();
            }
            // Zero here means the previous segment has been used up byte by byte, so the next
            // length prefix is read; -1 there is the end marker and the footer follows.
            if (m_dataLength == 0) // this is the first read so start
            {
                m_dataLength = m_dis.readInt();

                if (m_dataLength == -1) {
                    try {
                        readDataFooter();
                    } catch (final Exception ex) {
                        throw new TLIOException("Unable to process stream.",
                                ex);
                    }
                }
            }
            if (m_peekValue == Integer.MIN_VALUE) {
                // the data was not peek now so read and return it
                if (m_dataLength != -1) {
                    data = m_dis.read();
                    // Counting down to 0 makes the next call read the following length prefix.
                    m_dataLength--;
                } else {
                    data = -1;
                }
            } else {
                // the value was peek so return the peek value
                data = m_peekValue;
                m_peekValue = Integer.MIN_VALUE;
            }
        }
        return data;
    }

    public final int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Copies a held-back byte first, then fills b from as many segments as needed, reading each
     * new length prefix as a segment ends, and stops early when the end marker arrives.
     */
    public final int read(final byte[] b, final int off, final int len)
            throws IOException {
        assert b != null : "A null byte array may not be passed into the read method.";
        assert (off + len) <= b.length : "The length requested is not valid given the array length and offset.";

        if (m_isCloseSocket) {
            return -1;
        }
        if (m_streamExhausted) {
            return -1;
        }
        if (!m_wasHeaderRead) {
            readHeaders();
        }
        int localOffset = 0;
        int bufferOffset = off;
        boolean readFooter = false;
        if (m_peekValue != Integer.MIN_VALUE) {
            b[off] = (byte) m_peekValue;
            localOffset++;
            bufferOffset++;
            m_peekValue = Integer.MIN_VALUE;
        }
        if (m_dataLength == 0) {
            // check to see if the data header has been read
            m_dataLength = m_dis.readInt();
        }
        if (m_dataLength != -1) {
            int segmentBytesRead = 0;

            while (localOffset < len) {
                // read the rest of the segment if it fits, otherwise fill the buffer
                final int readBufferLen = (localOffset + (m_dataLength - segmentBytesRead) < len)
                        ? m_dataLength - segmentBytesRead : len - localOffset;
                // For a 10-byte segment and len 4, the first call reads 4 and leaves m_dataLength
                // at 6, the second leaves 2, and the third reads those 2, reaches the segment end
                // and reads the next length; if that is -1 the loop stops and 2 is returned.
                final int count = m_dis.read(b, bufferOffset, readBufferLen);
                bufferOffset += count;
                localOffset += count;
                segmentBytesRead += count;
                if (segmentBytesRead == m_dataLength) {
                    // we are at the end of the segment so reset
                    m_dataLength = m_dis.readInt();
                    segmentBytesRead = 0;
                }
                if (m_dataLength == -1) {
                    readFooter = true;
                    break;
                }
            }
            // Stores what is left of a partly read segment so the next call continues it; right
            // after a new length was read, segmentBytesRead is 0 and the length stays whole.
            if (segmentBytesRead < m_dataLength) {
                m_dataLength -= segmentBytesRead;
            }
        } else {
            readFooter = true;
            // a held back byte already copied is the one byte read
            if (localOffset == 0) {
                localOffset = -1;
            }
        }
        if (readFooter) {
            try {
                readDataFooter();
            } catch (final Exception ex) {
                throw new TLIOException("Unable to process stream.", ex);
            }
        }
        // The byte count copied, including any held-back byte, or -1 when nothing was copied and
        // the end marker had been reached.
        return localOffset;
    }

    /**
     * Lets a caller take the meta data before any data is read. Here listeners hear of the meta
     * data only after the data header is consumed, and exceptions reach the caller unwrapped,
     * unlike in readHeaders. If a warning took the place of the meta data, null comes back, no
     * flag is set, and the next read goes through readHeaders and reads meta data again.
     */
    public final synchronized void updateMetaData() throws IOException,
            TLException {
        final Map metaDataMap = getMetaData();

        if (metaDataMap != null) {
            m_wasMetaDataRead = true;
            readDataHeader();
            m_wasHeaderRead = true;

            final MessageEvent messageEvent = MessageEvent.METADATA_EVENT;
            messageEvent.setMetaData(metaDataMap);
            m_eventNotifier.notifyEventListeners(messageEvent);
        }
        // once the header is read, read the first segment length
        if (m_wasHeaderRead) {
            m_dataLength = m_dis.readInt();
            if (m_dataLength == -1) {
                readDataFooter();
            }
        }
    }

    /**
     * Reads one byte ahead through read() and holds it; calling it twice in a row keeps the same
     * byte, since read() hands the held value back and it is stored again.
     */
    public final boolean isByteAvailable() throws IOException {
        if (m_isCloseSocket)
            m_peekValue = -1;
        else
        if (m_dataLength != -1) {
            m_peekValue = read();
        } else {
            m_peekValue = -1;
        }
        return ((m_peekValue != -1));
    }

    public final void close() throws IOException {
        if (m_isClosed || m_isCloseSocket) {
            return;
        }
        // Set before clearStream because readDataFooter, reached from there, calls close() again;
        // the flag makes that nested call return at once.
        m_isClosed = true;

        // Clear is called so it is "possible" to reuse the connection
        // later -- but it isn't guaranteed

        clearStream();
        m_streamExhausted = true;
        if (m_inputStream != null) {
            m_inputStream.close();
        }
    }

    /**
     * Empty whatever data is available on the stream. This is called by close to
     * reclaim the InputStream for later reuse. The clear method of
     * MessageInputStream .
     */
    private void clearStream() throws IOException {
        // Nothing to drain once the footer has been read or the stream was marked exhausted.
        if (m_streamExhausted) {
            return;
        }
        // Meta data and header come first, as in read(); reading them also reads the first length.
        if (!m_wasHeaderRead) {
            readHeaders();
        }
        if (m_dataLength == 0) // this is the first read so start
        {
            m_dataLength = m_dis.readInt();
            if (m_dataLength == -1) {
                try {
                    readDataFooter();
                } catch (final Exception ex) {
                    throw new TLIOException("Unable to process stream.", ex);
                }
            }
        }
        // Reads and discards the rest of the current segment and every later one in 1024-byte
        // chunks; with 2500 bytes left, full reads take 1024, 1024 and 452, then the next length
        // prefix, until -1.
        if (m_dataLength != -1) {
            int len = m_dataLength;
            int bytesRead = 0;
            int segmentBytesRead = 0;
            final byte[] buf = new byte[1024];

            do {
                if (bytesRead == -1)
                    return;
                final int count = m_dis.read(buf, 0, Math.min(len, buf.length));
                bytesRead += count;
                segmentBytesRead += count;
                if (segmentBytesRead == m_dataLength) {
                    m_dataLength = m_dis.readInt();
                    segmentBytesRead = 0;
                    len = m_dataLength;
                } else {
                    len = m_dataLength - segmentBytesRead;
                }
            } while (m_dataLength != -1);
            try {
                readDataFooter();
            } catch (final Exception ex) {
                throw new TLIOException("Unable to process stream.", ex);
            }
            m_streamExhausted = true;
        }
    }

    /**
     * Meta data is read only until a map is obtained, and its listeners are told before the data
     * header is read; any failure reading meta data or header is wrapped in TLIOException.
     */
    private void readHeaders() throws IOException {
        try {
            if (!m_wasMetaDataRead) {
                final Map metaDataMap = getMetaData();

                if (metaDataMap != null) {
                    m_wasMetaDataRead = true;

                    final MessageEvent messageEventMeta = MessageEvent.METADATA_EVENT;
                    messageEventMeta.setMetaData(metaDataMap);
                    m_eventNotifier.notifyEventListeners(messageEventMeta);
                }
            }
            readDataHeader();
            m_wasHeaderRead = true;
        } catch (final Exception ex) {
            throw new TLIOException("Unable to process stream.", ex);
        }
        // once the header is read, read the first segment length
        if (m_wasHeaderRead) {
            m_dataLength = m_dis.readInt();
            if (m_dataLength == -1) {
                try {
                    readDataFooter();
                } catch (final Exception ex) {
                    throw new TLIOException("Unable to process stream.", ex);
                }
            }
        }
    }

    /**
     * Returns the meta data map, or null when the map carried a warning; then the warning body is
     * read, listeners get an information event and the map is discarded.
     */
    private Map getMetaData() throws IOException, TLException {
        Map metaDataMap = null;

        try {
            metaDataMap = ResultMetaDataResponse.readResultMetaData(m_dis);
            if (metaDataMap.containsKey(Response.WARNING_RESPONSE_MSG)) {
                createWarning(true);
                metaDataMap.clear();
                metaDataMap = null; // for clean up
            }
        } catch (final EOFException ex) {
            throw new StreamClosedException(ex);
        } catch (final TLIOException ex) {
            // an exception reply in place of the meta data is the whole response
            m_streamExhausted = ex.getCause() instanceof ResponseException;
            throw ex;
        } catch (final TLException ex) {
            // this error code only marks the stream exhausted, any other closes the socket
            if (!ex.getCode().equalsIgnoreCase(EIS_BINARYSTREAMING_00025)) {
                m_isCloseSocket = true;
            } else {
                m_streamExhausted = true;
            }
            throw ex;
        } finally {
            // Prefers the source stream when it implements CloseSocket and otherwise uses the
            // CloseSocket given to the constructor; with neither, nothing is closed.
            if (m_isCloseSocket) {
                if (m_inputStream != null && m_inputStream instanceof CloseSocket) {
                    ((CloseSocket) m_inputStream).closeSocket();    // clear socket anyway
                } else if (m_closeSocketImpl != null) {
                    m_closeSocketImpl.closeSocket();                // clear socket anyway
                }
            }
        }
        return metaDataMap;
    }

    private void readDataHeader() throws IOException, TLException {
        try {
            // When the header reader reports a warning, the warning body is read next from the
            // same stream and sent to listeners.
            if (ResultDataResponse.readResultDataHeader(m_dis) == Response.WARNING_RESPONSE) {
                createWarning(true);
            }
        } catch (final EOFException ex) {
            throw new StreamClosedException(ex);
        } catch (final TLException ex) {
            // Unlike getMetaData, the eis-BinaryStreaming-00025 code here does not mark the stream
            // exhausted; the exception just propagates.
            if (!ex.getCode().equalsIgnoreCase(EIS_BINARYSTREAMING_00025)) {
                m_isCloseSocket = true;
            }
            throw ex;
        } finally {
            if (m_isCloseSocket) {
                if (m_inputStream != null && m_inputStream instanceof CloseSocket) {
                    ((CloseSocket) m_inputStream).closeSocket();    // clear socket anyway
                } else if (m_closeSocketImpl != null) {
                    m_closeSocketImpl.closeSocket();                // clear socket anyway
                }
            }
        }
    }

    private void readDataFooter() throws IOException, TLException {
        try {
            ResultDataResponse.readResultDataFooter(m_dis);
            m_streamExhausted = true; // if we don't have a footer an Exception will be thrown
        } catch (final EOFException ex) {
            throw new StreamClosedException(ex);
        } catch (final TLException ex) {
            ex.printStackTrace();
            if (!ex.getCode().equalsIgnoreCase(EIS_BINARYSTREAMING_00025)) {
                m_isCloseSocket = true;
            }
            throw ex;
        } finally {
            // Reaching the footer closes this stream, which with the first constructor also closes
            // the source; clearStream then returns at once because the stream is already
            // exhausted.
            if (m_streamExhausted) {
                close();
            }
            if (m_isCloseSocket) {
                if (m_inputStream != null && m_inputStream instanceof CloseSocket) {
                    ((CloseSocket) m_inputStream).closeSocket();
                } else if (m_closeSocketImpl != null) {
                    m_closeSocketImpl.closeSocket();
                }
            }
        }
    }

    /**
     * Both callers pass true; the warning data goes on the shared INFORMATION_EVENT before
     * listeners are notified.
     */
    private void createWarning(final boolean isDataResponse) throws IOException,
            TLException {
        final WarningResponseData warningResponseData = WarningResponse
                .readWarningResponse(m_dis, isDataResponse);

        final MessageEvent messageEvent = MessageEvent.INFORMATION_EVENT;
        messageEvent.setErrorData(warningResponseData);
        m_eventNotifier.notifyEventListeners(messageEvent);
    }

    /**
     * Marks the stream exhausted before closing, so close skips draining and any unread segments
     * are not read; exceptions from close are ignored.
     */
    public void setExahusted() {
        m_streamExhausted = true;
        try {
            close();
        } catch (final Exception exp) {
            // Ignore
        }
    }
}
