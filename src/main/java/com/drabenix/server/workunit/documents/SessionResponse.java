/*
 * Builds and parses the binary session messages exchanged for logon, logoff, commit, rollback,
 * recover, transaction-parameter, begin and XA operations. Every written message is the session
 * header, one operation byte, an optional list of parameters ended by a zero byte, then the shared
 * end-of-response. The readers mirror that layout: they check the header, make sure the operation
 * byte matches the request, and return the logon session id in a SessionResponseData. The other
 * operations must carry no parameters.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SessionResponse extends Response {

    /**
     * Operation codes go in the byte after the header, and each reader checks that the peer echoes
     * the code it expects.
     */
    public final static byte LOGON_OPERATION = 0;
    public final static byte LOGOFF_OPERATION = 1;
    public final static byte COMMIT_OPERATION = 2;
    public final static byte ROLLBACK_OPERATION = 3;
    public final static byte RECOVER_OPERATION = 4;
    public final static byte TXN_PARAMS_OPERATION = 5;
    public final static byte BEGIN_OPERATION = 6;
    public final static byte XA_OPERATION = 7;
 

    public final static String SESSION_ID = "session-id";
  
    public static void prepareAndSendByteBufferForLogon(DataOutputStream byteWriter, String sessionId) throws IOException, TLException {
        try {
	
		// The null check runs before anything is written, so a missing id leaves no partial
		// message on the stream.
		if (sessionId == null)
			throw ExecutionException.requiredParameter("Session ID");

		// Pre-incremented below, so the single session-id parameter goes out with parameter type
		// 1.
		byte paramNum = 0;

		writeHeader(byteWriter, SESSION_RESPONSE);
		byteWriter.writeByte(LOGON_OPERATION);

		// parameters
		writeSessionParameter(byteWriter, ++paramNum, SESSION_ID, sessionId);

		// end of parameters
		byteWriter.writeByte(0);

		writeEndOfResponse(byteWriter);
	}
	catch (IOException e) {
		LogError("Session logon response failed", e);
		throw e;
	}		

    }
   
    public static void prepareAndSendByteBufferForLogoff(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, LOGOFF_OPERATION);
    }

    public static void prepareAndSendByteBufferForCommit(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, COMMIT_OPERATION);
    }

    public static void prepareAndSendByteBufferForRollback(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, ROLLBACK_OPERATION);

    }
    public static void prepareAndSendByteBufferForRecover(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, RECOVER_OPERATION);
    }
    public static void prepareAndSendByteBufferForTxParam(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, TXN_PARAMS_OPERATION);
    }
    public static void prepareAndSendByteBufferForBegin(DataOutputStream byteWriter)throws IOException{
        prepareAndSendByteBufferForNoParameter(byteWriter, BEGIN_OPERATION);
    }

    public static void prepareAndSendByteBufferForXAOperation(DataOutputStream byteWriter) throws IOException {
        prepareAndSendByteBufferForNoParameter(byteWriter, XA_OPERATION);

    }

    /**
     * Shared by every operation except logon: header, operation byte, a zero byte meaning "no
     * parameters", then the end-of-response.
     */
    private static void prepareAndSendByteBufferForNoParameter(DataOutputStream byteWriter, byte operationId) throws IOException {
        try {
	
		writeHeader(byteWriter, SESSION_RESPONSE);
		byteWriter.writeByte(operationId);

		// end of parameters
		byteWriter.writeByte(0);

		writeEndOfResponse(byteWriter);
	}
	catch (IOException e) {
		LogError("Session(OperationId:" + operationId + ") response failed", e);
		throw e;
	}		

    }
    /**
     * Writes one parameter as type byte, int name length, name, int 1, int value length, then the
     * value and a zero chunk terminator. Example: ("session-id", "abc") with type 1 gives byte 1,
     * int 10, writeUTF("session-id"), int 1, int 3, writeUTF("abc"), byte 0.
     */
    private static void writeSessionParameter(DataOutputStream byteWriter, byte paramType, String name, String value) throws IOException {
	try {
		final int NO_TRUNCATION = 1;
		final int END_OF_DATA_CHUNK = 0;

		int nameLen = name.length();
		// A null value is sent as length -1. For -1 or 0, neither the string nor the chunk
		// terminator is written.
		int valLen = value != null ? value.length() : -1;

		byteWriter.writeByte(paramType);
		byteWriter.writeInt(nameLen);

		if (nameLen > 0) {
			byteWriter.writeUTF(name);
		}

		// readLogonResponse rejects any value here other than 1.
		byteWriter.writeInt(NO_TRUNCATION);
		byteWriter.writeInt(valLen);

		if (valLen > 0) {
			byteWriter.writeUTF(value);
			byteWriter.writeByte(END_OF_DATA_CHUNK);

		}
	}

	catch (IOException e) {
		LogError("writeSessionParameter:" + name + " failed", e);

		throw e;
	}
    }

    /**
     * Unlike drainSessionResponse, this reads an int request id before the header byte and stores
     * it in the result. It then parses the logon parameters until a zero type byte appears.
     */
    public static SessionResponseData readLogonResponse(DataInputStream byteReader) throws IOException, TLException {
	
        
        int reqId;
	String paramName = null;
	String paramValue = null;
        SessionResponseData sessionResponseData = new SessionResponseData();
        
	try {
		reqId = byteReader.readInt();
		sessionResponseData.setRequestId(reqId);

		Byte responseHeader = byteReader.readByte();
		if (responseHeader == EXCEPTION_RESPONSE) {
			ExceptionResponseData exResponse = ExceptionResponse.readExceptionResponse(byteReader, true);
			// The return is reached only if rethrow completes normally.
			exResponse.rethrow();
			return null;
		} else if (responseHeader == WARNING_RESPONSE) {
			// The warning body is consumed before failing, because a warning is not a valid reply
			// to logon.
			WarningResponse.readWarningResponse(byteReader, true);
			throw ExecutionException.unexpectedResponse(SESSION_RESPONSE, responseHeader);
		} else if (responseHeader != SESSION_RESPONSE) {
			throw ExecutionException.unexpectedResponse(SESSION_RESPONSE, responseHeader);
		}

		Byte operationId = byteReader.readByte();
		if (operationId != LOGON_OPERATION) {
			throw ExecutionException.unexpectedOperation(LOGON_OPERATION, operationId);

		}

		// A parameter type byte of 0 ends the list. Any other value starts a parameter, and its
		// type value is not checked.
		for (Byte responseParamType = byteReader.readByte(); responseParamType != 0; responseParamType = byteReader.readByte()) {

			int len = byteReader.readInt();
			// The int name length is only checked to be positive. The name itself is read in
			// writeUTF format, which carries its own length prefix.
			if (len <= 0) {
				throw ExecutionException.invalidResponseParamNameLen(LOGON_OPERATION);

			}

			paramName = byteReader.readUTF();

			// read param value; exactly one value is expected
			int dataType = byteReader.readInt();
			if (dataType != 1) {
				throw ExecutionException.oneValueExpectedInResponse(paramName, LOGON_OPERATION);
			}

			len = byteReader.readInt();
			// Length > 0 reads the value plus a terminator byte. 0 yields "", and -1 or any other
			// negative value yields null.
			if (len > 0) {
				paramValue = byteReader.readUTF();

				if (byteReader.readByte() != END_OF_CHUNKS_INDICATOR) {
					throw ExecutionException.endOfDataChunkExpectedInResponse(paramName, LOGON_OPERATION);

				}

			} else if (len == 0) {
				paramValue = "";
			} else if (len == -1) {
				paramValue = null;
			} else {
				paramValue = null;
			}

			// Only session-id is accepted, and if it repeats, the last value wins.
			if (paramName.equals(SESSION_ID)) {
				sessionResponseData.setSessionId(paramValue);
			} else 
                            
				throw ExecutionException.unknownResponseParam(paramName, LOGON_OPERATION);

		}

		Byte eos = byteReader.readByte();
		if (eos != END_OF_STREAM_INDICATOR) {
			throw ExecutionException.responseEosExpected(LOGON_OPERATION, eos);

		}
	}
	catch (IOException e) {
		LogError("readLogonResponse failed", e);
		throw e;
	}

        return sessionResponseData;
    }


    /**
     * Unlike the other readers, this one also logs TLException failures before rethrowing them.
     */
    public static void readLogffResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, LOGOFF_OPERATION);
	}
	catch (IOException e) {
		LogError("readLogffResponse failed", e);
		throw e;
	}
	catch (TLException e) {
		LogError("readLogffResponse failed", e);
		throw e;
	}

    }

    public static void readCommitResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, COMMIT_OPERATION);
	}
	catch (IOException e) {
		LogError("readCommitResponse failed", e);
		throw e;
	}
    }

    public static void readRollbackResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, ROLLBACK_OPERATION);
	}
	catch (IOException e) {
		LogError("readRollbackResponse failed", e);
		throw e;
	}
    }

    
    public static void readRecoverResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, RECOVER_OPERATION);
	}
	catch (IOException e) {
		LogError("readRecoverResponse failed", e);
		throw e;
	}
    }
    
    public static void readTxnParamsResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, TXN_PARAMS_OPERATION);
	}
	catch (IOException e) {
		LogError("readTxnParamsResponse failed", e);
		throw e;
	}
    }
    public static void readBeginResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, BEGIN_OPERATION);
	}
	catch (IOException e) {
		LogError("readBeginResponse failed", e);
		throw e;
	}
    }

     public static void readXAResponse(DataInputStream byteReader) throws IOException, TLException {
	try {
		drainSessionResponse(byteReader, XA_OPERATION);
	}
	catch (IOException e) {
		LogError("readXAResponse failed", e);
		throw e;
	}
    }
   

    /**
     * Reads a reply that must be a session response for expectedOperation with no parameters.
     * Exception replies are rethrown and warning replies are consumed and then rejected.
     */
    public static void drainSessionResponse(DataInputStream byteReader, byte expectedOperation) throws IOException, TLException {
	try {
		Byte responseHeader = readHeader(byteReader);
		if (responseHeader == EXCEPTION_RESPONSE) {
			ExceptionResponseData exResponse = ExceptionResponse.readExceptionResponse(byteReader, true);
			exResponse.rethrow();
			return;
		} else if (responseHeader == WARNING_RESPONSE) {
			WarningResponse.readWarningResponse(byteReader, true);
			throw ExecutionException.unexpectedResponse(SESSION_RESPONSE, responseHeader);
		} else if (responseHeader != SESSION_RESPONSE) {
			throw ExecutionException.unexpectedResponse(SESSION_RESPONSE, responseHeader);
		}

		Byte operationId = byteReader.readByte();
		if (operationId != expectedOperation) {
			throw ExecutionException.unexpectedOperation(expectedOperation, operationId);

		}

		// check for parameters; we expect none
		Byte responseParamType = byteReader.readByte();
		// A non-zero byte here means the peer sent a parameter, which these operations do not
		// allow.
		if (responseParamType != 0) {
			// if got any parameters, report error
			throw ExecutionException.noResponseParamExpected(SESSION_RESPONSE);

		}

		Byte eos = byteReader.readByte();
		if (eos != END_OF_STREAM_INDICATOR) {
			throw ExecutionException.responseEosExpected(SESSION_RESPONSE, eos);

		}
	}
	catch (IOException e) {
		LogError("drainSessionResponse failed", e);
		throw e;
	}
    }
    
}
