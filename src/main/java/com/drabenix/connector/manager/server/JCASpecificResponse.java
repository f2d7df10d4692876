/*
 * Encodes and decodes three JCA-specific exchanges over a socket: handshake settings, an establish
 * status, and authentication credentials. Each sender writes the shared header with
 * JCA_SPECIFIC_RESPONSE, then an operation byte, then a run of parameters through
 * writeJCAParameter, a zero byte, and the end-of-response marker. The matching reader checks the
 * header and the operation byte. It then loops over parameters until it reads a zero and expects
 * END_OF_STREAM_INDICATOR last. Exception and warning headers are consumed and turned into
 * ExecutionException, and each IOException is logged and rethrown unchanged; no state is kept
 * between calls.
 */
package com.drabenix.connector.manager.server;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.server.workunit.documents.ExceptionResponse;
import com.drabenix.server.workunit.documents.Response;
import com.drabenix.server.workunit.documents.WarningResponse;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.util.AuthenticationObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

public class JCASpecificResponse extends Response {
	
	
	/**
	 * Operation codes written right after the header to tell the three exchanges apart; each
	 * reader rejects any code but its own with unexpectedOperation.
	 */
	public static final byte AUTHENTICATION_OPERATION = 0;
	public static final byte HANDSHAKE_OPERATION = 1;
	public static final byte ESTABLISH_OPERATION = 2;
	
	/**
	 * Handshake parameter names; readHandshakeResponse accepts exactly these eight names and
	 * throws unknownResponseParam for any other.
	 */
	public static final String TIMEOUT_KEY = "connectionTimeout";
	public static final String MAX_CONCRETE_KEY = "maximumConcreteDataLength";
	public static final String LOCAL_PORT_KEY = "port";

    // parameters for socket pooling
    public static final String MIN_CAPACITY_KEY = "minCapacity";
    public static final String MAX_CAPACITY_KEY = "maxCapacity";
    public static final String MAX_IDLE_TIME_KEY = "maxIdleTime";
    public static final String REMOTE_PORT_KEY = "remotePort";
    public static final String REMOTE_HOST_KEY = "remoteHost";

// used in authentication properties    
	public static final String SESSION_ID = "session-id";
	/**
	 * Authentication parameter names; readAuthenticationResponse maps each one back to an
	 * AuthenticationObject field.
	 */
	public static final String USER_NAME = "user-name";
	public static final String PASSWORD = "password";
	public static final String TIMEOUT = "timeout";

	/**
	 * Only parameter of the establish exchange; its value is the decimal text of one of the status
	 * codes below.
	 */
	public static final String ESTABLISH_STATUS = "status";
	
	/**
	 * Status codes carried by ESTABLISH_STATUS; readEstablishResponse returns ESTABLISH_SUCCESS
	 * when no status parameter arrives at all.
	 */
	public static final int ESTABLISH_SUCCESS = 0;
	public static final int ESTABLISH_FAIL = 1;
	public static final int ESTABLISH_FAIL_LIMITED_RESOURCE = 2;

	public static void prepareAndSendByteBufferForHandShake(DataOutputStream socketOutputStream, Properties props)
			throws IOException, TLException {

		
		try {
			// Parameters are numbered from 1; at most eight are written, so the byte cast never
			// wraps and never yields 0, which the reader would take as the end of the list.
			int count = 0;
			
			writeHeader(socketOutputStream, JCA_SPECIFIC_RESPONSE);
			socketOutputStream.writeByte(HANDSHAKE_OPERATION);

			// With null props nothing is checked, so the timeout requirement is skipped and an
			// empty parameter list is sent.
			if (props != null) {
				String timeout = props.getProperty(TIMEOUT_KEY);
				String maxConcreteLength= props.getProperty(MAX_CONCRETE_KEY);
				String port = props.getProperty(LOCAL_PORT_KEY);

                String minCapacity = props.getProperty(MIN_CAPACITY_KEY);
                String maxCapacity = props.getProperty(MAX_CAPACITY_KEY);
                String maxIdleTime = props.getProperty(MAX_IDLE_TIME_KEY);
                String remotePort = props.getProperty(REMOTE_PORT_KEY);
                String remoteHost = props.getProperty(REMOTE_HOST_KEY);

				if (timeout != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							TIMEOUT_KEY, timeout);
				} else {
					// Thrown after the header and operation byte have already been written to the
					// stream.
					throw ExecutionException.requiredParameter("Timeout");
				}
				// Optional settings go out only when present, in this fixed order, and ids stay
				// consecutive: timeout and port alone are sent as ids 1 and 2.
				if (maxConcreteLength != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							MAX_CONCRETE_KEY, maxConcreteLength);
				}
				if (port != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							LOCAL_PORT_KEY, port);
				}

                if (minCapacity != null) {
                    count++;
                    writeJCAParameter(socketOutputStream, (byte) count,
                            MIN_CAPACITY_KEY, minCapacity);
                }
                if (maxCapacity != null) {
                    count++;
                    writeJCAParameter(socketOutputStream, (byte) count,
                            MAX_CAPACITY_KEY, maxCapacity);
                }
                if (maxIdleTime != null) {
                    count++;
                    writeJCAParameter(socketOutputStream, (byte) count,
                            MAX_IDLE_TIME_KEY, maxIdleTime);
                }
                if (remotePort != null) {
                    count++;
                    writeJCAParameter(socketOutputStream, (byte) count,
                            REMOTE_PORT_KEY, remotePort);
                }
                if (remoteHost != null) {
                    count++;
                    writeJCAParameter(socketOutputStream, (byte) count,
                            REMOTE_HOST_KEY, remoteHost);
                }
			}
			
			// Zero terminates the parameter list; the reader's loop stops on it.
			socketOutputStream.writeByte((byte) 0);
			
			writeEndOfResponse(socketOutputStream);
		}
		catch(IOException e) {
			LogError("JCA specific handshake response failed", e);
			throw e;
		}
	}
	
	public static void prepareAndSendByteBufferForEstablish(DataOutputStream socketOutputStream, int establishStatus)
			throws IOException {
		
		try {
			int count = 0;
			
			writeHeader(socketOutputStream, JCA_SPECIFIC_RESPONSE);
			socketOutputStream.writeByte(ESTABLISH_OPERATION);
			
			// The status travels as text, so ESTABLISH_FAIL_LIMITED_RESOURCE becomes "2", a
			// one-character value that the reader turns back into an int.
			String sEstablishStatus = Integer.toString(establishStatus);
			count++;
			writeJCAParameter(socketOutputStream, (byte) count,
					ESTABLISH_STATUS, sEstablishStatus);
			

			socketOutputStream.writeByte((byte) 0);
						
			writeEndOfResponse(socketOutputStream);
		}
		catch(IOException e) {
			LogError("JCA specific establish response failed", e);
			throw e;
		}
	}
	
	
	public static void prepareAndSendByteBufferForAuthentication(DataOutputStream socketOutputStream, 
			String sessionId, String userName, String password, long timeoutVal, boolean anonymous)
			throws IOException, TLException {
		
		try {
			int count = 0;
			
			writeHeader(socketOutputStream, JCA_SPECIFIC_RESPONSE);
			
			socketOutputStream.writeByte(AUTHENTICATION_OPERATION);
			
			// Flag byte: 0 means credential parameters follow, and 1 means anonymous with nothing
			// more before the end of response.
			if (!anonymous) {
				socketOutputStream.writeByte(0);

				// Session ID is required, while user name and password are sent only when
				// non-null.
				if (sessionId != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							SESSION_ID, sessionId);
				} else {
					throw ExecutionException.requiredParameter("Session ID");
				}
				if (userName != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							USER_NAME, userName);
				}
				if (password != null) {
					count++;
					writeJCAParameter(socketOutputStream, (byte) count,
							PASSWORD, password);
				}

				// timeout is always sent
				String timeout= Long.toString(timeoutVal);
				// Even a timeout of 0 is sent, as "0", so the reader always finds a parsable
				// number here.
				count++;
				writeJCAParameter(socketOutputStream, (byte) count,
							TIMEOUT, timeout);

				// end of data chunk
				socketOutputStream.writeByte(0);
			}
			else {
				// is anonymous
				socketOutputStream.writeByte(1);
			}
			
			writeEndOfResponse(socketOutputStream);
		}
		catch(IOException e) {
			LogError("JCA specific authentication response failed", e);
			throw e;
		}
	}
	
		
	/**
	 * Lays out one parameter as id byte, int key length, the key through writeUTF, int value count
	 * (always 1), int value length, then the value and a zero chunk byte. For key "port" and value
	 * "5000" that is id, 4, "port", 1, 4, "5000", 0.
	 */
	private static void writeJCAParameter(DataOutputStream socketOutputStream, byte id, String key, String value)
												throws IOException {
		
		try {
			int numberOfValues = 1;
			// A null value is sent with length -1; the reader maps -1 back to null.
			int valLen = value != null ? value.length() : -1;
			// the end-of-data-chunk marker exists only if the value is not 
			// null or empty
			int readupEndDataChunk = 0;
			socketOutputStream.writeByte(id); // write id
			// The int is the key's char count; writeUTF adds its own two-byte length prefix, and
			// the reader uses this int only to check that it is positive.
			socketOutputStream.writeInt(key.length()); // write length of the
														// name
			if (key.length() > 0)
				socketOutputStream.writeUTF(key); // write the name
			socketOutputStream.writeInt(numberOfValues); // write value expected
			socketOutputStream.writeInt(valLen); // write the length of the
												 // value
			if (valLen > 0) {
				socketOutputStream.writeUTF(value); // write the value
				socketOutputStream.writeByte(readupEndDataChunk); // write the end of data chunk
			}
		}
		catch(IOException e) {
			LogError("writeJCAParameter:"+key+" failed", e);
			throw e;
		}
	}
	

	
	/**
	 * Returns only the recognized handshake settings; a name the sender left out is simply absent
	 * from the Properties.
	 */
	public static Properties readHandshakeResponse(DataInputStream socketInputStream)
			throws IOException, TLException {
		
		Properties props = new Properties();
		String name = null;
		String value = null;
		byte jcaResponseId = 0;
		
		try {
			byte b = readHeader(socketInputStream);
			
			// JCA connector parameters
			String jcaParams[] = {TIMEOUT_KEY, MAX_CONCRETE_KEY, LOCAL_PORT_KEY,
                                    MIN_CAPACITY_KEY, MAX_CAPACITY_KEY, MAX_IDLE_TIME_KEY, REMOTE_PORT_KEY, REMOTE_HOST_KEY};
						
			// An exception header means the server failed; its body is read so its formatted
			// messages can go into the thrown error.
			if (b == EXCEPTION_RESPONSE)
				throw ExecutionException.serverError( 
						ExceptionResponse.readExceptionResponse(
						socketInputStream, true).getFormatedMessages());
			
			else if (b == WARNING_RESPONSE) {
				// The warning body is read off the stream first, but a warning is still treated as
				// the wrong response.
				@SuppressWarnings("unused")
				WarningResponseData warnRes = WarningResponse.readWarningResponse(
						socketInputStream, true);
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			}
			else if (b != JCA_SPECIFIC_RESPONSE)
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			
			
			jcaResponseId = socketInputStream.readByte();
			if (jcaResponseId != HANDSHAKE_OPERATION)
				throw ExecutionException.unexpectedOperation(
						HANDSHAKE_OPERATION, jcaResponseId);
			
			// Each parameter begins with its id byte; the reader checks only that it is nonzero,
			// not that ids run in sequence.
			b = socketInputStream.readByte();	
			
			while (b != 0) {
				int len = socketInputStream.readInt(); // the length of the name
				if (len > 0)
					name = socketInputStream.readUTF();
				else 
					// invalid length 
					throw ExecutionException.invalidResponseParamNameLen(
							JCA_SPECIFIC_RESPONSE);

				// Exactly one value per parameter is supported, matching what writeJCAParameter
				// always sends.
				int expectedValues = socketInputStream.readInt();
				if (expectedValues != 1)
					throw ExecutionException.oneValueExpectedInResponse(name, 
							JCA_SPECIFIC_RESPONSE);
				
				len = socketInputStream.readInt(); // the len of the value
				// A positive length means a UTF value followed by a zero chunk byte; zero gives
				// "", and any negative length, not only -1, gives null.
				if (len > 0) {
					value = socketInputStream.readUTF();
					if (socketInputStream.readByte() != (byte) 0)
						throw ExecutionException.endOfDataChunkExpectedInResponse(
							name, JCA_SPECIFIC_RESPONSE);
				} else if (len == 0) {
					value = "";
				}
				else if (len == -1) {
					value = null;
				}
				else {
					value = null;
				}
				
				// The name must be one of jcaParams; if j runs off the end, no match was found. A
				// repeated name overwrites the earlier value.
				int j = 0;
				for (; j < jcaParams.length; j++) {
					if (name.equals(jcaParams[j])) {
						props.setProperty(jcaParams[j], value);
						break;
					}
				}
				
				// if not found, error
				if (j == jcaParams.length)
					throw ExecutionException.unknownResponseParam(name,
    					JCA_SPECIFIC_RESPONSE);

				b = socketInputStream.readByte();
			}
			
			// check end of response
			b = socketInputStream.readByte();
			// After the zero terminator, the very next byte must be the end-of-stream marker, or
			// the response is rejected.
			if (b != END_OF_STREAM_INDICATOR)
				throw ExecutionException.responseEosExpected(
    					JCA_SPECIFIC_RESPONSE, b);	
		}
		catch (IOException e) {
			LogError("readHandshakeResponse failed", e);
			throw e;
		} 

		return props;
	}
	
	
	/**
	 * Parses the same framing as the handshake reader, but only ESTABLISH_STATUS is allowed, and
	 * its text becomes the returned int.
	 */
	public static int readEstablishResponse(DataInputStream socketInputStream)
			throws IOException, TLException {
		
		// Kept as the result when the parameter list is empty.
		int status = ESTABLISH_SUCCESS;
		String name = null;
		String value = null;
		byte jcaResponseId = 0;
				
		try {
			byte b = readHeader(socketInputStream);
			
			// JCA connector parameters
			String jcaParams[] = {ESTABLISH_STATUS};
						
			if (b == EXCEPTION_RESPONSE)
				throw ExecutionException.serverError(
						ExceptionResponse.readExceptionResponse(
						socketInputStream, true).getFormatedMessages());
			
			else if (b == WARNING_RESPONSE) {
				@SuppressWarnings("unused")
				WarningResponseData warnRes = WarningResponse.readWarningResponse(
						socketInputStream, true);
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			}
			else if (b != JCA_SPECIFIC_RESPONSE)
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			
			
			jcaResponseId = socketInputStream.readByte();
			if (jcaResponseId != ESTABLISH_OPERATION)
				throw ExecutionException.unexpectedOperation(
						ESTABLISH_OPERATION, jcaResponseId);
			
			b = socketInputStream.readByte();	
			
			while (b != 0) {
				int len = socketInputStream.readInt(); // the length of the name
				if (len > 0)
					name = socketInputStream.readUTF();
				else 
					// invalid length 
					throw ExecutionException.invalidResponseParamNameLen(
							JCA_SPECIFIC_RESPONSE);

				int expectedValues = socketInputStream.readInt();
				if (expectedValues != 1)
					throw ExecutionException.oneValueExpectedInResponse(name, 
							JCA_SPECIFIC_RESPONSE);
				
				len = socketInputStream.readInt(); // the len of the value
				if (len > 0) {
					value = socketInputStream.readUTF();
					if (socketInputStream.readByte() != (byte) 0)
						throw ExecutionException.endOfDataChunkExpectedInResponse(
							name, JCA_SPECIFIC_RESPONSE);
				} else if (len == 0) {
					value = "";
				}
				else if (len == -1) {
					value = null;
				}
				else {
					value = null;
				}
				
				int j = 0;
				for (; j < jcaParams.length; j++) {
					if (name.equals(jcaParams[j])) {
						// The status text is parsed as a decimal int, so "1" yields
						// ESTABLISH_FAIL.
						if (name.equals(ESTABLISH_STATUS))
							status = Integer.parseInt(value);
						break;
					}
				}
				
				// if not found, error
				if (j == jcaParams.length)
					throw ExecutionException.unknownResponseParam(name,
    					JCA_SPECIFIC_RESPONSE);

				b = socketInputStream.readByte();
			}
			
			// check end of response
			b = socketInputStream.readByte();
			if (b != END_OF_STREAM_INDICATOR)
				throw ExecutionException.responseEosExpected(
    					JCA_SPECIFIC_RESPONSE, b);	
		}
		catch (IOException e) {
			LogError("readEstablishResponse failed", e);
			throw e;
		} 

		return status;
	}
	
	
	/**
	 * Returns null for an anonymous response, and otherwise an AuthenticationObject built from
	 * whatever credential parameters arrived.
	 */
	public static AuthenticationObject readAuthenticationResponse(DataInputStream socketInputStream)
			throws IOException, TLException {
		
		String userName = null;
		String password = null;
		long timeout = 0;
		String sessionId = null;
		String name = null;
		String value = null;
		byte jcaResponseId = 0;
		AuthenticationObject authenticationObject = null;
		
		try {
			byte b = readHeader(socketInputStream);
			
			// JCA connector parameters
			String jcaParams[] = {USER_NAME, PASSWORD, TIMEOUT, SESSION_ID};
						
			if (b == EXCEPTION_RESPONSE)
				throw ExecutionException.serverError( 
						ExceptionResponse.readExceptionResponse(
						socketInputStream, true).getFormatedMessages());
			
			else if (b == WARNING_RESPONSE) {
				@SuppressWarnings("unused")
				WarningResponseData warnRes = WarningResponse.readWarningResponse(
						socketInputStream, true);
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			}
			else if (b != JCA_SPECIFIC_RESPONSE)
				throw ExecutionException.unexpectedResponse(
						JCA_SPECIFIC_RESPONSE, b);
			
			
			jcaResponseId = socketInputStream.readByte();
			if (jcaResponseId != AUTHENTICATION_OPERATION)
				throw ExecutionException.unexpectedOperation(
						AUTHENTICATION_OPERATION, jcaResponseId);
			
			// Flag byte mirrors the sender: 0 means a parameter list follows, and any other value
			// skips straight to the end-of-stream check.
			byte anonymous = socketInputStream.readByte();
			if (anonymous == (byte) 0) {
				b = socketInputStream.readByte();	
				while (b != 0) {
					int len = socketInputStream.readInt(); // the length of the name
					if (len > 0)
						name = socketInputStream.readUTF();
					else 
						// invalid length 
						throw ExecutionException.invalidResponseParamNameLen(
								JCA_SPECIFIC_RESPONSE);

					int expectedValues = socketInputStream.readInt();
					if (expectedValues != 1)
						throw ExecutionException.oneValueExpectedInResponse(name, 
								JCA_SPECIFIC_RESPONSE);
					len = socketInputStream.readInt(); // the len of the value
					if (len > 0) {
						value = socketInputStream.readUTF();
						if (socketInputStream.readByte() != (byte) 0)
							throw ExecutionException.endOfDataChunkExpectedInResponse(
								name, JCA_SPECIFIC_RESPONSE);
					} else if (len == 0) {
						value = "";
					}
					else if (len == -1) {
						value = null;
					}
					else {
						value = null;
					}

					int j = 0;
					for (; j < jcaParams.length; j++) {
						if (name.equals(jcaParams[j])) {
							// The last branch catches TIMEOUT, since it is the only remaining name
							// in jcaParams; parameters that never arrive leave their field null,
							// or 0 for the timeout.
							if (name.equals(USER_NAME))
								userName = value;
							else if (name.equals(PASSWORD))
								password = value;
							else if (name.equals(SESSION_ID))
								sessionId = value;
							else
								// timeout
								timeout = Long.parseLong(value);
							break;
						}
					}
					// if not found, error
					if (j == jcaParams.length)
						throw ExecutionException.unknownResponseParam(name,
    					JCA_SPECIFIC_RESPONSE);
						
					b = socketInputStream.readByte();
				} // end while loop
				// Built only after the whole list is read, so parameters can arrive in any order.
				authenticationObject = new AuthenticationObject(sessionId, timeout, userName, password);
			} // end if non anonymous authentication	
				
			// check end of response
			b = socketInputStream.readByte();
			if (b != END_OF_STREAM_INDICATOR)
				throw ExecutionException.responseEosExpected(
    					JCA_SPECIFIC_RESPONSE, b);	
		}
		catch (IOException e) {
			LogError("readAuthenticationResponse failed", e);
			throw e;
		} 

		// Still null if the anonymous flag was set.
		return authenticationObject;
	}
}
