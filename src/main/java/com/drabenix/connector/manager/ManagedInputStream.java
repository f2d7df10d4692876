package com.drabenix.connector.manager;

import com.drabenix.connector.manager.client.ConnectionManagerImpl;
import com.drabenix.error.TLIOException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.NoResponseException;
import com.drabenix.server.workunit.documents.io.CloseSocket;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read side of a message's virtual stream. The first read sends the message and takes the returned
 * physical stream, unless setInputStream supplied one first. Every operation refreshes the
 * activity time the timeout manager watches. Once end of stream is seen, reads return -1 without
 * touching the physical stream.
 */
public final class ManagedInputStream extends InputStream
    implements Timeoutable, CloseSocket{

    // Operation of the message that owns the stream
    private short               m_operationType;

    // Number of bytes successfully read on the stream
    private int                 m_bytesRead;

    // Time at which successful data transmission on the stream ceased
    private long                m_lastReadTime;

    // Time at which reading on this stream started
    private long                m_readStart;

    private boolean             m_hasReadStarted;
    private long                m_lastActivityTime;

    // Message that owns the stream
    private Message             m_message;

    // Does the InputStream pipe data to an object?
    private boolean             m_hasObjectStream;
    private boolean             m_isClosed = false;
    private boolean             m_closePending = false;
    private boolean             m_isTerminated;
    private boolean             m_hasTimedOut;
    private InputStream         m_inputStream;
    private Exception           m_sendMessageFailure;
    private int                 m_timeoutCause = -1;

    // Controls the duration this stream will wait for data before timing out
    protected static long       READ_TIMEOUT_LENGTH =
                                        ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH;

    private final TimeoutManager    m_timeoutManager;
    private final StreamDataManager m_streamDataManager;
    private ConnectionLogManager m_connectionLogManager;
    private static final String CLOSED_MESSAGE = "Stream has been closed";
    private Connection m_socketCon;
    private boolean m_isSocketClosed;

    /**
     * The one manager argument serves as timeout manager, log manager and stream data manager.
     * sendMessage casts it to ConnectionManagerImpl, so a stream that must send its own request
     * needs that type.
     */
    public ManagedInputStream(final StreamDataManager m) {
        // Track the time this stream was created
        m_lastActivityTime = System.currentTimeMillis();

        m_timeoutManager = m;
        m_connectionLogManager = m;
        m_streamDataManager = m;
    }

    public int available() throws IOException {
        checkStream();
        int nAvailable = (m_inputStream == null) ? 0 : m_inputStream.available();
        // Track the time this stream received data
        m_lastActivityTime = System.currentTimeMillis();
        return nAvailable;
    }

    public void closeSocket(){
        if (m_socketCon != null){
            m_socketCon.close();
            m_isSocketClosed = true;
        }
    }

    /**
     * m_closePending is set before any work, so a second call returns at once. This includes a
     * re-entrant call on the same thread, since the monitor is re-entrant. m_isTerminated is set
     * even on those early returns.
     */
    public synchronized void close() throws IOException {
        m_isTerminated = true;
        // Call close() only once
        if (m_isClosed || m_closePending)
            return;
        m_closePending = true;
        // Track the time this stream received data
        m_lastActivityTime = System.currentTimeMillis();
        // Remove this stream from the stream manager to respond to idle problems
        m_timeoutManager.stopMonitoringItem(this);

        // Close all level of input stream
        if (m_inputStream != null) {
            // A plain stream is closed outright. An object stream is never closed here; its
            // reference is only dropped below.
            if (!m_hasObjectStream)
                m_inputStream.close();
            else {
                if ((m_message.getMode() == Message.MODE_BOUND) ||
                    (m_operationType == Message.OPERATION_TRAILER)) {
                        // We have an object stream; clear it under
                        // protection of the following lock.
                    if (m_isTerminated)
                        { }
                    else
                    {
                        synchronized(m_inputStream) {
                            clearInputStream();
                        }
                    }
                }
            }
            // With the reference gone, timeout() takes its no-stream branch and a later read hits
            // the null-stream path.
            m_inputStream = null;
        }

        // Flag the stream as closed
        m_isClosed = true;

        // Logging
        if (m_connectionLogManager != null &&
            m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG))  {
            // Uses m_message, so setPendingMessage must come before close whenever debug logging
            // is on.
            LogEvent log =LogEvent.DEBUG.newFor(m_connectionLogManager.getConnectionLogListener());
            log.set("message", "Virtual stream closed for message: " +
                "id=" + m_message.getId() + ", bytesTransferred=" + getBytesRead());
            m_connectionLogManager.logConnectionEvent(log);
        }
        // Release the connection's references to its streams
        if (m_socketCon != null) {
            // Both directions on the connection are released, not just the input side.
            m_socketCon.releaseInputStream();
            m_socketCon.releaseOutputStream();
        }
    }

    /**
     * On a closed, timed-out or socket-closed stream, mark is silently ignored instead of
     * throwing.
     */
    public void mark(int readLimit) {
        try{
            checkStream();
        }
        catch(IOException e){
            return;
        }
        m_inputStream.mark(readLimit);
        m_lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Reports false rather than throwing when the stream is closed, timed out or its socket is
     * closed.
     */
    public boolean markSupported() {
        try{
            checkStream();
        }
        catch(IOException e){
            return false;
        }
        boolean markSupport = m_inputStream.markSupported();
        // Track the time this stream received data
        m_lastActivityTime = System.currentTimeMillis();
        return markSupport;
    }

    /**
     * The terminated check runs before checkStream. A stream closed by reaching end of data
     * therefore keeps returning -1 instead of throwing a closed error.
     */
    public int read() throws IOException {
        if(m_isTerminated){
            if (m_connectionLogManager != null &&
                m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG))  {
                LogEvent log =LogEvent.DEBUG.newFor(m_connectionLogManager.getConnectionLogListener());
                log.set("message","Read called on ManagedInputStream after end of stream was detected: " +
                    "id=" + m_message.getId());
                m_connectionLogManager.logConnectionEvent(log);
            }
            return -1;
        }
        int nData;
        if(!m_hasReadStarted)
            sendRequest();
        checkStream();

        try {
            nData = m_inputStream.read();
        } catch (java.lang.NullPointerException e) {
            close();
            if(m_hasReadStarted)
                throw new TLIOException(new LostConnectionException());
            else
                throw new TLIOException(new NoResponseException());
        } finally{
            m_hasReadStarted = true;
        }
        // An object stream is closed as soon as its data ends; a plain stream is only flagged. End
        // of data with zero bytes ever read is thrown as NoResponse, and later calls return -1.
        if(-1 == nData){
            if (m_hasObjectStream) {
                m_isTerminated = true;
                close();
            }
            else
                m_isTerminated = true;
            if(m_bytesRead == 0){
                throw new TLIOException(new NoResponseException());
            }
        }
        else{
            // m_bytesRead is an int and wraps past Integer.MAX_VALUE bytes.
            ++m_bytesRead;
            // Track the time this stream received data
            m_lastActivityTime = System.currentTimeMillis();
            m_lastReadTime = m_lastActivityTime;

        }
        return nData;
    }


    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }


    /**
     * Follows the same rules as read(). A return of 0 adds nothing to the count but still
     * refreshes the activity time.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if(m_isTerminated){
            if (m_connectionLogManager != null &&
                m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG))  {
                LogEvent log =LogEvent.DEBUG.newFor(m_connectionLogManager.getConnectionLogListener());
                log.set("message","Read called on ManagedInputStream after end of stream was detected: " +
                    "id=" + m_message.getId());
                m_connectionLogManager.logConnectionEvent(log);
            }
            return -1;
        }
        int nReadBytes = 0;

        if(!m_hasReadStarted)
            sendRequest();
        checkStream();
        try {
            nReadBytes = m_inputStream.read(b, off, len);
        } catch (java.lang.NullPointerException e) {
            close();
            if(m_hasReadStarted)
                throw new TLIOException(new LostConnectionException());
            else
                throw new TLIOException(new NoResponseException());
        }finally{
            m_hasReadStarted = true;
        }

        if (nReadBytes == -1) {
            if (m_hasObjectStream) {
                m_isTerminated = true;
                close();
            }
            else
                m_isTerminated = true;
            if(m_bytesRead == 0){
                throw new TLIOException(new NoResponseException());
            }
        }
        else {
            m_bytesRead += nReadBytes;
            // Track the time this stream received data
            m_lastActivityTime = System.currentTimeMillis();
            m_lastReadTime = m_lastActivityTime;
        }

        return nReadBytes;
    }

    public void reset() throws IOException {
        checkStream();
        m_inputStream.reset();
        // Track the time this stream received data
        m_lastActivityTime = System.currentTimeMillis();
    }

    /**
     * The failure is stored under the lock and timeout(1) runs outside it. sendRequest rethrows
     * the stored failure even if sendMessage returned a stream.
     */
    public void notifySendMessageFailed(Exception e){
        synchronized(this){
            m_hasReadStarted = true;
            m_sendMessageFailure = e;
        }
        timeout(ConnectionManagerUtil.TIMEOUT_IOEXCEPTION);
    }

    public long skip(long n) throws IOException {
        checkStream();
        long nSkipBytes = m_inputStream.skip(n);
        // Track the time this stream received data
        m_lastActivityTime = System.currentTimeMillis();
        return nSkipBytes;
    }

    /**
     * Called by the message monitor when this stream times out.  On timeout,
     * this stream will close the potentially active <code>InputStream</code>,
     * notify the timeout manager and stop monitoring.
     */
    public final void timeout(int timeCause) {
        m_lastActivityTime = System.currentTimeMillis();

        m_timeoutManager.stopMonitoringItem(this);
        // From here checkStream throws with the cause text for every operation. Reads after end of
        // stream are the exception: they still return -1.
        m_hasTimedOut = true;
        m_timeoutCause = timeCause;
        // With a physical stream, it is closed and the manager is told. Without one, the stream is
        // marked closed and one thread waiting on this monitor is woken.
        if(null != m_inputStream){
            try {
                m_inputStream.close();
            }
            catch(IOException e) {
                // Not concerned
            }
            m_timeoutManager.timeoutStream(m_message, timeCause);
        }
        else // error occurred when sending message, we need to notify read()
            synchronized(this){
                m_isClosed = true;
                notify();
            }
    }

    // Has the underlying socket stream reached the end
    public final boolean isEndOfStream() { return m_isTerminated;}

    // Indicates whether <code>close()</code> has been called
    public final synchronized boolean isClosed() {
        return m_isClosed;
    }

    // Mark an object stream as terminated
    private void clearInputStream() {
        assert m_inputStream != null  : "ManagedInputStream::" +
            "clearInputStream(): m_inputStream is null.";
        if (m_hasObjectStream) {
            try{
                m_isTerminated = true;
            } catch (Exception e) {
            }
        }
    }

    private boolean hasTimeoutOccurred(){
        return m_hasTimedOut;
    }

    // Internally check stream our status and throw an exception if it is closed
    private void checkStream() throws IOException {
        if (isClosed()) {
            throw new IOException(CLOSED_MESSAGE);
        }
        if(hasTimeoutOccurred()){
            throw new IOException(ConnectionManagerUtil.getTimeoutCause(m_timeoutCause));
        }
        if(m_isSocketClosed){
            throw new IOException(CLOSED_MESSAGE);
        }
    }

    /**
     * Used to track the total data read from this stream to service a particular message
     *
     * @return Number of bytes read with this stream
     */
    public long getBytesRead() {
        return m_bytesRead;
    }

    /**
     * Used to determine the rate at which this stream is receiving data from a remote item
     *
     * @return - The averaged rate at which the stream is reading data
     */
    public long getReadRate() {
        // Gives milliseconds per byte, using integer division. 2000 ms over 500 bytes gives 4; 500
        // ms over 2000 bytes gives 0.
        return (m_bytesRead == 0) ? 0 : (m_lastReadTime - m_readStart) / m_bytesRead;
    }

     /**
     * Retrieves the time at which this stream will time out
     *
     * @return - the timeout time
     */
    public long getTimeoutTime() {
        // Long.MAX_VALUE is returned as is, so the addition below cannot overflow. A disabled
        // timeout (-1) never falls due, so it gives Long.MAX_VALUE too.
        if (READ_TIMEOUT_LENGTH == Long.MAX_VALUE || READ_TIMEOUT_LENGTH == -1)
            return Long.MAX_VALUE;
        // A zero timestamp is filled in lazily. Last activity 10000 with a length of 30000 gives
        // 40000.
        if (m_lastActivityTime == 0)
            m_lastActivityTime = System.currentTimeMillis();
        return m_lastActivityTime + READ_TIMEOUT_LENGTH;
    }

    /**
     * Detects if a ManagedInputStream has exceeded its idle threshold
     *
     * @return - True if the stream has exceeded the timeout threshold and false if it has not
     */
    public boolean hasExpired() {
        // An explicit timeout counts as expired even when idle expiry is off.
        if (m_hasTimedOut)
            return true;

        boolean isIdle = false;
        // -1 turns off idle expiry. The comparison is strict, so idling exactly the timeout length
        // is not yet expired.
        if (READ_TIMEOUT_LENGTH != -1) {
            isIdle = System.currentTimeMillis() - m_lastActivityTime > READ_TIMEOUT_LENGTH;
        }

        return isIdle;
    }

    // Set the internal InputStream data source for this ManagedInputStream
    public final synchronized void setInputStream(InputStream is, boolean hasObjectStream, Connection socketCon) {
        if (m_connectionLogManager != null &&
            m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
            LogEvent log = LogEvent.DEBUG.newFor(m_connectionLogManager.getConnectionLogListener());
            log.set("message", "Physical stream set on " + this +
                   " for message: id=" + m_message.getId());
            m_connectionLogManager.logConnectionEvent(log);
        }

        m_socketCon = socketCon;
        m_inputStream = is;
        m_hasObjectStream = hasObjectStream;
        m_hasReadStarted = true;
        if(0 == m_readStart)
            m_readStart = System.currentTimeMillis();
        try {
            notify();
        }
        catch(IllegalMonitorStateException e){
        }
    }

    // Clears the physical stream after a failed write and wakes any waiting reader
    final void notifyWriteFailed(){
        synchronized(this){
            m_inputStream = null;
            m_hasObjectStream = false;
            notify();
        }
    }

    /**
     * The operation is copied now. Later changes to the message's operation, such as
     * ManagedOutputStream setting it to 1, are not seen here.
     */
    public void setPendingMessage(Message m) {
        m_operationType = m.getOperation();
        m_message = m;
        if (m_connectionLogManager != null &&
            m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG))  {
            LogEvent log =LogEvent.DEBUG.newFor(m_connectionLogManager.getConnectionLogListener());
            log.set("message", "Virtual stream created for message: " + "id=" + m_message.getId());
            m_connectionLogManager.logConnectionEvent(log);
        }
    }

    /**
     * Sets the maximum length of time this read stream may remain idle
     *
     * @param length - The length of time before the stream times out.  If length is set to 0 or less,
     *                 the stream will never time out.
     */
    public static void setTimeoutLength(long length) {
        // Any length of 0 or less is stored as -1, which turns off idle expiry. The value is
        // static and applies to every instance.
        READ_TIMEOUT_LENGTH = (length <= 0) ? -1 : length;
    }

    public static long getTimeoutLength(){
        return(READ_TIMEOUT_LENGTH);
    }
    private InputStream sendMessage() throws IOException {
    return ((ConnectionManagerImpl)m_streamDataManager).sendMessage(m_message);
    }

    // Send a request for data
    private synchronized void sendRequest() throws IOException{
        try {
            m_readStart = System.currentTimeMillis();
            m_inputStream = sendMessage();
            if(m_sendMessageFailure != null)
                throw new TLIOException(m_sendMessageFailure);
            if(m_inputStream == null)
                throw new TLIOException(new NoResponseException());
        }
        catch(IOException e){
            if (m_connectionLogManager != null &&
                m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
                LogEvent log =
                    LogEvent.ERROR.newFor(m_connectionLogManager.getConnectionLogListener() );
                log.set("exception", e);
                m_connectionLogManager.logConnectionEvent(log);
            }
            close();
            throw new TLIOException(new LostConnectionException(e));
        }
    }
}
