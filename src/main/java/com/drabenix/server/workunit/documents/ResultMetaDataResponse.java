package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The ResultMetaDataResponse class is designed to handle any QUERY_RESULT_META_DATA 
 * type of responses that are sent to the client.
 * 
 */
public class ResultMetaDataResponse extends Response {
	/**
	 * These type names are written to the stream, and the reader accepts only these two.
	 */
	public static final String STRING_TYPE = "String";
	public static final String BOOLEAN_TYPE = "boolean";

	public static final int BOOLEAN_FIELD_SIZE = 1;

	/**
	 * Only these four keys are read from the map. Any other entries are ignored when writing.
	 */
	private static final String META_DATA_IS_XML = "is-xml";
	private static final String META_DATA_CONTENT_TYPE = "content-type";
	private static final String META_DATA_STATEMENT_ID = "statement-id";
	private static final String META_DATA_REQUEST_ID = "request-id";

	/**
	 * Default constructor for the ResultMetaDataResponse class.
	 */
	public ResultMetaDataResponse() {
		super();
	}

	/**
	 * Prepare and send the response back to the client.
	 * 
	 * @param ds
	 *            The output stream.
	 * @param metaDataParameters
	 *            A Map of meta-data parameters.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	public static void prepareAndSendByteBuffer(DataOutputStream ds, Map metaDataParameters) throws IOException,
			TLException {
		// The layout is: header, numbered parameters, a zero short, then the end-of-stream byte.
		try {
			int paramsNum = 0;

			/* Write the header. */
			writeHeader(ds, QUERY_RESULT_META_DATA_RESPONSE);

			/* Write the is-xml parameter. */
			Boolean isXml = (Boolean) metaDataParameters.get(META_DATA_IS_XML);
			// The header is already on the stream when this is thrown.
			if (isXml == null) {
				throw ExecutionException.requiredParameter("isXML");
			}
			// Numbering starts at 1 because the reader stops at a zero parameter number.
			paramsNum = 1;
			writeMetaDataBooleanParameter(ds, (short) paramsNum, META_DATA_IS_XML, BOOLEAN_TYPE, isXml);

			/* Write the content-type. */
			String contentType = (String) metaDataParameters.get(META_DATA_CONTENT_TYPE);
			if (contentType != null) {
				// The numbers stay consecutive when optional parameters are skipped. Example:
				// without content-type, statement-id is number 2.
				paramsNum++;
				writeMetaDataStringParameter(ds, (short) paramsNum, META_DATA_CONTENT_TYPE, STRING_TYPE, contentType);
			}

			/* Write the statement ID. */
			String statementID = (String) metaDataParameters.get(META_DATA_STATEMENT_ID);
			if (statementID == null) {
				throw ExecutionException.requiredParameter("Statement ID");
			}
			paramsNum++;
			writeMetaDataStringParameter(ds, (short) paramsNum, META_DATA_STATEMENT_ID, STRING_TYPE, statementID);

			/* Write the request ID. */
			String requestID = (String) metaDataParameters.get(META_DATA_REQUEST_ID);
			if (requestID != null) {
				paramsNum++;
				writeMetaDataStringParameter(ds, (short) paramsNum, META_DATA_REQUEST_ID, STRING_TYPE, requestID);
			}

			/* Write End Of Parameters Indicator into the buffer output stream. */
			ds.writeShort(0);

			/* Write the end of the response. */
			writeEndOfResponse(ds);
		}
		catch (IOException e) {
			LogError("Result metadata response failed", e);
			throw e;
		}
	}

	/**
	 * Writes a boolean meta-data parameter to the stream.
	 * 
	 * @param ds
	 *            The output stream.
	 * @param paramNumber
	 *            The parameter number.
	 * @param paramName
	 *            The parameter name.
	 * @param paramType
	 *            The parameter type.
	 * @param paramValue
	 *            The parameter value.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	private static void writeMetaDataBooleanParameter(DataOutputStream ds, short paramNumber, String paramName,
			String paramType, boolean paramValue) throws IOException {
		try {
			int valuesNum = 1;
			byte endDataChunk = END_OF_CHUNKS_INDICATOR;
			// A boolean value is a size of 1, one boolean byte, then the end-of-chunk byte.
			int fieldSize = BOOLEAN_FIELD_SIZE;

			/* Write the name to the buffer output stream. */
			ds.writeShort(paramNumber);

			/* Write the parameter name to the buffer output stream. */
			ds.writeInt(paramName.length());
			// The int holds the char count, and writeUTF adds its own length. An empty name writes
			// only the zero int, which the reader rejects.
			if (paramName.length() > 0) {
				ds.writeUTF(paramName);
			}

			/* Write the parameter type to the buffer output stream. */
			ds.writeInt(paramType.length());
			if (paramType.length() > 0) {
				ds.writeUTF(paramType);
			}

			/* Write the number of values to the buffer output stream. */
			ds.writeInt(valuesNum);

			/* Write the value size to the buffer output stream. */
			ds.writeInt(fieldSize);

			/* Write the value to the buffer output stream. */
			if (fieldSize > 0) {
				/*	Write the boolean value into the stream. */
				ds.writeBoolean(paramValue);
				
				/* Write End Of Data Chunk into the response. */
				ds.writeByte(endDataChunk);
			}
		}
		catch (IOException e) {
			LogError("writeMetaDataBooleanParameter:" + paramName + " failed", e);
			throw e;
		}
	}

	/**
	 * Writes a string meta-data parameter to the stream.
	 * 
	 * @param ds
	 *            The output stream.
	 * @param paramNumber
	 *            The parameter number.
	 * @param paramName
	 *            The parameter name.
	 * @param paramType
	 *            The parameter type.
	 * @param paramValue
	 *            The parameter value.
	 * 
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	private static void writeMetaDataStringParameter(DataOutputStream ds, short paramNumber, String paramName,
			String paramType, String paramValue) throws IOException {
		try {
			int valuesNum = 1;
			byte endDataChunk = END_OF_CHUNKS_INDICATOR;
			int fieldSize = 0;

			/* Determine the size of the field. */
			if (paramValue != null) {
				// The size is a char count. An empty value writes size 0 and no body, and the
				// reader turns it into "". A null value writes NULL_INDICATOR, which the reader
				// turns into null.
				fieldSize = paramValue.length();
			}
			else {
				fieldSize = NULL_INDICATOR;
			}

			/* Write the name to the buffer output stream. */
			ds.writeShort(paramNumber);

			/* Write the parameter name to the buffer output stream. */
			ds.writeInt(paramName.length());
			if (paramName.length() > 0) {
				ds.writeUTF(paramName);
			}

			/* Write the parameter type to the buffer output stream. */
			ds.writeInt(paramType.length());
			if (paramType.length() > 0) {
				ds.writeUTF(paramType);
			}

			/* Write the number of values to the buffer output stream. */
			ds.writeInt(valuesNum);

			/* Write the value size to the buffer output stream. */
			ds.writeInt(fieldSize);

			/* Write the value to the buffer output stream. */
			if (fieldSize > 0) {
				/*	Write the value into the stream. */
				ds.writeUTF(paramValue);
				
				/* Write End Of Data Chunk into the response. */
				ds.writeByte(endDataChunk);
			}
		}
		catch (IOException e) {
			LogError("writeMetaDataStringParameter:" + paramName + " failed", e);
			throw e;
		}
	}

	/**
	 * Handles the reading of the meta data part of a query result. The stream of meta
	 * data parameters is read and handled until an end of stream is reached.
	 * 
	 * @param ds
	 *            The input stream to read data from.
	 * 
	 * @return A Map containing the meta data parameters: key - the name of the
	 *         parameter, value - the value of the parameter, represented as an instance
	 *         of one of the supported classes.
	 * 
	 * @exception IOException
	 *                If an I/O error occurs.
	 * @exception TLException
	 */
	public static Map readResultMetaData(DataInputStream ds) throws IOException, TLException {
		Map metaData = new HashMap();

		try {
			/* Read the stream header. */
			byte eoc = readHeader(ds);

			/*	If an exception occurred read and handle it. */
			if (eoc == Response.EXCEPTION_RESPONSE) {
				/*	Read and process an exception. */
                ExceptionResponseData exd = ExceptionResponse.readExceptionResponse(ds, true);
                
				/*	Throw the server exception message. */
				throw new TLIOException(exd.getCodes()[0], new ResponseException(exd.getCodes()[0], exd.getMessages()[0]));
			}
			else if (eoc == Response.WARNING_RESPONSE) {
				/*	A warning occurred. Set the warning in the result meta data. */
				metaData.clear();
				
                // In the warning case, the map holds only WARNING_RESPONSE_MSG mapped to null. No
                // further bytes are consumed, including the end-of-stream byte.
                if (eoc == Response.WARNING_RESPONSE) {
                    /* A warning occurred. */
                    metaData.put(Response.WARNING_RESPONSE_MSG, null);
                }
                    
				return metaData;
			}
			else if (eoc != Response.QUERY_RESULT_META_DATA_RESPONSE) {
				throw ExecutionException.unexpectedResponse(Response.QUERY_RESULT_META_DATA_RESPONSE, eoc);
			}

			/*	Read header.
			 *	Until we reach end of stream. */
			short header = ds.readShort();
			// A zero parameter number ends the list. Non-zero numbers are not checked for order.
			while ((header != 0)) {
			    
				int paramNameSize = ds.readInt();
                if (paramNameSize <= 0) {
                    /* If the parameter name size is not positive number throw an exception. */
                    throw ExecutionException.invalidResponseParamNameLen(Response.QUERY_RESULT_META_DATA_RESPONSE);
                }
                
				// The int size only gates the read. The name itself is read using writeUTF's own
				// length prefix.
				String paramName = ds.readUTF();

				int paramTypeSize = ds.readInt();
                if (paramTypeSize <= 0) {
                    /* If the type  size is not positive number throw an exception. */
                    throw ExecutionException.invalidTypeNameLen(paramName);
                }
                
				/*	Read the parameter type. */
				String paramType = ds.readUTF();
				
                /* Read the number of values. */
                int valuesNum = ds.readInt();
                if (valuesNum != 1) {
					throw ExecutionException.oneValueExpectedInResponse(paramName,
							Response.QUERY_RESULT_META_DATA_RESPONSE);
                }
                
                Object paramValue = null;
                
				/* Read the value size. */
				int fieldSize = ds.readInt();

                // Any positive size only means a value is present. The declared type, not the
                // size, decides how many bytes are read.
                if (fieldSize > 0) {
					/* Read the value of the parameter. */
					if (paramType.equals(STRING_TYPE)) {
						paramValue = ds.readUTF();
					}
					else if (paramType.equals(BOOLEAN_TYPE)) {
						// A boolean is kept as a string here and converted back when it is stored
						// in the map.
						paramValue = Boolean.toString(ds.readBoolean());
					}
					else {
						throw ExecutionException.invalidParamType(paramType);
					}

					/* Check for for End Of Data Chunk after the read data. */
					byte endChunkbyte = ds.readByte();
					if (endChunkbyte != Response.END_OF_CHUNKS_INDICATOR) {
						throw ExecutionException.endOfDataChunkExpectedInResponse(
								paramName, Response.QUERY_RESULT_META_DATA_RESPONSE);
					}
                }
                else if (fieldSize == 0) {
                    /* There is nothing to read if value size is zero so set it to empty string. */
                    paramValue = "";
                }
                else if (fieldSize == Response.NULL_INDICATOR) {
                    /* See if the value is NULL. */
                    /* Set the parameter value to null. */
                    paramValue = null;
                }
                
				/*	Add a new meta data parameter. */
				if (paramName.equals(META_DATA_IS_XML)) {
					// Boolean.valueOf returns false for null or "", so an empty or null is-xml
					// value becomes FALSE.
					metaData.put(META_DATA_IS_XML, Boolean.valueOf((String) paramValue));
				}
				else if (paramName.equals(META_DATA_CONTENT_TYPE)) {
					metaData.put(META_DATA_CONTENT_TYPE, paramValue);
				}
				else if (paramName.equals(META_DATA_STATEMENT_ID)) {
					metaData.put(META_DATA_STATEMENT_ID, paramValue);
				}
				else if (paramName.equals(META_DATA_REQUEST_ID)) {
					metaData.put(META_DATA_REQUEST_ID, paramValue);
				}
				else {
					// Parameter names outside the four known ones fail the whole read.
					throw ExecutionException.unknownResponseParam(paramName,
							Response.QUERY_RESULT_META_DATA_RESPONSE);
				}

				/*	Read the next header. */
				header = ds.readShort();
			}

			/*	Check for End Of Stream Indicator. */
			byte eods = ds.readByte();
			// Exactly one END_OF_STREAM_INDICATOR byte must follow the zero short, matching
			// writeEndOfResponse.
			if (eods != Response.END_OF_STREAM_INDICATOR) {
				throw ExecutionException.responseEosExpected(Response.QUERY_RESULT_META_DATA_RESPONSE,
						eods);
			}
		}
		catch (IOException e) {
			LogError("readResultMetaData failed", e);
			throw e;
		}
		return metaData;
	}
}
