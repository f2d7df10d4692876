package com.drabenix.connector.manager.client;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends a JCA specific request to the server.
 */
public class JCASpecificRequest extends Request {

	/**
	 * Byte constant for the authorization operation
	 */
	public static final byte AUTHENTICATION_OPERATION = 0;

	/**
	 * Byte constant for the handshaking operation
	 */
	public static final byte HANDSHAKE_OPERATION = 1;

	/**
	 * Byte constant for the establish operation
	 */
	public static final byte ESTABLISH_OPERATION = 2;

	/* Strings for possible JCA parameters */

	/**
	 * Parameter name for the user name
	 */
	public static final String USER_NAME = "user-name";

	/**
	 * Parameter name for a user's password
	 */
	public static final String PASSWORD = "password";

	/**
	 * Parameter name for the default database (reserved)
	 */
	public static final String DEFAULT_DATABASE_NAME = "default-database";

	/**
	 * Parameter name for the remote port
	 */
	public static final String REMOTE_PORT = "remote-port";

	/**
	 * Parameter name for the remote host
	 */
	public static final String REMOTE_HOST = "remote-host";

	/**
	 * Parameter name for the local port
	 */
	public static final String LOCAL_PORT = "local-port";

	/**
	 * The parameters to be supplied to the server by the user
	 */
	private String m_userName;
	private String m_password;
	private String m_defaultDataBase;

	/**
	 * An unset port is left out of the handshake, so a real value of -99 can never be sent.
	 */
	private int m_remotePort = PARAM_UNKNOWN_VALUE; // -99 marks an unset port
	private String m_remoteHost;
	private int m_localPort = PARAM_UNKNOWN_VALUE;

	/**
	 * Creates a JCASpecific Request object and sets its request type to be JCA specific.
	 */
	public JCASpecificRequest() {

		super(JCA_SPECIFIC_REQUEST);
	}

	/**
	 * Set the local port
	 * 
	 * @param localPort
	 */
	public void setLocalPort(int localPort) {

		m_localPort = localPort;
	}

	/**
	 * Set the password field for a user.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {

		m_password = password;
	}

	/**
	 * Set the remote host
	 * 
	 * @param remoteHost
	 */

	public void setRemoteHost(String remoteHost) {

		m_remoteHost = remoteHost;

	}

	/**
	 * Set the remote port
	 * 
	 * @param remotePort
	 */

	public void setRemotePort(int remotePort) {

		m_remotePort = remotePort;

	}

	/**
	 * Set the user-name field for a user.
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {

		m_userName = userName;
	}

	/**
	 * Reserved method for default database
	 * 
	 * @param defaultDataBase
	 */
	public void setDatabase(String defaultDataBase) {

		m_defaultDataBase = defaultDataBase;
	}

	/**
	 * Checks for the operation type and prepares JCA specific parameters to be
	 * sent.
	 * 
	 * @param dataOutputStream
	 * @exception IOException
	 * @exception TLException
	 * 
	 * @see DataOutputStream
	 */

	@Override
	public void prepareAndSendByteBuffer(DataOutputStream dataOutputStream) throws IOException, TLException {

		try {
			// Parameter numbers start at 1 and count only written parameters, so they stay
			// contiguous: a handshake without a remote host numbers the two ports 1 and 2.
			byte i = 0;
			writeHeader(dataOutputStream);
			// operation type
			dataOutputStream.writeByte(getOperationType());
			// Any other operation type writes no parameters and no terminating zero byte, only the
			// header, the operation byte and the end marker.
			switch (getOperationType()) {
			case AUTHENTICATION_OPERATION:
				// A missing user name or password throws before the terminating byte, after the
				// header and earlier parameters were already written.
				if (m_userName != null)
					writeJCAParameter(dataOutputStream, ++i, USER_NAME, m_userName);
				else
					throw ExecutionException.requiredParameter("User name");
				if (m_password != null)
					writeJCAParameter(dataOutputStream, ++i, PASSWORD, m_password);
				else
					throw ExecutionException.requiredParameter("Password");
				if (m_defaultDataBase != null)
					writeJCAParameter(dataOutputStream, ++i, DEFAULT_DATABASE_NAME, m_defaultDataBase);
				// terminating byte
				dataOutputStream.writeByte(0);
				break;

			case HANDSHAKE_OPERATION:
				if (m_remotePort != PARAM_UNKNOWN_VALUE)
					writeJCAParameter(dataOutputStream, ++i, REMOTE_PORT, Integer.toString(m_remotePort));
				if (m_remoteHost != null)
					writeJCAParameter(dataOutputStream, ++i, REMOTE_HOST, m_remoteHost);
				if (m_localPort != PARAM_UNKNOWN_VALUE)
					writeJCAParameter(dataOutputStream, ++i, LOCAL_PORT, Integer.toString(m_localPort));
				// A zero byte ends each parameter list; parameter numbers start at 1, so it cannot
				// be mistaken for one.
				dataOutputStream.writeByte(0);
				break;

			case ESTABLISH_OPERATION:
				if (m_remotePort != PARAM_UNKNOWN_VALUE)
					writeJCAParameter(dataOutputStream, ++i, REMOTE_PORT, Integer.toString(m_remotePort));
				if (m_remoteHost != null)
					writeJCAParameter(dataOutputStream, ++i, REMOTE_HOST, m_remoteHost);
				dataOutputStream.writeByte(0);
				break;
			}
			writeEndOfRequest(dataOutputStream);
		} catch (IOException e) {
			logError("JCA specific request failed", e);
			throw e;
		}
	}

	/**
	 * Helper method for writing a JCA specific parameter
	 * 
	 * @param dataOutputStream
	 * @param paramNumber
	 * @param parameterName
	 * @param paramValue
	 * @exception IOException
	 * 
	 * @see DataOutputStream
	 */

	private void writeJCAParameter(DataOutputStream dataOutputStream, byte paramNumber, String parameterName,
			String paramValue) throws IOException {

		try {
			int paramType = 1;

			// Lengths are String.length() char counts, not bytes, and writeUTF adds its own
			// two-byte length before the modified UTF-8 bytes. For "é" the int holds 1 while
			// writeUTF writes 4 bytes.
			int lengthOfValue = paramValue != null ? paramValue.length() : -1;
			dataOutputStream.writeByte(paramNumber);
			dataOutputStream.writeInt(parameterName.length());
			dataOutputStream.writeUTF(parameterName);
			dataOutputStream.writeInt(paramType); // parameter type
			dataOutputStream.writeInt(lengthOfValue);
			// An empty value writes only its length 0, with no value and no trailing zero byte.
			// writeUTF throws UTFDataFormatException above 65535 encoded bytes.
			if (lengthOfValue > 0)
			{
				dataOutputStream.writeUTF(paramValue);
				dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
			}
		} catch (IOException e) {
			logError("writeJCAParameter:" + parameterName + " failed", e);
			throw e;
		}
	}

}
