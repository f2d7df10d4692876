/*
 * Runs one worker per connection that repeatedly reads a serialized message from the connection,
 * dispatches it by operation code and writes replies to the connection's output stream until a
 * failure sets the terminated flag. execute drives the loop, and examineMessage routes each
 * message to request, response, trailer, authenticate, handshake, shutdown or abort. Bound
 * requests and remote responses hand one of the connection's streams to another party, then block
 * on that stream's monitor until notified, so the loop does not read the next message while the
 * stream is still in use. setConnectionManager must be called before execute, because the loop and
 * most handlers call the manager without a null check. setInitialMessage can supply a first
 * message that is dispatched without reading.
 */
package com.drabenix.connector.manager.server;

import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.DataStreamReader;
import com.drabenix.connector.manager.ManagedInputStream;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.WriteableInputStream;
import com.drabenix.error.TLException;
import com.drabenix.error.system.NoHandlerException;
import com.drabenix.server.workunit.documents.ExceptionResponse;
import com.drabenix.util.AuthenticationObject;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.ntask.Worker;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class ReadTask implements Worker
{

    ///////////////////////////
    // Member Variables
    //
    private final Connection m_connection;
    /**
     * Message currently being processed; null makes the next loop iteration read a fresh one. Both
     * execute's finally and examineMessage reset it, so a message given through setInitialMessage
     * is handled exactly once.
     */
    private Message m_message;
    /**
     * Also serves as the monitor that response() waits on while a ManagedInputStream reads a
     * remote trailer from it.
     */
    private final InputStream m_inputStream;

    // OutputStream to the Connection, fetched once in the constructor
    private final OutputStream m_outputStream;
    /**
     * Set only from this task's own thread in this class; once true, the loop in execute exits
     * after the current iteration.
     */
    private boolean m_isTerminated;
    /**
     * Injected through setConnectionManager after construction; used for logging, authentication,
     * handshake, handler dispatch, monitoring and shutdown.
     */
    private ConnectionManagerImpl m_connectionManager;
    /**
     * Copy buffer size for trailer(); a 2500-byte stream that returns full blocks is written as
     * 1024, 1024 and 452 bytes.
     */
    private static final int BLOCK_SIZE = 1024;
    private static final String m_className = ReadTask.class.getName();
    //
    // end of Member Variables
    ////////////////////////////

    //////////////////////////////
    // Member Methods
    //
    //
    // constructor
    //
    public ReadTask(Connection connection)
    {
        m_connection = connection;
        // m_inputStream stays constant throughout this task's lifetime
        m_inputStream = m_connection.getInputStream();
        // Both streams are fetched once, so the same objects act as the wait/notify monitors for
        // the whole life of the task.
        m_outputStream = m_connection.getOutputStream();
    }

    /**
     * Lets the caller hand over a message that was already read, so the first iteration of execute
     * skips the read and dispatches this one; call it before execute.
     */
    public final void setInitialMessage(Message message)
    {
        m_message = message;
    }

    //
    // end of constructor
    //

    //
    // Via the Worker interface
    //
    public final void execute()
    {
        while (!isTerminated())
        {
            Object message = null;
            try
            {
                if (m_message == null)
                {
                	// readSerialized may return null, in which case a new Message built from the
                	// connection is dispatched instead. Any object that is not a Message makes the
                	// cast on the next line throw ClassCastException, which is handled below.
                	message = SocketListener.readSerialized(m_connection);
                	m_message = (message != null) ? (Message) message : new Message(m_connection);
                	if (m_connectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
                        LogEvent event = LogEvent.DEBUG.newFor(m_connectionManager.getConnectionLogListener());
                        event.set("message", "Message Received: id="+m_message.getId() + ", conn="+m_connection + ", op="+m_message.getOperation());
                        m_connectionManager.logConnectionEvent(event);                		
                	}
                }
                //
                //  Given the message, perform the action specified by it
                //
                if (m_message != null) examineMessage();
            }
            catch (IOException ioe)
            {
                // If we did have an IO exception, close the connection.
                //
                // Note that we are setting this here so that the loop will stop.
                m_isTerminated = true;
                m_connection.close();
            }
            catch (TLException tle)
            {
            	// If the exception was a special TLException then the behavior
            	// remains the same as any other exception too.
                m_isTerminated = true;
                m_connection.close();
            }
            catch (ClassCastException cce) 
            {
            	// On a local connection this case is treated as a shutdown
            	// of the connection manager.
            	if (message instanceof Long && m_connection.isConnectionLocal())
            	{
            		// A Long read from a local connection shuts down the whole manager; the
            		// terminated flag is not set and the connection is not closed here, so the
            		// loop goes on reading.
            		m_connectionManager.shutdown();
                }
            	else
            	{
            		if (m_connectionManager.isLoggingEnabled(LogEvent.ERROR)) {
                        LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
                        event.set("message", "conn=" + m_connection);
                        event.set("exception", cce);
                        m_connectionManager.logConnectionEvent(event);
                    }
                    // Any other object that is not a Message is logged at ERROR and ends this
                    // task.
                    m_isTerminated = true;
                    m_connection.close();
            	}
            }
            catch (Exception e)
            {
                // Exceptions not caught above are logged at INFO only, then end the task just like
                // the IO cases.
                if (m_connectionManager.isLoggingEnabled(LogEvent.INFO))
                {
                    LogEvent event = LogEvent.INFO.newFor(m_connectionManager.getConnectionLogListener());
                    event.set("message", "conn=" + m_connection);
                    event.set("exception", e);
                    m_connectionManager.logConnectionEvent(event);
                }
                // If we have some type of exception not already caught, then
                // we will close the connection for safety of state.
                //
                // Note that we are setting this here so that the loop will stop.
                m_isTerminated = true;
                m_connection.close();
            }
            finally
            {
                // Clearing here, even after a failure, makes the next iteration read a new message
                // instead of replaying this one.
                m_message = null;
            }
        }
    }

    //
    // end of Worker Interface
    //////////////////////////////

    //////////////////////////////////
    // Private Methods
    //

    private final void examineMessage() throws Exception
    {
        // dispatch on the operation code carried by the message
        switch (m_message.getOperation())
        {
            case Message.OPERATION_REQUEST:
                request();
                break;
            case Message.OPERATION_RESPONSE:
                response();
                break;
            case Message.OPERATION_TRAILER:
                trailer();
                break;
            case Message.OPERATION_AUTHENTICATE:
                authenticate();
                break;
            case Message.OPERATION_ABORT:
                abort();
                break;
            case Message.OPERATION_CLIENT_SHUTDOWN:
            case Message.OPERATION_SERVER_SHUTDOWN:
                shutdown();
                break;
            case Message.OPERATION_HANDSHAKE:
                handshake();
                break;
            // Unknown operation codes are ignored and the message is dropped.
            default:
                break;
        }
        m_message = null;
    }

    /**
     * Asks the manager to authenticate the message and writes the result back. A non-null
     * AuthenticationObject sends its session id, user name, password and timeout with the failure
     * flag false; null sends empty fields, a zero timeout and the flag true.
     */
    private void authenticate() throws Exception
    {
        try
        {                                
            AuthenticationObject authObject = m_connectionManager.requestAuthentication(m_message);                                                            

            if(authObject != null)
            {
                JCASpecificResponse.prepareAndSendByteBufferForAuthentication(new DataOutputStream(m_outputStream), authObject.getSessionID(), authObject.getUserName(), authObject.getPassword(), authObject.getSessionTimeout(), false);
            }
            else
            {
                JCASpecificResponse.prepareAndSendByteBufferForAuthentication(new DataOutputStream(m_outputStream), null, null, null, 0L, true);
            }

            // Pushes the reply out before control returns to the loop, which next blocks reading
            // the connection.
            m_outputStream.flush();
        } 
        catch (Exception exc)
        {
            // On any failure an ExceptionResponse is written first, then a failed authentication
            // reply, and then the connection is closed.
            DataOutputStream dos = new DataOutputStream(m_outputStream);
            
            // If the Exception is a TLException use its code, otherwise use the
            // exception message as the code.
            String code = (exc instanceof TLException) ? ((TLException)exc).getCode() : exc.getMessage();
            // For a plain exception whose message is "bad", both the code array and the text array
            // hold "bad"; a TLException supplies its own code instead.
            ExceptionResponse.prepareAndSendByteBuffer(dos, new String[] {code}, new String[] {exc.getMessage()});

            JCASpecificResponse.prepareAndSendByteBufferForAuthentication(dos, null, null, null, 0L, true);
            m_connection.close();
        }
    }

    /**
     * Sends back the Properties carried by the manager's handshake reply, or null properties when
     * the manager returns no message. A failure is logged and closes the connection without
     * setting the terminated flag.
     */
    private void handshake()
    {
        try 
        {
            Message msg = m_connectionManager.handshake(m_message);
            
            if ( msg != null ) 
                JCASpecificResponse.prepareAndSendByteBufferForHandShake(new DataOutputStream(m_outputStream),(Properties) msg.getMessageObject());
            else
                JCASpecificResponse.prepareAndSendByteBufferForHandShake(new DataOutputStream(m_outputStream), null);
                
        } catch (Exception e)
        {
            if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL)) 
            {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
                event.set("message", "conn=" + m_connection);
                event.set("exception", e);
                m_connectionManager.getConnectionLogListener().log(event);
            }
            m_connection.close();
        }
    }
    
    /**
     * Passes a request to the message handlers. In bound mode the task blocks until the response
     * is written and, for a remote trailer, until the trailer reader is closed; otherwise it
     * returns as soon as the handlers have been notified.
     */
    private void request()
    {
        try
        {
            // In stream mode the response stream is bound to the message and
            // this task waits until the handler signals that the response
            // has been written. Otherwise the message is simply passed to
            // the handlers.
            //
            DataStreamReader dataStreamReader = null;

            if ( m_message.getMode() == Message.MODE_BOUND )
            {
            	// A remote trailer means the request's payload follows on this same connection,
            	// and handlers receive it through a DataStreamReader over m_inputStream.
            	int messageTrailerSourceDescriptor = m_message.getTrailerSourceDescriptor();
            	if ( messageTrailerSourceDescriptor == Message.TRAILER_REMOTE )
                {
                	dataStreamReader = new DataStreamReader (m_connectionManager,m_connectionManager);
                	
                	m_connectionManager.startMonitoringItem(dataStreamReader);
                	
                	// Tell the reader what message to get the source stream from
                	// and tell it to simply pass the trailers with no interpretation.
                	dataStreamReader.setPendingMessage(m_message);
                	dataStreamReader.setInputStream(m_inputStream, true);
                	m_message.setDataInputStream(dataStreamReader);
                }
            	
            	// Wait on the output stream until notified
            	synchronized (m_outputStream)
                {
            	// The stream is bound and the handlers notified while the monitor is held, so a
            	// handler that synchronizes on the stream to notify cannot do so until wait()
            	// below releases it, and the notification is not missed.
            	m_message.setBoundResponseStream(m_outputStream);
            	
            	m_connectionManager.notifyMessageHandlers(m_message);
            	try
            	{
            		// The wait has no timeout, so the task stays blocked until this stream is
            		// notified. An interrupt only prints the stack trace, and processing continues
            		// as if notified.
            		m_outputStream.wait();
            	}
            	catch (InterruptedException e)
            	{
            	    e.printStackTrace();
            	}
                }

            	// If the connection was closed meanwhile, both the flush and the wait on the
            	// trailer reader are skipped.
            	if (!m_connection.isClosed())
            	{
	            	try 
	            	{
	            		m_outputStream.flush();
	        			if (m_connectionManager.isLoggingEnabled(LogEvent.DEBUG)) {
	                        LogEvent event = LogEvent.DEBUG.newFor(m_connectionManager.getConnectionLogListener());
	                        event.set("message", "Response sent for message: id="+m_message.getId() + ", conn="+m_connection);
	                        m_connectionManager.logConnectionEvent(event);                		
	        			}

	            	}
	            	catch (IOException e) 
	            	{
	            		
	                    // A failed flush is only logged at WARN, and the task keeps running.
	                    if (m_connectionManager.isLoggingEnabled(LogEvent.WARN)) 
	                    {
	                        LogEvent event = LogEvent.WARN.newFor(m_connectionManager.getConnectionLogListener());
	                        event.set("exception", e);
	                        m_connectionManager.getConnectionLogListener().log(event);
	                	}
	            	}
            		
		        	if (dataStreamReader != null)
		        	{
	                	// Don't return until the incoming stream that holds the 
	                	// trailer actually gets closed
	                	synchronized (dataStreamReader) 
	                	{
	                		// The closed check happens under the reader's lock, so a reader that
	                		// closed earlier is not waited on; one that closes later must notify
	                		// on itself for this wait to end.
	                		if (!dataStreamReader.isClosed()) try 
	                		{
		                		dataStreamReader.wait();
	                		}
	                		catch (InterruptedException e) {}
	                	}
		        	}
            	}
            }
            else 
            	m_connectionManager.notifyMessageHandlers(m_message);

        }
        catch (NoHandlerException nhe)
        {
            // A request that no handler accepts is only logged and dropped; the connection stays
            // open.
            if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL)) 
            {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
                event.set("exception", nhe);
                m_connectionManager.getConnectionLogListener().log(event);
            }
        }
    }

    /**
     * Feeds a response's trailer to its ManagedInputStream. A remote trailer is streamed straight
     * from m_inputStream while this task waits; a local one is taken from the message without
     * waiting.
     */
    private void response()
    {
        ManagedInputStream mis = (ManagedInputStream) m_message.getResponseInputStream();
        // If the consumer already closed the stream of a remote response, the task ends and the
        // connection is closed, yet execution still continues into the try below.
        if (mis.isClosed() && 
        	m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE)
        {
        	if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL)) {
                LogEvent event = LogEvent.DEBUG.newFor(m_connectionManager.getConnectionLogListener());
                event.set("message", "Stream was consumed: message id="+m_message.getId() + ", conn="+m_connection);
                m_connectionManager.getConnectionLogListener().log(event);
        	}
        	m_isTerminated = true;
        	m_connection.close();
        }
        try
        {
        	if (m_message.getTrailerSourceDescriptor() == Message.TRAILER_REMOTE)
        	{
	        	// The response data is read directly from the connection's
	        	// input stream.
	        	synchronized (m_inputStream)
				{
		        	// The boolean is true only in this remote case and false for the local trailer
		        	// and the empty stream below; the third argument is null in every call here.
		        	mis.setInputStream(m_inputStream, true, null);
		            // wait for ManagedInputStream to notify monitor to continue...
		        	m_inputStream.wait();
		            
	            	// A consumer that stopped before the end of the trailer leaves its remaining
	            	// bytes on the connection, so the connection is closed and the task ends
	            	// rather than reading later messages from that position.
	            	if (!mis.isEndOfStream())
		        	{
		            	if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL)) {
		                    LogEvent event = LogEvent.DEBUG.newFor(m_connectionManager.getConnectionLogListener());
		                    event.set("message", "Stream was not fully consumed: message id="+m_message.getId() + ", conn="+m_connection);
		                    m_connectionManager.getConnectionLogListener().log(event);
		            	}
		            	m_isTerminated = true;
		            	m_connection.close();
		        	}
				}
        	}
        	else
        	{
        		// A local trailer comes from the message itself, and nothing is waited on.
        		mis.setInputStream(m_message.getTrailer(), false, null);
        	}
        }
        catch (IOException e)
        {
            if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL))
            {
                LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
                event.set("message", "conn=" + m_connection);
                event.set("exception", e);
                m_connectionManager.getConnectionLogListener().log(event);
            }
            // Give the ManagedInputStream an empty stream so that it produces
            // the EOF condition.
        	mis.setInputStream(new ByteArrayInputStream(new byte[0]), false, null);
        }
        catch (InterruptedException e) {}
    }

    /**
     * Both shutdown operation codes reach this method and are handled alike, by passing the
     * message to the manager.
     */
    private void shutdown()
    {
    	m_connectionManager.shutdown(m_message);
    }

    private void abort()
    {
    	// Ignored
    }

    /**
     * Writes an outgoing trailer: the message's data header if it is non-empty, then its data
     * input stream copied in BLOCK_SIZE chunks until end of stream. The input stream is closed on
     * every path.
     */
    private void trailer()
    {
        // First the data header of the message is written, then the
        // data of its input stream is copied.
        InputStream intStream = m_message.getDataInputStream();
        byte [] data = m_message.getDataHeader();
        byte [] buffer = new byte [BLOCK_SIZE];
        try 
        {
    		// A null or zero-length header writes nothing.
    		if (data != null && data.length > 0) m_outputStream.write(data);
        	// now, copy all data through currentStream until end of stream
    		int read = intStream.read(buffer);
        	while (read != -1)
        	{
        		try 
        		{
        			m_outputStream.write(buffer,0,read);
        			read = intStream.read(buffer);
        		}
        		catch (IOException e) 
        		{
        			// This exception may be set by the WIS, indicating a timeout occurred.
        			read = -1;
        			// Only a timeout reported by a WriteableInputStream closes the connection; any
        			// other failure during the copy is logged, and the copy stops with the
        			// connection left open.
        			if (intStream instanceof WriteableInputStream && ((WriteableInputStream)intStream).isTimedOut())
        			{
        				// Shutdown, don't try to put any more data onto the stream
        				if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL))
        				{
        					LogEvent event = LogEvent.DEBUG.newFor(m_connectionManager.getConnectionLogListener());
        	        		event.set("message", "WIS timed out: message id="+m_message.getId() + ", conn="+m_connection);
        	        		m_connectionManager.getConnectionLogListener().log(event);
        				}    
        				m_connection.close();
        			}
        			else
	                {
        				if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL))
	                	{
        					LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
	                		event.set("message", "conn=" + m_connection);
	                		event.set("exception", e);
	                		m_connectionManager.getConnectionLogListener().log(event);
	                	}
	                }
        		}
        	}
        } 
        catch (IOException e) 
        {
			// A failure of the header write or of the first read lands here and is only logged.
			if (m_connectionManager.isLoggingEnabled(LogEvent.FATAL))
        	{
				LogEvent event = LogEvent.ERROR.newFor(m_connectionManager.getConnectionLogListener());
        		event.set("message", "conn=" + m_connection);
        		event.set("exception", e);
        		m_connectionManager.getConnectionLogListener().log(event);
        	}
        }
        finally
        {
        	// The stream is closed even after a failure, and any error from close is ignored.
        	try {intStream.close();}catch(Exception e){}
        }
    }

    //
    // end of Private Methods
    /////////////////////////
    private final boolean isTerminated()
    {
        return m_isTerminated;
    }

    /**
     * The message id appears only while a message is being processed, because m_message is cleared
     * after each dispatch.
     */
    public final String toString()
    {
        UnsyncStringBuffer sb = new UnsyncStringBuffer();
        sb.append(m_className);
        if (m_message != null)
        {
            sb.append(" message=");
            sb.append(m_message.getId());
        }
        if (m_connection!= null)
        {
            sb.append(" connection=");
            sb.append(m_connection.toString());
        }
        return sb.toString();
    }

	/**
	 * Always returns null; this task reports no id.
	 */
	public String getId() {
		return null;
	}

	/**
	 * Must be called before execute, since the constructor does not take the manager.
	 */
	public final void setConnectionManager(ConnectionManagerImpl manager)
    {
        m_connectionManager = manager;
    }

}
