package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.NoStreamException;
import com.drabenix.error.system.StreamClosedException;
import com.drabenix.error.system.StreamTimeoutException;
import com.drabenix.server.workunit.documents.io.CloseSocket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write side of a message's stream. Bound mode writes straight to m_outputStream; otherwise bytes
 * go into the transformer that the input side of a local message reads from. The message is sent
 * at most once by setting its operation to 1.
 */
public final class ManagedOutputStream extends OutputStream implements Timeoutable, CloseSocket{
    private Message                     m_message;

    private boolean                     m_isClosed = false;
    private boolean                     m_hasWriteStarted;

    private long                        m_lastActivityTime;
    private long                        m_bytesWritten;
    private long                        m_lastWriteTime;
    private long                        m_writeStart;


    private OutputStream                m_outputStream;
    private final WriteableInputStream  m_transformer;
    private boolean                     m_messageSent;
    private boolean                     m_isLocal;
    private final TimeoutManager        m_timeoutManager;
    private final boolean               m_isBoundMode;
    private Connection                  m_socketConnection;
    private boolean                     m_isSocketClosed;

    private static long                 WRITE_TIMEOUT_LENGTH =
                                            ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH;

    /**
     * The transformer exists only when not bound. Every use is guarded by !m_isBoundMode or a null
     * check.
     */
    public ManagedOutputStream(final boolean isBoundMode, final TimeoutManager m, Connection socketConnection) {
        m_socketConnection = socketConnection;
        m_isBoundMode = isBoundMode;
        if(!m_isBoundMode)
            m_transformer = new WriteableInputStream();
        else
            m_transformer = null;

        //Track the time output to this stream
        m_lastActivityTime = System.currentTimeMillis();
        m_timeoutManager = m;
    }

    /**
     * checkStream runs first. Closing twice, or closing after the idle limit, throws instead of
     * returning.
     */
    public void close() throws IOException {
        checkStream();
        if(!m_isBoundMode)
            m_transformer.closeWrite();
        // Track the time output to this stream
        m_lastActivityTime = System.currentTimeMillis();
        // Sends small payloads here: at most MAX_CONCRETE_DATA_LENGTH bytes, not sent yet, not
        // local and not expired. Larger ones were already sent during write.
        if((m_bytesWritten <= Message.MAX_CONCRETE_DATA_LENGTH) &&
            !m_messageSent &&
            !m_isLocal &&
            !hasExpired()){
            try{
                sendMessage();
            }
            catch(Exception e){
                throw new TLIOException(new NoStreamException());
            }
        }

        //Stop monitoring this stream
        m_timeoutManager.stopMonitoringItem(this);
        // Wakes one thread waiting on the output stream's monitor.
        if(m_outputStream != null){
            synchronized(m_outputStream){
                m_outputStream.notify();
            }
        }
        m_isClosed = true;
    }

    public void flush() throws IOException {
        if(m_outputStream != null)
            m_outputStream.flush();
    }

    public void write(int b) throws IOException {
        checkStream();
        byte[] buf = {(byte)b};
        if(m_isBoundMode)
            m_outputStream.write(buf);
        else
            m_transformer.write(buf);
        // Track the time output to this stream
        m_lastActivityTime = System.currentTimeMillis();
        m_lastWriteTime = m_lastActivityTime;
        ++m_bytesWritten;
        if(doSendMessage()){
            try{
                sendMessage();
            }
            catch(Exception e){
                throw new TLIOException(new NoStreamException());
            }
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        checkStream();
        if(m_isBoundMode)
            m_outputStream.write(b, off, len);
        else
            m_transformer.write(b, off, len);
        // Track the time output to this stream
        m_lastActivityTime = System.currentTimeMillis();
        m_lastWriteTime = m_lastActivityTime;
        // Counts the requested len; no bounds check happens here.
        m_bytesWritten += len;
        if(doSendMessage()){
            try{
                sendMessage();
            }
            catch(Exception e){
                throw new TLIOException(new NoStreamException());
            }
        }
    }

    /**
     * Called by the message monitor when this stream times out.  On timeout,
     * this stream will stop monitoring, time out the transformer, if any,
     * and notify the timeout manager.
     */
    public final void timeout(int timeCause) {
        //Track the time output to this stream
        m_lastActivityTime = System.currentTimeMillis();
        //Stop monitoring this stream
        m_timeoutManager.stopMonitoringItem(this);

        if(m_transformer != null){
            m_transformer.timeout();
        }

        if(null != m_outputStream){
            m_timeoutManager.timeoutStream(m_message, timeCause);
        }
    }

    /**
     * The first call decides locality, so setPendingMessage must come before the first write or
     * close. A local target gets the transformer bound as its input, and sending is skipped.
     */
    private void checkStream() throws IOException{
        if(!m_hasWriteStarted){
            m_hasWriteStarted = true;
            m_writeStart = System.currentTimeMillis();
            if(ConnectionManagerUtil.LOCAL_PEER_ADDRESS.equals(m_message.getTargetPeerAddress())){
                bindLocal();m_isLocal = true;
            }
            else
                m_isLocal = false;
        }

        if(m_isClosed)
            throw new TLIOException(new StreamClosedException());

        // This runs before the activity time is refreshed, so a write after a long idle throws.
        if(hasExpired())
            throw new TLIOException(new StreamTimeoutException());
        if(m_isSocketClosed)
            throw new TLIOException(new StreamClosedException());
    }

    /**
     * Used to total data written to this stream to service the request of a particular message
     *
     * @return - Number of bytes written with this stream
     */
    public long getBytesWritten() {
        return m_bytesWritten;
    }

    /**
     * Used to determine the rate at which data is being sent through this stream.  The
     * rate is averaged upon the number of bytes written between the last write operation and
     * the first write.
     *
     * @return - The averaged rate at which the stream is writing data
     */
    public long getWriteRate() {
        // Gives milliseconds per byte, using integer division. 3000 ms over 1000 bytes gives 3.
        return (m_bytesWritten == 0) ? 0 : (m_lastWriteTime - m_writeStart) / m_bytesWritten;
    }

     /**
     * Retrieves the time at which this stream will time out
     *
     * @return - the timeout time
     */
    public long getTimeoutTime() {
        if (WRITE_TIMEOUT_LENGTH == Long.MAX_VALUE || WRITE_TIMEOUT_LENGTH == -1)
            return Long.MAX_VALUE;
        if (m_lastActivityTime == 0)
            m_lastActivityTime = System.currentTimeMillis();
        return m_lastActivityTime + WRITE_TIMEOUT_LENGTH;
    }

    /**
     * Detects if a ManagedOutputStream has exceeded its idle threshold
     *
     * @return - True if the stream has exceeded the timeout threshold and false if it has not
     */
    public boolean hasExpired() {
        if (WRITE_TIMEOUT_LENGTH == -1) {
            return false;
        } else {
            return System.currentTimeMillis() - m_lastActivityTime > WRITE_TIMEOUT_LENGTH;
        }
    }

    // Sets the return data output stream
    void setOutputStream(OutputStream os){
        // Ignored once the stream has expired.
        if(hasExpired())
            return;
        m_outputStream = os;
        synchronized(this){
            try{
                notify();
            }
            catch(IllegalMonitorStateException e){
            }
        }
    }

    public void setPendingMessage(Message m) {
        m_message = m;
        // In mode 2, output goes to the message's bound response stream.
        if (m_message.getMode() == Message.MODE_BOUND) {
            m_outputStream = m.getBoundResponseStream();
        }
    }

    public void closeSocket(){
        if (m_socketConnection != null){
            m_socketConnection.close();
            m_isSocketClosed = true;
            if(m_outputStream != null){
                synchronized(m_outputStream){
                    m_outputStream.notify();
                }
            }
        }
    }

    /**
     * Sets the maximum length of time this write stream may remain idle
     *
     * @param length - The length of time before the stream times out.  If length is set to 0 or less,
     *                 the stream will never time out.
     */
    public static void setTimeoutLength(long length) {
        WRITE_TIMEOUT_LENGTH = (length <= 0) ? -1 : length;
    }

    private void sendMessage(){
        // The flag is set under the message's lock, which keeps the send to one.
        synchronized(m_message){
            m_message.setOperation(Message.OPERATION_RESPONSE);
            m_messageSent = true;
        }
    }

    private final void bindLocal(){
        ((ManagedInputStream)m_message.getResponseInputStream()).setInputStream(m_transformer, false, null);
    }

    private final boolean doSendMessage(){
        // Mode 2 sends on the first write whatever the size or locality. Otherwise sending happens
        // only past the threshold and only when not local. With a threshold of N, N bytes wait for
        // close and N+1 send at once.
        boolean shouldSend = ((m_message.getMode() == Message.MODE_BOUND) &&
                !m_messageSent);
        if(shouldSend)
            return shouldSend;
        return ((m_bytesWritten > Message.MAX_CONCRETE_DATA_LENGTH) &&
                !m_messageSent &&
                !m_isLocal);
    }
}
