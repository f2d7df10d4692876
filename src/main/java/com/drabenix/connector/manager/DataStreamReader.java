package com.drabenix.connector.manager;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.LostConnectionException;
import com.drabenix.error.system.NoResponseException;
import com.drabenix.util.nlog.LogEvent;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides an implementation of a virtual InputStream for use from within a
 * ConnectionManager.
 */
public class DataStreamReader
extends InputStream
implements Timeoutable
{
    private Message m_message;
    private int m_bytesRead;
    private boolean m_hasReadStarted;
    private InputStream m_inputStream;
    private boolean m_hasObjectStream;
    private long m_lastActivityTime = System.currentTimeMillis();
    private long m_lastReadTime;
    private long m_readStart;
    private boolean m_isClosed;
    private boolean m_closePending;
    private short m_operationType;    
    private boolean m_isTerminated;

    private boolean m_hasTimedOut;
    private int m_timeoutCause = -1;

    private byte[] m_buffer;
    private final TimeoutManager m_timeoutManager;
    
    private ConnectionLogManager m_connectionLogManager;

    /**
     * This is static, so every reader shares one timeout length. -1 disables expiry.
     */
    protected static long READ_TIMEOUT_LENGTH = ConnectionManagerUtil.DEFAULT_READ_TIMEOUT_LENGTH;
    private static final String CLOSED_MESSAGE = "Stream has been closed";
    private static final int MAX_BUFFER_SIZE = 4096;

    /**
     * Creates a reader that logs through the given log manager and is monitored for
     * timeouts by the given timeout manager.
     *
     * @param connectionLogManager the log manager used for debug events
     * @param timeoutManager the manager that monitors this reader for timeouts
     */
    public DataStreamReader( ConnectionLogManager connectionLogManager, TimeoutManager timeoutManager )
    {
        m_isClosed = false;
        m_closePending = false;
        m_timeoutManager = timeoutManager;
        m_connectionLogManager = connectionLogManager;
    }


    /**
     * Returns the number of bytes available on this stream
     *
     * @return the number of bytes available on this stream
     * 
     * @throws IOException if an I/O error occurs
     */
    public int available()
    throws IOException
    {
        checkStream();
        int available = m_inputStream.available();
        m_lastActivityTime = System.currentTimeMillis();

        return available;
    }


    /**
     * Closes this stream and releases any system resources associated with it.
     *
     * @throws IOException if an I/O error occurs
     */
    public void close()
    throws IOException
    {
        // This is set before the lock, so reads return -1 at once even while another thread is
        // closing.
        m_isTerminated = true;
        
        synchronized( this )
        {
            // A second close returns immediately, and a close already in progress is not repeated.
            if ( m_isClosed  ||  m_closePending )
            {
                return;
            }

            m_closePending = true;
            m_lastActivityTime = System.currentTimeMillis();

            m_timeoutManager.stopMonitoringItem( this );
        }

        if ( null != m_inputStream )
        {
            if ( !m_hasObjectStream )
            {
                m_inputStream.close();
            }
            else if ((( m_message.getMode() == Message.MODE_BOUND )
                      ||
                      ( m_operationType == Message.OPERATION_TRAILER ))
                     &&
                     !m_isTerminated )
            {
                synchronized ( m_inputStream )
                {
                    clearInputStream();
                }
            }
        }

        // Wakes any thread waiting on the physical stream. That thread then finds the reader
        // closed in checkStream.
        if ( null != m_inputStream )
        {
            synchronized ( m_inputStream )
            {
                m_inputStream.notify();
            }
        }    // notify any waiting calls to setInputStream() ...
                               // an exception will be thrown by checkStream()
        synchronized( this )
        {
            m_isClosed = true;
            this.notify();
        }

        // The log text reads m_message, so setPendingMessage must have been called before close
        // when debug logging is on.
        if (( m_connectionLogManager != null ) && 
            ( m_connectionLogManager.isLoggingEnabled( LogEvent.DEBUG )))
        {
            LogEvent logEvent = LogEvent.DEBUG.newFor( m_connectionLogManager.getConnectionLogListener());
            logEvent.set( "message", 
                          "Virtual stream closed for message: id="+m_message.getId()+
                          ", bytesTransferred="+getBytesRead());
            m_connectionLogManager.logConnectionEvent( logEvent );
        }
    }


    /**
     * Marks the current position in this input stream.
     *
     * @param readLimit the maximum limit of bytes that can be read before the mark position
     * becomes invalid
     */
    public void mark( int readLimit )
    {
        try
        {
            checkStream();
        }
        catch ( IOException ioe )
        {
            return;
        }

        m_inputStream.mark( readLimit );
        m_lastActivityTime = System.currentTimeMillis();
    }


    /**
     * Returns true if this input stream supports mark / reset operations, or false
     * otherwise
     *
     * @return true if this input stream supports mark / reset operations, or false
     * otherwise
     */
    public boolean markSupported()
    {
        try
        {
            checkStream();
        }
        catch ( IOException ioe )
        {
            return false;
        }

        boolean markSupported = m_inputStream.markSupported();
        m_lastActivityTime = System.currentTimeMillis();
        return markSupported;
    }


    /**
     * Reads a single byte of data from the stream and returns an int.  This method is
     * blocking.  If the method fails it will throw an IOException
     *
     * @return an int representing the byte read from the stream
     */
    public int read()
    throws IOException
    {
        // After the end of stream this returns -1 instead of throwing.
        if ( m_isTerminated )
        {
            if (( m_connectionLogManager != null ) && 
                ( m_connectionLogManager.isLoggingEnabled( LogEvent.DEBUG )))
            {
                LogEvent logEvent = LogEvent.DEBUG.newFor( m_connectionLogManager.getConnectionLogListener());
                logEvent.set( "message", 
                              "Read called on ManagedInputStream after end of stream was detected: id="
                              +m_message.getId());
                m_connectionLogManager.logConnectionEvent( logEvent );
            }
            
            return -1;
        }
        
        checkStream();

        int bytesRead;
        try
        {
            bytesRead = m_inputStream.read();
        }
        catch ( NullPointerException npe )
        {
            close();
            if ( m_hasReadStarted )
            {
                throw new TLIOException( new LostConnectionException() );
            }
            else
            {
                throw new TLIOException( new NoResponseException() );
            }
        }
        finally
        {
            m_hasReadStarted = true;
        }

        // The end-of-stream value -1 is not counted as a byte.
        if ( bytesRead != -1 )
        {
            m_bytesRead++;
        }
        m_lastActivityTime = System.currentTimeMillis();
        m_lastReadTime = m_lastActivityTime;

        return bytesRead;
    }


    /**
     * Reads some number of bytes from the input stream and stores them into the buffer
     * array buffer.  This method is blocking.  If the method fails it will throw an
     * IOException.
     *
     * @param buffer the buffer to read into
     *
     * @return the number of bytes read
     */
    public int read( byte[] buffer )
    throws IOException
    {
        return read( buffer, 0, buffer.length );
    }


    /**
     * Reads up to length bytes from the input stream and stores them into the 
     * buffer array buffer, starting at the offset.  This method is blocking.  If the
     * method fails it will throw an IOException.
     *
     * @param buffer the buffer to read into
     * @param offset the start point in the buffer to read into
     * @param length the number of bytes to attempt to read
     *
     * @return the number of bytes read
     */
    public int read( byte [] buffer, int offset, int length )
    throws IOException
    {
        if ( m_isTerminated )
        {
            if (( m_connectionLogManager != null ) && 
                ( m_connectionLogManager.isLoggingEnabled( LogEvent.DEBUG )))
            {
                LogEvent logEvent = LogEvent.DEBUG.newFor( m_connectionLogManager.getConnectionLogListener());
                logEvent.set( "message", 
                              "Read called on ManagedInputStream after end of stream was detected: id="
                              +m_message.getId());
                m_connectionLogManager.logConnectionEvent( logEvent );
            }
            
            return -1;
        }
        
        checkStream();

        int bytesRead;
        try
        {
            bytesRead = m_inputStream.read( buffer, offset, length );
        }
        catch ( NullPointerException npe )
        {
            close();
            if ( m_hasReadStarted )
            {
                throw new TLIOException( new LostConnectionException() );
            }
            else
            {
                throw new TLIOException( new NoResponseException() );
            }
        }
        finally
        {
            m_hasReadStarted = true;
        }

        // Only positive counts are added. A read of length 0 returns 0, and the end of stream
        // returns -1.
        if ( bytesRead > 0 )
        {
            m_bytesRead += bytesRead;
        }
        m_lastActivityTime = System.currentTimeMillis();
        m_lastReadTime = m_lastActivityTime;

        return bytesRead;
    }


    public void reset()
    throws IOException
    {
        checkStream();
        
        m_inputStream.reset();
        m_lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Marks the read as started before timing out with cause 1.
     */
    public void notifySendMessageFailed( Exception e )
    {
        synchronized( this ) {
            m_hasReadStarted = true;
        }
        timeout( ConnectionManagerUtil.TIMEOUT_IOEXCEPTION );
    }


    /**
     * Skips an arbitrary number of bytes returning the number of bytes skipped.  This
     * operation can also return after skipping zero bytes.  This method can throw an
     * IOException
     *
     * @param numBytes the number of bytes to skip
     * @return the number of bytes skipped
     */
    public long skip( long numBytes )
    throws IOException
    {
        checkStream();

        long bytesSkipped = m_inputStream.skip( numBytes );
        m_lastActivityTime = System.currentTimeMillis();

        return bytesSkipped;
    }


    /**
     * With a physical stream, the timeout manager handles the message. Without one, the reader is
     * marked closed and any thread waiting on it is woken.
     */
    public final void timeout( int timeoutCause )
    {
        m_lastActivityTime = System.currentTimeMillis();
        m_timeoutManager.stopMonitoringItem( this );

        m_hasTimedOut = true;
        m_timeoutCause = timeoutCause;

        if ( null != m_inputStream )
        {
            m_timeoutManager.timeoutStream( m_message, timeoutCause );
        }
        else
        {
            synchronized( this )
            {
                m_isClosed = true;
                notify();
            }
        }
    }




    public final boolean isEndOfStream()
    {
        return m_isTerminated;
    }


    public final synchronized boolean isClosed()
    {
        return m_isClosed;
    }


    /**
     * The 4096-byte buffer is allocated once and reused. An IOException ends the drain silently.
     */
    private void clearInputStream()
    {
        assert ( m_inputStream != null ):"ManagedInputStream::clearInputStream(): m_inputStream is null.";
        
        if ( null == m_buffer )
        {
            m_buffer = new byte[ MAX_BUFFER_SIZE ];
        }

        try
        {
            // Drain whatever is left on the physical stream
            while ( m_inputStream.read( m_buffer, 0, MAX_BUFFER_SIZE ) != -1 )
            {
            }

            if (m_hasObjectStream)
            {
               try
               {
                  m_isTerminated = true;
               }
               catch (Exception genException ) {}
            }
        }
        catch ( IOException ioe )
        {
        }
    }


    private boolean hasTimeoutOccurred()
    {
        return m_hasTimedOut;
    }


    private void checkStream()
    throws IOException
    {
        // Closed is checked before timed out, so a reader that is both reports the closed message.
        if ( isClosed() )
        {
            throw new IOException( CLOSED_MESSAGE );
        }
        else if ( hasTimeoutOccurred() )
        {
            throw new IOException( ConnectionManagerUtil.getTimeoutCause( m_timeoutCause ));
        }
    }


    public long getBytesRead()
    {
        return m_bytesRead;
    }


    /**
     * Returns milliseconds per byte using integer division. For example, 2000 ms for 1000 bytes
     * gives 2. It returns 0 before any byte is read, which avoids dividing by zero.
     */
    public long getReadRate()
    {
        return (( m_bytesRead == 0 ) ? 0 : ( m_lastReadTime - m_readStart )/m_bytesRead );
    }


    public long getTimeoutTime()
    {
        // A last-activity time of 0 is replaced with now on first use. For example, last activity
        // at 10000 with a length of 30000 gives 40000. A disabled timeout (-1) never falls due.
        return ((READ_TIMEOUT_LENGTH == Long.MAX_VALUE || READ_TIMEOUT_LENGTH == -1 )
                ? Long.MAX_VALUE
                : (( m_lastActivityTime == 0 )
                   ? ( m_lastActivityTime = System.currentTimeMillis() ) + READ_TIMEOUT_LENGTH 
                   : m_lastActivityTime + READ_TIMEOUT_LENGTH ));
    }

    
    public boolean hasExpired()
    {    
        // Expiry needs strictly more than the length to have passed. With a length of 30000, 30000
        // ms idle is not expired and 30001 ms is.
        return (( READ_TIMEOUT_LENGTH == -1 ) || ( System.currentTimeMillis() - m_lastActivityTime <= READ_TIMEOUT_LENGTH )) ? false : true;
    }

    public final void setInputStream( InputStream inputStream, boolean hasObjectStream )
    {
        synchronized ( this )
        {
            // Logs the message id, so setPendingMessage must come first when debug logging is on.
            if (( m_connectionLogManager != null ) && 
                ( m_connectionLogManager.isLoggingEnabled( LogEvent.DEBUG )))
            {
                LogEvent logEvent = LogEvent.DEBUG.newFor( m_connectionLogManager.getConnectionLogListener());
                logEvent.set( "message", "Physical stream set on "+this+" for message: id="+m_message.getId());
                m_connectionLogManager.logConnectionEvent( logEvent );
            }
            
            m_inputStream = inputStream;
            m_hasObjectStream = hasObjectStream;
            m_hasReadStarted = true;
            
            // Only the first stream sets the start time, so getReadRate measures from the first
            // physical stream.
            if ( m_readStart == 0 )
            {
                m_readStart = System.currentTimeMillis();
            }

            try {
                notify();
            }
            catch ( IllegalMonitorStateException e ){}
        }
    }

    /**
     * Notifies this reader that the write failed, dropping the physical stream and
     * waking any waiting thread.
     */
    final void notifyWriteFailed()
    {
        synchronized( this )
        {
            m_inputStream = null;
            m_hasObjectStream = false;
            notify();
        }
    }


    public void setPendingMessage( Message message )
    {
        m_operationType = message.getOperation();
        m_message = message;
        
        if (( m_connectionLogManager != null ) && 
            ( m_connectionLogManager.isLoggingEnabled( LogEvent.DEBUG )))
        {
            LogEvent logEvent = LogEvent.DEBUG.newFor( m_connectionLogManager.getConnectionLogListener());
            logEvent.set( "message", "Virtual stream created for message: id="+m_message.getId());
            m_connectionLogManager.logConnectionEvent( logEvent );
        }
    }
    
    /**
     * Sets the read timeout length; a length of zero or less disables the timeout.
     *
     * @param length the timeout length
     */
    public static void setTimeoutLength(long length)
    {
			// Zero or a negative length becomes -1, which makes hasExpired always false for every
			// reader.
			if( length <= 0)
				READ_TIMEOUT_LENGTH = -1;
			else
				READ_TIMEOUT_LENGTH = length;
    }

}
