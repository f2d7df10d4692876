package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.BinaryFormatDebugOutputStream;
import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionLogManager;
import com.drabenix.connector.manager.ManagedInputStream;
import com.drabenix.connector.manager.Message;
import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.ntask.Worker;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>WriteTask</code> class represents an outgoing message to be written to a network connection.
 * The WriteTask is placed in the work queue used by the specified work pool. The WriteTask will be
 * executed as soon as the work pool is made available. If for some reason the task cannot be executed
 * within a certain time limit, its connection is closed.
 */

public final class WriteTask implements Worker 
{
    /**
     * Fully qualified class name, used as the leading text of toString.
     */
    private static final String m_className = WriteTask.class.getName();
    /**
     * Captured at construction because execute clears m_message in its finally block, and later
     * log lines and toString still need the id.
     */
    private final String m_messageId;
	/**
	 * Captured once here, so execute reads the mode from this field and not from the message.
	 */
	private final short m_messageMode;
    private final WriterConnectionPeer m_connectionPeer;
	/**
	 * Set only through setConnectionLogManager after construction. execute, performWrite, timeOut
	 * and writeMessage use it without a null check, so it must be set before any of them runs.
	 */
	private ConnectionLogManager m_connectionLogManager;


	// Inputs to the work task
	private Message m_message;
	/**
	 * writeMessage may replace this with a freshly checked-out writer after a failed attempt. The
	 * cached streams are then re-read from it.
	 */
	private Connection m_connection;
	private InputStream m_inputStream;
	private OutputStream m_outputStream;
	private ManagedInputStream m_managedInputStream;
    /**
     * Total write attempts per writeMessage call, counting the first one.
     */
    private static final int MAX_RETRY = 5;

    // Constructors

    /**
     * Constructs the WriteTask object with the specified message and connection peer.
     * @param message Outgoing message
     * @param connectionPeer The connection peer.
     */
    protected WriteTask(Message message, WriterConnectionPeer connectionPeer) throws TLIOException
    {
		m_message = message;
        m_messageId = m_message.getId();
		m_messageMode = m_message.getMode();
		// Checks out a pooled writer. A TLIOException here escapes the constructor, so no task
		// exists for the message.
		m_connection = connectionPeer.getWriter(m_message.getId());
        m_connectionPeer = connectionPeer;
		// These streams belong to m_connection. writeMessage re-reads them whenever it swaps the
		// connection.
		m_inputStream = m_connection.getInputStream();
		m_outputStream = m_connection.getOutputStream();

		if (m_connectionLogManager != null) {
		    if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
				LogEvent l_event = LogEvent.DEBUG.newFor(
						m_connectionLogManager.getConnectionLogListener());
				l_event.set("message", 
            		"Write task created for message " + message.getId());
				m_connectionLogManager.logConnectionEvent(l_event);
			}
		}
    }

	/**
	 * Performs a write of a message to an outgoing stream.
	 * This method is similar to the execute method implemented
	 * by this class. However, instead of executing the write
	 * operation using a work thread, this method performs the
	 * write operation using the calling thread.
	 *
	 */
	public InputStream performWrite()
	{
        try {
		writeMessage();
		// Unlike execute, this path binds the response stream for every operation and mode.
		m_managedInputStream = ( ManagedInputStream )
			m_message.getResponseInputStream();
		// Binds after writeMessage, so the response is read from the connection that actually
		// carried the request, which may be a replacement.
		m_managedInputStream.setInputStream(m_inputStream, true, m_connection);
		return m_inputStream;
        } catch ( IOException ioe) {
			// sendMessage sets the log manager before calling this method.
			if (m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent l_event = LogEvent.ERROR.newFor(
						m_connectionLogManager.getConnectionLogListener());
				l_event.set("message", "Send failed: message id=" + m_messageId
					+ ", conn=" + m_connection);
				l_event.set("exception", ioe);
				m_connectionLogManager.logConnectionEvent(l_event);
			}
			
			// notify the input stream object that sending 
			// the message was not successful
			((ManagedInputStream) m_message.getResponseInputStream()).notifySendMessageFailed (ioe);

			// A null return means the send failed. The response stream has already been told about
			// the failure.
			return null;
		}
	}

    /**
     * Executes the write task. This method is implemented from the 
     * <code>Worker</code> interface.
     */
    public final void execute()
    {
		if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent l_event = LogEvent.DEBUG.newFor(
					m_connectionLogManager.getConnectionLogListener());
			l_event.set("message", 
            	"Executing write task for message " + m_messageId);
			m_connectionLogManager.logConnectionEvent(l_event);
		}
		try {
			// Determine operation mode
			final short l_op = m_message.getOperation();
			final short mode = m_messageMode;
				
			// Operation 1 is only written here when the mode is not 2.
			if (l_op == Message.OPERATION_RESPONSE) {
				if (mode != Message.MODE_BOUND) {
                    writeMessage();
                }
			} else {
				writeMessage();

				// Uses the stream of whichever connection the write finally went through, so the
				// monitor held is that connection's input stream.
				synchronized ( m_inputStream ) {
					if (mode == Message.MODE_BOUND
						|| l_op == Message.OPERATION_TRAILER)
					{
						// Only mode 2 or operation 2 gets a bound response stream here. Other
						// operations leave it untouched.
						bindInputStream();
					}
				}
			}
		} catch (IOException ioe) {
			if (m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
				LogEvent l_event = LogEvent.ERROR.newFor(
						m_connectionLogManager.getConnectionLogListener());
				l_event.set("message", "Send failed: message id=" + m_messageId
					+ ", conn=" + m_connection);
				l_event.set("exception", ioe);
				m_connectionLogManager.logConnectionEvent(l_event);
			}
            
			// notify the input stream object that sending 
			// the message was not successful
			((ManagedInputStream) m_message.getResponseInputStream()).notifySendMessageFailed (ioe);
		} finally {
            // Runs on success and failure alike. Afterwards toString omits the message, and a
            // second execute would fail on the null message.
            m_message = null;
        }
    }

    /**
     * Interrupts the work when it could not be completed in time.
     * The connection used by this task is closed.
     */
    public final void timeOut()
    {
		if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
			LogEvent l_event = LogEvent.DEBUG.newFor(
					m_connectionLogManager.getConnectionLogListener());
			l_event.set("message", 
					"Write task timed out: message id=" + m_messageId
					+ ", conn=" + m_connection);
			m_connectionLogManager.logConnectionEvent(l_event);
		}
		// Closing the connection is the only timeout action. The message and its response stream
		// are not touched here.
		m_connection.close();
    }

    /**
     * Accepts a reference to ConnectionLogManager.
     * @see ConnectionLogManager
     * @param mgr - A reference to ConnectionLogManager.
     */
    public void setConnectionLogManager(ConnectionLogManager mgr)
    {
        m_connectionLogManager = mgr;
    }

    /**
     * Write the message data to a network stream on a connection.
     * This method logs errors that occur in the underlying layers,
     * including network connectivity problems or connection timeouts.
     * A failed write closes the connection and is retried on a newly
     * obtained connection, up to <code>MAX_RETRY</code> times.
     *
     * @throws IOException if an I/O error occurs. The underlying problem may
     *                     be related to a network problem or an I/O exception
     *                     thrown by the encoder.
     */
    private void writeMessage() throws IOException
    {
        // Distinguishes a successful break from running out of attempts.
        boolean l_done = false;
        // Holds the most recent write failure, rethrown once every attempt has failed.
        IOException l_cachedException = null;

        try {
            // With MAX_RETRY 5, five failed writes close five connections and obtain up to four
            // replacements: none is obtained after the last attempt.
            for (int i=0; i<MAX_RETRY; i++) {
		        if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
			        LogEvent l_event = LogEvent.DEBUG.newFor(
            				m_connectionLogManager.getConnectionLogListener());
			        l_event.set("message",
		    		           "Writing Message: id=" + m_messageId
		                       + ", conn=" + m_connection
		                       + ", op=" + m_message.getOperation()
		                       + ", trailing data="
		                       + (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE));
			        m_connectionLogManager.logConnectionEvent(l_event);
		        }

                try {
                    // A fresh wrapper is built on each pass because m_outputStream may have
                    // changed since the previous attempt.
                    DataOutputStream l_stream = null;

                    // Check if logging is enabled. If so, wrap the
                    // output stream with a logging output stream object.
                    if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
	                    l_stream = new DataOutputStream(new 
                                       BinaryFormatDebugOutputStream(m_outputStream));
                    } else {
                        l_stream = new DataOutputStream(m_outputStream);
                    }
                    
                    // encode the message, including any embedded or
                    // outstanding trailer data.

		            Request l_request = (Request)m_message.getMessageObject();
                    // The listen port is parsed from text. A NumberFormatException is not caught
                    // by either handler below.
                    l_request.setClientPortId (
                        Integer.parseInt (m_connectionPeer.getRemotePeerAddress().getListenPort() ));
		            l_request.prepareAndSendByteBuffer (l_stream);
                        

                    // flush buffered data to the remote host.
                    l_stream.flush();

                    // The message was successfully written to the server.
                    l_done = true;
                    // Leaves the retry loop. The completion steps below run only on this path.
                    break;
                } catch (IOException ioe) {
                    if (m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
	                    LogEvent l_event = LogEvent.ERROR.newFor(
               		    		m_connectionLogManager.getConnectionLogListener());
	                    l_event.set("message", "conn=" + m_connection);
	                    l_event.set("exception", ioe);
	                    m_connectionLogManager.logConnectionEvent(l_event);
                    }
		
		            // need to cache the exception
		            l_cachedException = ioe;

                    // The write failed. if closed, see if can get
                    // a new connection.
                    if (m_connection != null) {
                        // Closed before a replacement is fetched, so the failed connection is not
                        // reused by this task.
                        m_connection.close();

                        // Operations 98 and 97 do not obtain a new connection, nor does the
                        // last attempt.
                        short op = m_message.getOperation ();

                        // For 97 and 98 the closed connection stays in m_connection, and the
                        // remaining attempts use its streams.
                        if (op != Message.OPERATION_SERVER_SHUTDOWN && op != Message.OPERATION_CLIENT_SHUTDOWN && i < MAX_RETRY - 1)
                        {
                            try {
						        // A TLIOException from the pool stops all further attempts. The
						        // finally block still flushes.
						        m_connection = m_connectionPeer.getWriter(
							        m_message.getId());
					        } catch (TLIOException tlioe) {
						        // Unable to retrieve a new writer from
						        // the writer pool. Log the error
						        // and rethrow it.
						        LogEvent l_event = LogEvent.ERROR.newFor(
            				    		m_connectionLogManager.getConnectionLogListener());
						        l_event.set("exception", tlioe);
						        m_connectionLogManager.logConnectionEvent(l_event);
						        throw tlioe; 
					        }
                        }

                        // Set the new input and output stream
                        m_inputStream = m_connection.getInputStream();
                        m_outputStream = m_connection.getOutputStream();
                    } else {
                        // A missing connection is treated as a fatal problem.
						throw new IOException( "Response failed on bound connection: "
                                                 + m_messageId );
                    }
                } catch (TLException tle) {
                    // A system failure has occurred. The operation is not
                    // retried. Log the error and exit.
					if (m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
						LogEvent l_event = LogEvent.ERROR.newFor(
                                            m_connectionLogManager.getConnectionLogListener());
						l_event.set("message", "conn=" + m_connection);
						l_event.set("exception", tle);
						m_connectionLogManager.logConnectionEvent(l_event);
					}
                    // Make sure to close the connection.
                    if (m_connection != null) {
                        // A TLException is never retried. The connection is closed, and the error
                        // is rethrown as a plain IOException.
                        m_connection.close();
                    }
                    // The error is translated to an I/O exception and rethrown to the
                    // caller of the write operation.
                    throw new IOException( tle.getMessage() );
                }
            }
    
            // If the message was not successfully written after all
            // retries, throw the last cached exception.
            if (!l_done) {
      	        // Holds whenever MAX_RETRY is positive, because each failed pass either threw or
      	        // cached its exception.
      	        assert ( l_cachedException != null )
      		    	: "WriteTask::writeMessage(): " + "lastException is null.";
                // The finally block below still flushes before this exception reaches the caller.
                throw l_cachedException;
            }

    		if (m_connectionLogManager.isLoggingEnabled(LogEvent.DEBUG)) {
	    		LogEvent l_event = LogEvent.DEBUG.newFor(
                                    m_connectionLogManager.getConnectionLogListener());
		    	l_event.set("message", "Message complete: id=" + m_messageId
		            + ", embeddedDataSize=" + m_message.getEmbeddedTrailerSize());
			    m_connectionLogManager.logConnectionEvent(l_event);
    		}

		    // setPending and notify share the message's monitor, so a waiter that checks the
		    // pending flag under the same lock cannot miss the wakeup.
		    synchronized (m_message) {
    			// notify any waiter that the messages completed.
	    		m_message.setPending(false);
    
			    // The trailer is reset only for operations 2 and 1.
			    final short l_operation = m_message.getOperation();
			    if (l_operation == Message.OPERATION_TRAILER
			        || l_operation == Message.OPERATION_RESPONSE)
    			{
	    			m_message.resetTrailer();
		    	}
			    // notify wakes a single waiter only.
			    m_message.notify();
        }
        } finally {
            // Flush the output stream and log any failure.
            try {
			// Flushes the current, possibly replacement, stream on every exit. A flush error is
			// only logged, so it never replaces the write's own result or exception.
			m_outputStream.flush();
            } catch (IOException ioe) {
    		    if (m_connectionLogManager.isLoggingEnabled(LogEvent.ERROR)) {
	    		    LogEvent l_event = LogEvent.ERROR.newFor(
                                        m_connectionLogManager.getConnectionLogListener());
		    	    l_event.set("exception", ioe);
			        m_connectionLogManager.logConnectionEvent(l_event);
    	    	}
            }
        }
    }

	/**
	 * Binds the input stream to the server's response stream.
	 */
	private void bindInputStream()
	{
		// get input stream for the message instance
		m_managedInputStream = ( ManagedInputStream )
				m_message.getResponseInputStream();

		// bind input stream
		m_managedInputStream.setInputStream(m_inputStream, true, m_connection);
	}

    /**
     * Display the write task in a human readable form. This method 
     * returns one single text string. The text string includes the 
     * classname, message id, and connection information.
     * @return The string representation of the write task.
     */
    @Override
    public final String toString()
    {
        final UnsyncStringBuffer l_ustrbuf = new UnsyncStringBuffer();
        l_ustrbuf.append(m_className);
        // The message id appears only until execute has finished and cleared m_message.
        if (m_message != null) {
            l_ustrbuf.append(" message="); 
            l_ustrbuf.append(m_messageId);
        }
        if (m_connection != null) {
            l_ustrbuf.append(" connection=");
	        l_ustrbuf.append(m_connection.toString());
        }
        return (l_ustrbuf.toString());
    }

	/**
	 * Wakes a thread waiting on the connection.
	 */
	final void releaseBoundConnection()
	{
		// notify requires holding the monitor. It wakes one thread waiting on the connection this
		// task currently holds.
		synchronized ( m_connection ) {
			m_connection.notify();
		}
	}
    
	/**
     * This method comes from the <code>Worker</code> interface and is 
     * not used here.
     * @return <code>null</code>.
     */
	public String getId()
	{
		// The task never supplies an identifier to the Worker framework.
		return null;
	}
}
