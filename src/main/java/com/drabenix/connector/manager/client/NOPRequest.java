package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.BinaryFormatDebugOutputStream;
import com.drabenix.connector.manager.Connection;
import com.drabenix.connector.manager.ConnectionLogManager;
import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLIOException;
import com.drabenix.util.nlog.LogEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class sends a NOP Request to a remote tracker.
 * 
 */
public class NOPRequest extends Request {

/**
 * Constructs a new NOP request object.
 */
public NOPRequest() { 
	super(NOP_REQUEST); 
}

/**
 * Writes the NOP request to the peer's connection; no results are returned.
 * 
 */
public InputStream execute(ConnectionManagerImpl connectionManager, PeerAddress peerAddress, short modeType) 
	throws TLIOException { 
	Message message = connectionManager.createMessage(peerAddress, this);
	// The operation is set to the request type, 6 for NOP.
	message.setOperation(this.getRequestType());
	// Writes straight to the peer's writer connection instead of connectionManager.request, so no
	// reply is read and execute returns null.
	Connection connection =
		connectionManager.getPeer(message.getTargetPeerAddress()).getWriter(message.getId());	
	return performWrite(connectionManager, connection);
}

public final InputStream performWrite(
		ConnectionLogManager logHdlr,
		Connection connection)
		throws TLIOException {

		try {
			// bus up to all IOExceptions

			DataOutputStream output = null;
			OutputStream byteOutputStream = connection.getOutputStream();

			// adds a BinaryFormatDebugOutputStream wrapper around the 
			//   connection's underlying OutputStream if LogEvent.DEBUG enabled
			if (logHdlr.isLoggingEnabled(LogEvent.DEBUG))
				output = new DataOutputStream(new BinaryFormatDebugOutputStream(byteOutputStream));
			else
				output = new DataOutputStream(byteOutputStream);
			// Frame: UTF prefix, major and minor version shorts, request-type byte, then 0xFF.
			// Unlike writeHeader, no session token or client port is sent.
			this.prepareAndSendByteBuffer(output);
			output.flush();
			
		} catch (IOException e) {
			// trace the write error and propagate it
			if (logHdlr.isLoggingEnabled(LogEvent.ERROR))
			{
				LogEvent logEvent = LogEvent.ERROR.newFor(logHdlr.getConnectionLogListener());
				logEvent.set("message", "conn=" + connection);
				logEvent.set("exception", e );
				logHdlr.logConnectionEvent(logEvent);
			}
			// Write failures always leave as TLIOException, after optional error logging. The
			// failed connection is closed, so the pool does not hand it out again.
			connection.close();
			throw new TLIOException(e);
		} finally {
			// The output stream is released on success and on failure.
			if (connection != null) {
				connection.releaseOutputStream();
			}
		}
		return null;
	}

	public void prepareAndSendByteBuffer(DataOutputStream output) throws IOException {
		try {
			output.writeUTF(Request.PROTOCOL_PREFIX);
			output.writeShort(Request.PROTOCOL_MAJOR_VERSION);
			output.writeShort(Request.PROTOCOL_MINOR_VERSION);
			output.writeByte(m_requestType);
			writeEndOfRequest(output);
		} catch (IOException e) {
			this.logError("NOP request failed", e);
			throw e;
		}
	}

}
