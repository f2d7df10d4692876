package com.drabenix.connector.manager.client;

import com.drabenix.connector.manager.Message;
import com.drabenix.connector.manager.PeerAddress;
import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encapsulates all the information required to be written on the wire
 * for this request.
 * 
 */
public class SessionRequest extends Request {

	/*
	 * Types of session operations.
	 */
	public static final byte LOGON_OPERATION     = 0;
	/**
	 * The operation byte is written right after the header and selects which parameters follow.
	 */
	public static final byte LOGOFF_OPERATION    = 1;
	public static final byte COMMIT_OPERATION    = 2;
	public static final byte ROLLBACK_OPERATION  = 3;
	public static final byte RECOVER_OPERATION   = 4;
	public static final byte TXN_PARAMS_OPERATION = 5;
	public static final byte BEGIN_OPERATION      = 6;
	public static final byte XA_OPERATION      = 7;
	/*
	 * Session parameters.
	 */
	public static final String USER_NAME =  "user-name";
	public static final String PASSWORD  =  "password";
	public static final String DEFAULT_DATABASE_NAME = "default-database";
	public static final String AUTO_COMMIT = "auto-commit";
	public static final String ISOLATION_LEVEL = "tx-isolation";
	public static final String CCI = "cci";
	public static final String AUTO_ROLLBACK = "auto-rollback";
	
	/**
	 * Stores user name.
	 */
	private String m_userName;
	
	/**
	 * Stores password.
	 */
	private String m_password;
	
	/**
	 * Stores default database.
	 */
	private String m_defaultDataBase;

	/**
	 * Stores the cci option.
	 */
	private boolean m_cci=true;
	
	/**
	 * -1 means not set. TXN_PARAMS_OPERATION requires auto-commit and isolation level, and sends
	 * auto-rollback only when it is set.
	 */
	private byte m_autoCommit = (byte) - 1;
	
	/*
	 * Stores the isolation level.
	 * based on java.sql.Connection.
	 */
	private byte m_isolationLevel = (byte)-1;
	
	/*
	 * Stores the auto-rollback flag. Not relevant in CCI mode
	 */
	private byte m_autoRollback = (byte) -1;

	/**
	 * Data used in XA operations.
	 */
	private String m_xid;
	private int m_flags;
	private String m_xaFunctionName;
	
	/**
	 * Constructor with type set to SESSION_REQUEST.
	 */
	public SessionRequest() { 
		super(SESSION_REQUEST); 
	}
		
	/**
	 * Sets default database.
	 */
	public void setDataBase(String data) { 
		m_defaultDataBase = data; 
	}
	
	/**
	 * Sets password. 
	 */
	public void setPassword(String pass) { 
		m_password = pass; 
	}
	
	/**
	 * Sets user name. 
	 */
	public void setUserName(String userName) { 
		m_userName = userName; 
	}

	/**
	 * Sets auto commit.
	 */
	public void setAutoCommit(byte autoCommit) { 
		m_autoCommit = autoCommit; 
	}
	/**
	 * Sets auto rollback for terminal connections -- Not used in CCI mode.
	 */
	public void setAutoRollback(byte autoRollback) { 
		m_autoRollback = autoRollback; 
	}

	/**
	 * Sets isolation level.
	 */
	public void setIsolationLevel(byte isolationLevel) { 
		m_isolationLevel = isolationLevel; 
	}

	/**
	 * Sets the cci option.
	 */
	public void setCci(boolean mode) { 
		m_cci = mode; 
	}
	
	/**
	 * Sets flags.
	 */
	public void setFlags(int flags) { 
		m_flags = flags; 
	}

	/**
	 * Sets xid.
	 */
	public void setXid(String xid) { 
		m_xid = xid; 
	}

	/**
	 * Sets xa function name.
	 */
	public void setXaFunctionName(String functionName) { 
		m_xaFunctionName = functionName; 
	}
	
	/**
	 * Executes a session request against the database and 
	 * returns the raw result stream.
	 */	
	public InputStream execute(
		ConnectionManagerImpl connectionManager,
		PeerAddress peerAddress,
		short modeType
		)
		throws TLIOException {
			
		Message message = connectionManager.createMessage(peerAddress, this);

		// Returned raw, without the MessageInputStream wrapper used by Request.execute.
		return connectionManager.request(modeType, message);
	}	
	

	/**
	 * Prepares the ByteBuffer to be written on the wire
	 * representing this request containing header information,
	 * operation type
	 */
	public void prepareAndSendByteBuffer(DataOutputStream output) 
		throws IOException, TLException {
		try { // bus up to all IOExceptions
			this.writeHeader(output);
			output.writeByte(m_operationType);
			// Parameter ids start at 1 and rise in write order.
			byte paramNumber = 0;
			
			// Other operations write no parameters and no end-of-list byte, only the
			// end-of-request marker.
			switch (m_operationType) {

				case LOGON_OPERATION:
					// Logon needs user name and password. The default database is always sent; if
					// null, its size is -1 and no value follows.
					if (m_userName != null) {
						paramNumber++;
						writeSessionParameter(output, paramNumber,
							USER_NAME, m_userName);
						if (m_password != null) {
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								PASSWORD, m_password);
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								DEFAULT_DATABASE_NAME, m_defaultDataBase);
							
							output.writeByte(END_OF_LIST_INDICATOR);
					    } else {
					    	// Thrown after the header and user name have already been written to
					    	// output.
					    	throw ExecutionException.requiredParameter("Password");
					    }
					} else {
						throw ExecutionException.requiredParameter("User name");
					}
					break;

				case TXN_PARAMS_OPERATION:		
					paramNumber++;
					// cci is always the first parameter, as "1" or "0".
					writeSessionParameter(output, paramNumber,
						CCI, m_cci ? "1" : "0");
					if (m_autoCommit != -1) {
						paramNumber++;
						writeSessionParameter(output, paramNumber,
							AUTO_COMMIT, Byte.toString(m_autoCommit));
						if (m_isolationLevel != -1) {
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								ISOLATION_LEVEL, Byte.toString(m_isolationLevel));
							// Auto-rollback is optional but checked only once auto-commit and
							// isolation level are present, giving 3 or 4 parameters.
							if (m_autoRollback != -1) {
								paramNumber++;
								writeSessionParameter(output, paramNumber,
									AUTO_ROLLBACK, Byte.toString(m_autoRollback));
							}
							output.writeByte(END_OF_LIST_INDICATOR);
						} else {
							throw ExecutionException.requiredParameter("Isolation level");
						}
					} else {
						throw ExecutionException.requiredParameter("Auto Commit");
					}
					
					break;
					
				case XA_OPERATION:
					
					// XA order is function, xa, flags, cci, so a complete request uses ids 1 to 4.
					if (m_xaFunctionName != null) {
						paramNumber++;
						writeSessionParameter(output, paramNumber,
							"function", m_xaFunctionName);
					    if (m_xid != null) {
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								"xa", m_xid);
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								"flags", Integer.toString(m_flags));
							paramNumber++;
							writeSessionParameter(output, paramNumber,
								CCI, m_cci ? "1" : "0");
					        output.writeByte(END_OF_LIST_INDICATOR);							
					    } else {
					    	throw ExecutionException.requiredParameter("XID");
					    }
					} else {
						throw ExecutionException.requiredParameter("XA Function Name");
					}					
					break;
			}
		// Reached for every operation that did not throw.
		writeEndOfRequest(output);	
		} catch (IOException e) {
			this.logError("Session request failed", e);
			throw e; // rethrow to other familiar handlers
		}
	}
	
	/**
	 * Each parameter is encoded this way: 
	 * 		1 byte: Parameter number.
	 * 		4 bytes: Parameter name size.
	 * 		X bytes: Parameter name.
	 * 		4 bytes: parameter value type.
	 * 		4 bytes: parameter value size
	 * 		X bytes: Parameter value in raw form.
	 * 		1 byte: End of chunks (only when a value was written).
	 */
	private void writeSessionParameter(
		DataOutputStream output,
		byte id,
		String parameterName,
		String parameterValue) 
		throws IOException {
		try { // bus up to all IOExceptions
			int DATATYPE_STRING = 1;
			// A null value gives size -1. The size is the char count, not the encoded byte count.
			int valueSize = (parameterValue != null) ? parameterValue.length() : -1;
			
			int parameterNameSize = parameterName.length();
	
			output.writeByte(id);
			
			// The name size is an int, and writeUTF still adds its own 2-byte length before the
			// name.
			output.writeInt(parameterNameSize);
			output.writeUTF(parameterName);
			output.writeInt(DATATYPE_STRING);
			output.writeInt(valueSize);
	
			//TODO: this seems wrong. What if string length is greater than 65535?
			if (valueSize > 0) {
				// Reached only for non-empty values. Null and empty values write neither value
				// bytes nor the end-of-chunks byte.
				output.writeUTF(parameterValue);
				output.writeByte(END_OF_CHUNKS_INDICATOR);
			}
		} catch (IOException e) {
			this.logError("writeSessionParameter:" +
				parameterName + " failed", e);
			throw e; // rethrow to other familiar handlers
		}
	}
}
