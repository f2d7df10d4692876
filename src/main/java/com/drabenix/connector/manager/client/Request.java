package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.workunit.documents.io.MessageInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an abstract class used for creating connector manager
 * client application requests such as session, query, storedProcedure,
 * preparesStatement, abort.
 * 
 */
public abstract class Request {

	/*
	 * Constants for request type.
	 */
	public static final byte SESSION_REQUEST        = 0;
	/**
	 * These values go on the wire as the request-type byte, so changing one changes the protocol.
	 */
	public static final byte STANDARD_QUERY_REQUEST = 1;
	public static final byte PREPARED_STATEMENT_REQUEST = 2;
	public static final byte STORED_PROCEDURE_REQUEST   = 3;
	public static final byte ABORT_REQUEST			= 4;
	public static final byte JCA_SPECIFIC_REQUEST = 5;
	public static final byte NOP_REQUEST = 6;

	/*
	 * Maintains TigerLogic protocol.
	 */
	public static final String PROTOCOL_PREFIX     = "TigerLogic";
	/**
	 * Both versions are written as shorts right after the prefix on every request.
	 */
	public static final short PROTOCOL_MAJOR_VERSION = 1;
	public static final short PROTOCOL_MINOR_VERSION = 1;
	
	/** Max. amount of data represented by a single param chunk */
	public static final int PARAM_CHUNK_SIZE = 65500;
	
	/** Used for strings and streams */
	public static final short NULL_INDICATOR = -1;
	/**
	 * Written as the final byte of every request by writeEndOfRequest.
	 */
	public static final byte END_OF_STREAM_INDICATOR = (byte) 0xFF;
	/**
	 * END_OF_CHUNKS_INDICATOR and END_OF_LIST_INDICATOR are both 0, so the byte alone does not
	 * tell them apart.
	 */
	public static final byte END_OF_CHUNKS_INDICATOR = 0;
	public static final byte END_OF_LIST_INDICATOR = 0;
	public static final int INPUT_STREAM_CHUNK_SIZE = 1024;
	public static final byte MORE_CHUNKS_INDICATOR = 1;
	public static final int PARAM_UNKNOWN_VALUE = -99;
	
	/**
	 * Stores the request type.
	 */
	protected byte   m_requestType;
	
	/**
	 * Stores the operation type.
	 */
	protected byte   m_operationType;
	/**
	 * Stores the session token.
	 */
	protected String   m_sessionToken;
	/**
	 * Stores the client port ID.
	 */
	protected int      m_clientPortId;

	/**
	 * Constructor - protected.
	 * 
	 * @param requestType predefined constant indicating request type.
	 */
	protected Request(byte requestType) {
		m_requestType = requestType; 
		// Stays -1 on the wire unless setClientPortId is called.
		m_clientPortId = -1;
	}
		
	/**
	 * Prepare a bytebuffer representing this request.
	 * @throws TLException 
	 */
	public abstract void prepareAndSendByteBuffer(DataOutputStream output) 
		throws IOException, TLException;

	/**
	 * Gets operation type.
	 * 
	 * @return operation type.
	 */
	public byte getOperationType() { 
		return m_operationType; 
	}
	
	/**
	 * Sets operation type.
	 * 
	 * @param value operation type
	 */
	public void setOperationType(byte value) { 
		m_operationType = value; 
	}
	
	/**
	 * Gets request type.
	 * 
	 * @return request type.
	 */
	public byte getRequestType() { 
		return m_requestType; 
	}
	
	/**
	 * Sets the session token for this request.
	 */
	public void setSessionToken(String sessionToken) { 
		m_sessionToken = sessionToken; 
	}
	
	/**
	 * Gets the session token.
	 */
	public String getSessionToken() { 
		return m_sessionToken; 
	}

	/**
	 * Returns the client port ID. 
	 */
	public int getClientPortId() { 
		return m_clientPortId; 
	}
	
	/**
	 * The port ID for callbacks is passed from the Driver.
	 * The following has been used in conjunction with the 
	 * Connection Manager.
	 */
	public void setClientPortId(int portId) { 
			m_clientPortId = portId; 
	}
	
	/**
	 * Executes a request and returns the results.
	 * 
	 * @param connectionManager
	 * @param modeType
	 * @return the results of the execution.
	 * @throws TLIOException
	 * @throws TLException
	 */
	public InputStream execute(
		ConnectionManagerImpl connectionManager,
		PeerAddress peerAddress,
		short modeType
		)
		throws TLIOException, TLException {
			
		// Unlike SessionRequest.execute, the reply here is wrapped in a MessageInputStream.
		Message message = connectionManager.createMessage(peerAddress, this);
		InputStream in = connectionManager.request(modeType, message);

		return new MessageInputStream(in);
	}
	
	/**
	 * Write the header.
	 * 
	 * @param output
	 * @throws IOException
	 */
	protected void writeHeader(DataOutputStream output) throws IOException {
		// Header order: UTF prefix, major and minor versions, request type, session token, then
		// the client port as an int.
		try { // bus up to all IOExceptions
			output.writeUTF(PROTOCOL_PREFIX);
			output.writeShort(PROTOCOL_MAJOR_VERSION);
			output.writeShort(PROTOCOL_MINOR_VERSION);
			output.writeByte(m_requestType);
			writeStringData(output, m_sessionToken);
			output.writeInt(m_clientPortId);
			output.flush();
		} catch (IOException e) {
			this.logError("writeHeader failed", e);
			throw e; // rethrow to other familiar handlers
		}
	}

	/**
	 * Write string data.
	 * 
	 * @param output
	 * @throws IOException
	 */
	protected void writeStringData(DataOutputStream output, String str)
		throws IOException {
		try { // bus up to all IOExceptions
			// The short holds -1 for null, else the char count. writeUTF then adds its own
			// byte-length prefix. "abc" writes 3, then UTF length 3 and 3 bytes; an empty string
			// writes only 0.
			short size = (str==null) ? NULL_INDICATOR : (short) str.length();		
			output.writeShort(size);
			if (str != null && size > 0)
				output.writeUTF(str);
		} catch (IOException e) {
			this.logError("writeStringData failed", e);
			throw e; // rethrow to other familiar handlers
		}
	}

	/**
	 * Writes end-of-request indicator, byte -1.
	 * 
	 * @param output
	 * @throws IOException
	 */
	protected void writeEndOfRequest(DataOutputStream output) 
		throws IOException {
		try { // bus up to all IOExceptions
			// Every request ends with this 0xFF byte.
			output.writeByte(END_OF_STREAM_INDICATOR);
			output.flush();
		} catch (IOException e) {
			this.logError("writeEndOfRequest failed", e);
			throw e; // rethrow to other familiar handlers
		}
	}

	/**
	 * Hook for logging an error message (exception); does nothing by default.
	 * 
	 * @param message
	 * @param exc
	 */
	protected void logError(String message, Exception exc) {
	}

	/**
	 * Hook for tracing a simple message; does nothing by default.
	 * 
	 * @param message
	 */
	protected void TraceMessage(String message) {
	}

}
