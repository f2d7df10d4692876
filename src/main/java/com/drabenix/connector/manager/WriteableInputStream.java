package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.PrematureClosedException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.error.system.StreamInterruptException;
import com.drabenix.util.HeadRemoveArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * This class implements a stream that can be written to as well as read from
 * (by using an internal buffer queue) that is useful for being a delegate for
 * reading requests back
 */
public final class WriteableInputStream extends InputStream
{
    // no pool defined
    public static final int NO_GOVERNOR = 0;

    // Governor defines maximum amount of bytes to keep in memory in a queue - 64K
    public static final int DEFAULT_GOVERNOR = 65536;

    // buffer size
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    /** Stream buffer */
    private final ByteArrayOutputStream m_writeBuffer;

    /** a buffer queue, also used as the lock for queue access */
    private final List<byte[]> m_writeBufferQueue;

    /** total queued */
    private long m_totalBytesQueued;

    /** max of the internal buffer size */
    private int m_maximumWriteBufferSize;

    /** status */
    private boolean m_writeStreamClosed;

    /**
     * Set by close() and timeout(). Once true, both writes and reads throw. A reader woken in
     * dequeue while data is still outstanding gets PrematureClosedException instead of end of
     * stream.
     */
    private boolean m_readStreamClosed;

    /** a read buffer */
    private byte[] m_readBuffer;

    /**
     * Index of the next unread byte in m_readBuffer. dequeue resets it to 0 whenever it hands out
     * a chunk.
     */
    private int m_readBufferCursor;

    /** thread reading */
    private Thread m_readerThread;

    /** timed out */
    private boolean m_timedOut;

    /** internal diagnostics */
    private int m_totalBytesWritten;

    /**
     * Cumulative bytes handed out by dequeue. Unlike m_totalBytesQueued, it never decreases.
     */
    private int m_totalBytesRead;

    /**
     * Peak of m_totalBytesQueued, stored as an int even though the count is a long.
     */
    private int m_maximumInMemory;

    /** queued governor */
    private int m_queueGovernor;

    /**
     * True once a writer has waited on m_governLock. dequeue only notifies while this is set.
     */
    private boolean m_queueGoverned;

    private int m_queueGovernorHits;

    /**
     * Diagnostic only; it is reported by toString.
     */
    private boolean m_wasWriteCalled;

    /**
     * queue gov lock
     */
    private final Object m_governLock;

    /**
     * Optional. When it is null, timeout() skips logging the statistics.
     */
    private ConnectionLogManager m_logManager;

    public WriteableInputStream() {
        this(DEFAULT_GOVERNOR, DEFAULT_BUFFER_SIZE); // 64K bytes, 1024 bytes
    }

    /**
     * Constructor creates a new WriteableInputStream.
     * 
     * @param a_queuedBytesGovernor the number of queued bytes allowed
     * @param a_bufferSize the internal buffer size
     */
    public WriteableInputStream(final int a_queuedBytesGovernor, final int a_bufferSize) {
        // Zero disables the governor. Otherwise a full buffer must fit below it, as with the
        // defaults 1024 < 65536. Equal values also throw.
        if (a_queuedBytesGovernor != NO_GOVERNOR && a_bufferSize >= a_queuedBytesGovernor) {
            throw new IllegalArgumentException("Write buffer size must be less than the govenor.");
        }

        m_maximumWriteBufferSize = a_bufferSize;
        m_writeBuffer = new ByteArrayOutputStream(m_maximumWriteBufferSize);
        m_writeBufferQueue = new HeadRemoveArrayList();
        m_writeStreamClosed = false;
        m_totalBytesQueued = 0;
        m_queueGovernor = a_queuedBytesGovernor;

        m_readBuffer = null;
        m_readBufferCursor = 0;
        m_readStreamClosed = false;
        m_timedOut = false;
        m_totalBytesWritten = 0;
        m_totalBytesRead = 0;
        m_maximumInMemory = 0;
        m_queueGovernorHits = 0;

        m_governLock = new Object();
        m_queueGoverned = false;
    }

    public void setLogManager(final ConnectionLogManager a_logManager) {
        m_logManager = a_logManager;
    }

    /**
     * Returns the maximum size of the internal buffer
     * 
     * @return the maximum size of the internal buffer
     */
    public final int getSize() {
        return m_maximumWriteBufferSize;
    }

    public final void printStatistics(final PrintStream a_stream) {
        a_stream.println("queue size           = " + m_writeBufferQueue.size());
        a_stream.println("in memory            = " + m_writeBuffer.size());
        a_stream.println("max in memory        = " + m_maximumInMemory);
        a_stream.println("write closed         = " + m_writeStreamClosed);
        a_stream.println("read closed          = " + m_readStreamClosed);
        a_stream.println("total bytes queued   = " + m_totalBytesWritten);
        a_stream.println("total bytes dequeued = " + m_totalBytesRead);
        a_stream.println("governor              = " + m_queueGovernor);
        a_stream.println("governor hits         = " + m_queueGovernorHits);
    }

    /**
     * Called from another thread to abandon the stream. It interrupts a reader blocked in dequeue,
     * closes both sides and discards unread data.
     */
    public final void timeout() {
        if (m_readerThread != null) {
            m_readerThread.interrupt();
        }

        if ((m_logManager != null) && m_logManager.isLoggingEnabled(LogEvent.DEBUG)) {
            final LogEvent event = LogEvent.DEBUG.newFor(m_logManager.getConnectionLogListener());
            event.set("message", "WriteableInputStream statistics at timeout:" + toString());
            m_logManager.logConnectionEvent(event);
        }

        // Both flags are set and the write buffer emptied before closeWrite. closeWrite therefore
        // queues nothing and only wakes waiters, and close() then clears the queue.
        m_writeStreamClosed = true;

        m_readStreamClosed = true;

        resetWriteBuffer();
        closeWrite();
        close();
        // Set last, so isTimedOut only turns true after the stream is fully shut.
        m_timedOut = true;
    }

    /**
     * <code>isTimedOut</code> is for determining whether the stream has been timed
     * out based on other thread(s) calling the timeout() method
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isTimedOut() {
        return m_timedOut;
    }

    public final void write(final int a_byte) throws IOException {
        m_wasWriteCalled = true;
        if (m_writeStreamClosed) {
            throw new TLIOException(new StreamClosedException());
        } else if (m_readStreamClosed) {
            throw new TLIOException(new StreamClosedException());
        }

        // A full buffer is queued before the new byte is added. queue may block here once the
        // governor limit is reached.
        if (m_writeBuffer.size() + 1 > m_maximumWriteBufferSize) {
            queue(m_writeBuffer.toByteArray());
        }
        m_writeBuffer.write(a_byte);
    }

    public final void write(final byte[] a_bytes) throws IOException {
        write(a_bytes, 0, a_bytes.length);
    }

    public final void write(final byte[] a_bytes, final int a_offset, final int a_length) throws IOException {
        m_wasWriteCalled = true;
        if (m_writeStreamClosed) {
            throw new TLIOException(new StreamClosedException());
        } else if (m_readStreamClosed) {
            throw new TLIOException(new StreamClosedException());
        }

        // This is the end index, not a length.
        final int l_end = a_offset + a_length;
        int l_offset = a_offset;

        // Example: the buffer is 1024 bytes, already holds 1000, and 3000 bytes are written. 24
        // bytes fill the buffer, which is queued. Of the remaining 2976, two 1024-byte chunks are
        // queued directly. The last 928 go into the write buffer one byte per loop pass.
        int l_bytesToCopy = Math.min(m_maximumWriteBufferSize - m_writeBuffer.size(), a_length);

        // fill up the write buffer if combining with the new data exceeds the size,
        // queue the buffer and reset the cursor to the beginning buffer and then
        // copy the new data

        for (int i = l_offset; i < l_offset + l_bytesToCopy; i++) {
            m_writeBuffer.write(a_bytes[i]);
        }

        if (m_writeBuffer.size() >= m_maximumWriteBufferSize) {
            queue(m_writeBuffer.toByteArray());
        }

        l_offset += l_bytesToCopy;

        /* still more data to dequeue? */
        while (l_offset < l_end) {
            /* the write buffer has to take the rest of the data */
            l_bytesToCopy = Math.min(m_maximumWriteBufferSize, l_end - l_offset);

            // A tail shorter than one buffer is copied a byte at a time. Each pass recomputes
            // l_bytesToCopy, which only shrinks, so no full-size chunk follows it.
            if (l_bytesToCopy < m_maximumWriteBufferSize) {
                m_writeBuffer.write(a_bytes[l_offset++]);
            }
            else {
                /* new buffer is just a copy buffer direct into the write buffer */
                final byte[] l_buffer = new byte[l_bytesToCopy];
                System.arraycopy(a_bytes, l_offset, l_buffer, 0, l_bytesToCopy);
                queue(l_buffer);
                l_offset += l_bytesToCopy;
            }
        }
    }

    /**
     * Dropping the governor before the final queue keeps this call from blocking. Queuing an empty
     * buffer still wakes a reader waiting for end of stream.
     */
    public void closeWrite() {
        synchronized (m_writeBufferQueue) {
            m_writeStreamClosed = true;
            m_queueGovernor = NO_GOVERNOR;
            // might be leaving here if there was an error - so queue up the current data
            queue(m_writeBuffer.toByteArray());
        }
    }

    @Override
    public int read() throws IOException {
        checkReadStream();

        // Remembered so timeout() can interrupt this thread while it waits in dequeue.
        if (m_readerThread == null) {
            m_readerThread = Thread.currentThread();
        }

        try {
            m_readBuffer = dequeue();
        }
        catch (final Exception e) {
            throw new TLIOException(e);
        }

        // Masking turns the signed byte into 0..255, which leaves -1 to mean end of stream.
        return (m_readBuffer == null) ? -1
            : m_readBuffer[m_readBufferCursor++] & 0xFF;
    }

    @Override
    public int read(final byte[] a_bytes) throws IOException {
        return read(a_bytes, 0, a_bytes.length);
    }

    @Override
    public int read(final byte[] a_bytes, final int a_offset, final int a_length) throws IOException {
        checkReadStream();

        if (m_readerThread == null) {
            m_readerThread = Thread.currentThread();
        }

        // At most the rest of the current chunk is returned, so fewer than a_length bytes may come
        // back even when more are queued. -1 is returned only after the writer has closed and
        // everything has been read.
        int l_bytesRead = -1;
        try {
            m_readBuffer = dequeue();
        }
        catch (final Exception e) {
            throw new TLIOException(e);
        }

        if (m_readBuffer != null) {
            l_bytesRead = Math.min(m_readBuffer.length - m_readBufferCursor, a_length);
            System.arraycopy(m_readBuffer, m_readBufferCursor, a_bytes, a_offset, l_bytesRead);
            m_readBufferCursor += l_bytesRead;
        }
        return l_bytesRead;
    }

    @Override
    public void close() {
        // After this, reads throw StreamClosedException and queued chunks that were never read are
        // dropped.
        synchronized (m_writeBufferQueue) {
            m_readStreamClosed = true;

            // want to permit any blocked writers proceed
            m_writeBufferQueue.notify();
            m_readerThread = null;
            m_writeBufferQueue.clear();
        }

        // Setting the governor to zero lets a writer waiting in queue() leave its loop.
        synchronized (m_governLock) {
            m_queueGovernor = NO_GOVERNOR;
            m_governLock.notify();
        }
    }

    /**
     * puts the bytes in the queue. waits, if necessary, for another thread to
     * dequeue data.
     */
    private void queue(final byte[] a_element) {
        synchronized (m_writeBufferQueue) {
            // Empty arrays are not stored but still notify. This is how closeWrite signals end of
            // stream to a waiting reader.
            if (a_element.length > 0) {
                m_writeBufferQueue.add(a_element);
                m_totalBytesQueued += a_element.length;
                m_totalBytesWritten += a_element.length;
                m_maximumInMemory = (int) Math.max(m_maximumInMemory, m_totalBytesQueued);
                // The write buffer is cleared even when a_element is a separate copy. Callers
                // passing m_writeBuffer.toByteArray() rely on it being emptied here.
                resetWriteBuffer();
            }
            m_writeBufferQueue.notify();
        }

        /* now let's see if we should govern */
        synchronized (m_governLock) {
            // The writer is held while at least m_queueGovernor bytes sit unread, e.g. 64 chunks
            // of 1024 under the default 65536. Exceptions are swallowed and the wait repeats;
            // release comes from dequeue or close.
            while (m_queueGovernor != NO_GOVERNOR && m_totalBytesQueued >= m_queueGovernor) {
                try {
                /* wait for room to free up */
                    m_queueGovernorHits++;
                    m_queueGoverned = true;
                    m_governLock.wait();
                }
                catch (final Exception exx) {
                /* whatever, just try again */
                }
            }
        }
    }

    /**
     * gets the byte array at the head of the queue, or blocks if the queue is empty
     */
    private byte[] dequeue() throws Exception {
        byte[] l_result = null;

        synchronized (m_writeBufferQueue) {
            // A partly consumed chunk is returned again without blocking, so reading continues
            // from the cursor.
            if (!isReadBufferConsumed()) {
                // read buffer not consumed yet
                return m_readBuffer;
            }

            // End of stream means the writer is closed, the queue is empty and the current chunk
            // is used up.
            if (isCompleted()) {
                return null;
            }

            while (m_writeBufferQueue.isEmpty() && (!m_writeStreamClosed) && (!m_readStreamClosed)) {
                try {
                    m_writeBufferQueue.wait();
                } catch (final InterruptedException e) {
                    throw new TLIOException(new StreamInterruptException());
                }
            }

            // Woken by close() before the writer finished, so the data is incomplete; this is an
            // error, not end of stream.
            if (!isCompleted() && m_readStreamClosed) {
                throw new TLIOException(new PrematureClosedException());
            }

            if (!m_writeBufferQueue.isEmpty()) {
                l_result = m_writeBufferQueue.remove(0);
            }
            // Reset even when no chunk was taken, so the cursor always refers to the array being
            // returned.
            m_readBufferCursor = 0;

            if (l_result != null) {
                m_totalBytesQueued -= l_result.length;
                m_totalBytesRead += l_result.length;
            }
        }

        /* now free up any governed threads */
        synchronized (m_governLock) {
            // Writers are only notified once the queued total falls below the limit.
            if (m_queueGoverned && (m_totalBytesQueued < m_queueGovernor)) {
                m_queueGoverned = false;
                m_governLock.notify();
            }
        }
        return l_result;
    }

    /**
     * @return a <code>boolean</code> value
     *         <code>m_writeBufferQueue.isEmpty() && m_writeStreamClosed &&
     *    isReadBufferConsumed()</code>
     */
    private boolean isCompleted() {
        return m_writeBufferQueue.isEmpty() && m_writeStreamClosed && isReadBufferConsumed();
    }

    private void resetWriteBuffer() {
        m_writeBuffer.reset();
    }

    private boolean isReadBufferConsumed() {
        return (m_readBuffer == null) || (m_readBufferCursor >= m_readBuffer.length);
    }

    private void checkReadStream() throws IOException {
        if (m_readStreamClosed) {
            throw new TLIOException(new StreamClosedException());
        }
    }

    @Override
    public String toString() {
        final UnsyncStringBuffer lBuffer = new UnsyncStringBuffer();
        lBuffer.append("queue size=");
        lBuffer.append(m_writeBufferQueue.size());
        lBuffer.append(" in memory=");
        lBuffer.append(m_writeBuffer.size());
        lBuffer.append(" max in memory=");
        lBuffer.append(m_maximumInMemory);
        lBuffer.append(" write closed=");
        lBuffer.append(m_writeStreamClosed);
        lBuffer.append(" read closed=");
        lBuffer.append(m_readStreamClosed);
        lBuffer.append(" total bytes queued=");
        lBuffer.append(m_totalBytesWritten);
        lBuffer.append(" total bytes dequeued=");
        lBuffer.append(m_totalBytesRead);
        lBuffer.append(" governor=");
        lBuffer.append(m_queueGovernor);
        lBuffer.append(" governor hits=");
        lBuffer.append(m_queueGovernorHits);
        lBuffer.append(" wasWriteCalled=");
        lBuffer.append(m_wasWriteCalled);
        return lBuffer.toString();
    }
}
