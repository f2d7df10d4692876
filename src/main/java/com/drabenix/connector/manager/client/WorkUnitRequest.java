package com.drabenix.connector.manager.client;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.MultiplexingInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Serializes a work unit onto a DataOutputStream as a header, variables, numbered parameters, then
 * optional user data streams. Subclasses add their own parameters through
 * addRequestSpecificParameters.
 */
public  abstract  class  WorkUnitRequest  extends  Request
{
	private String m_query;
	private String m_loggingLevel;
	private String m_validatingVersion;

	private String m_function;


	/**
	 * -1 means unset, and the auto-commit parameter is then left out of the request, so -1 itself
	 * can never be sent. m_isolationLevel works the same way.
	 */
	private byte	m_autoCommit = -1;

	private byte	m_isolationLevel = -1;
	private String  m_characterEncoding;
	private String  m_binaryEncoding;
	private String  m_xmlSpace;
	/**
	 * -99 marks the decimal scale as unset, so a scale of -99 is never sent.
	 */
	private int 	m_decimalScale = PARAM_UNKNOWN_VALUE;

	private String m_inboundTransformation;

	private String m_outboundTransformation;

	private String m_xqueryFlagger;

	private String m_validationMode;

	private String m_baseURI;

	/**
	 * Unlike the other settings, cci is always sent. It defaults to 1.
	 */
	private byte m_cci = 1;

	private String m_noResult;

	private String m_errorReportingLevel;

	/**
	 * Each value is an Object[] of name, type and value strings. The map key is not written.
	 */
	private Map m_variables;
	
	private InputStream[] m_data = null;


	public static final String QUERY_STATEMENT = "statement";
	public static final String VALIDATING_VERSION = "valversion";
	public static final String FUNCTION = "function";
	public static final String STATEMENT_ID = "statement-id";
	public static final String AUTO_COMMIT = "auto-commit";
	public static final String ISOLATION_LEVEL = "tx-isolation";
	public static final String CCI = "cci";
	public static final String LOGGING_LEVEL = "http://www.rainingdata.com/TigerLogic/namespaces/tig,logging";
	public static final String CHARACTER_ENCODING = "http://www.rainingdata.com/TigerLogic/namespaces/tig,character-encoding";
	public static final String BINARY_ENCODING = "http://www.rainingdata.com/TigerLogic/namespaces/tig,binary-encoding";
	public static final String XML_SPACE = "xmlspace";
	public static final String DECIMAL_SCALE = "http://www.rainingdata.com/TigerLogic/namespaces/tig,decimal-digits";
	public static final String INBOUND_TRANSFORMATION = "http://www.rainingdata.com/TigerLogic/namespaces/tig,inbound-transformation";
	public static final String OUTBOUND_TRANSFORMATION = "http://www.rainingdata.com/TigerLogic/namespaces/tig,outbound-transformation";
	public static final String XQUERY_FLAGGER = "xquery-flagger";

	public static final String VALIDATION_MODE = "validation-mode";

	public static final String BASE_URI = "http://www.rainingdata.com/TigerLogic/namespaces/tig,base-uri";

	public static final String NO_RESULT="http://www.rainingdata.com/TigerLogic/namespaces,no-result";

	public static final String ERROR_REPORTING_LEVEL="http://www.rainingdata.com/TigerLogic/namespaces/tig,error-reporting-level";
	public static final String STRING_TYPE = "String";
	public static final String BYTE_TYPE = "byte";
	public static final String INT_TYPE = "int";


	// Field sizes used for the byte counts of parameter values in the protocol.
	public static final int OBJECT_SHELL_SIZE = 8;
	public static final int OBJREF_SIZE = 4;
	public static final int LONG_FIELD_SIZE = 8;
	public static final int INT_FIELD_SIZE = 4;
	public static final int SHORT_FIELD_SIZE = 2;
	public static final int CHAR_FIELD_SIZE = 2;
	public static final int BYTE_FIELD_SIZE = 1;
	public static final int BOOLEAN_FIELD_SIZE = 1;
	public static final int DOUBLE_FIELD_SIZE = 8;
	public static final int FLOAT_FIELD_SIZE = 4;

	// Binary protocol markers.
	public static final short END_OF_USER_INPUT_STREAM = -1;
	public static final short TRAILER_NONE = -1;
	/**
	 * Value 0 closes the variable list and the parameter list, and announces user data when
	 * streams follow.
	 */
	public static final short TRAILER_REMOTE = 0;

	public WorkUnitRequest(byte workUnitRequestType) {
		super(workUnitRequestType);
	}

	/**
	 * paramCount is the number of the last parameter already written, so an implementation should
	 * number its own parameters from paramCount + 1.
	 */
	protected abstract short addRequestSpecificParameters(DataOutputStream dataOutputStream, short paramCount) throws IOException, TLException;

	public void setBaseURI(String baseURI) {
		m_baseURI = baseURI;
	}

	public void setCharacterEncoding(String encoding) {
		m_characterEncoding = encoding;
	}

	public void setAutoCommit(byte autoCommit) {
		m_autoCommit = autoCommit;
	}

	public void setBinaryEncoding(String binaryEncoding) {
		m_binaryEncoding = binaryEncoding;
	}

	public void setDecimalScale(int decimalScale) {
		m_decimalScale = decimalScale;
	}

	public void setFunction(String function) {
		m_function = function;
	}

	public String getFunction() {
		return m_function;
	}


	public void setInboundTransformation(String transform) {
		m_inboundTransformation = transform;
	}

	public void setIsolationLevel(byte isolationLevel) {
		m_isolationLevel = isolationLevel;
	}

	public void setLoggingLevel(String loggingLevel) {
		m_loggingLevel = loggingLevel;
	}

	public void setOutboundTransformation(String transform) {
		m_outboundTransformation = transform;
	}

	public void setValidatingVersion(String validatingVersion)
	{
		m_validatingVersion = validatingVersion;
	}

	public void setValidationMode(String validationMode) {
		m_validationMode = validationMode;
	}

	public void setXMLSpace(String xmlSpace)
	{
		m_xmlSpace = xmlSpace;
	}

	public void setXQueryFlagger(String xqueryFlagger) {
		m_xqueryFlagger = xqueryFlagger;
	}

	public void setQuery(String query) {
		m_query = query;
	}

	public void setVariables(Map variables) {
		m_variables = variables;
	}
	/**
	 * Set the user data streams that this work unit request will be reading from.
	 *
	 * @param inputStreams An array of user streams; none of its entries may be null.
	 */
	public void setData(InputStream inputStreams[]) throws TLException {
		// Collects every null index before failing, so entries 1 and 3 give "index[1] index[3] ".
		// On failure m_data keeps its previous value.
		UnsyncStringBuffer sb = null;
		if (inputStreams != null && inputStreams.length > 0) {
			// Check that no null data.
			for (int i = 0; i < inputStreams.length; i++) {
				if (inputStreams[i] == null) {
					if (sb == null) {
						sb = new UnsyncStringBuffer();
					}
					sb.append("index[");
					sb.append(i);
					sb.append("] ");
				}
			}
			if (sb != null) {
				throw ExecutionException.invalidUserDataStreams(sb.toString());

			}

		}
		// A null or empty array is accepted and means no user data is sent.
		m_data = inputStreams;
	}

	public void setCci(boolean cci) {
		// Stored as a byte because it is sent as a one-byte parameter: true is 1, false is 0.
		m_cci = (cci ? (byte)1 : (byte)0);
	}

	public void setErrorReportingLevel(String errorReportingLevel) {
		m_errorReportingLevel = errorReportingLevel;
	}

	public void setNoResult(String noResult) {
		m_noResult = noResult;
	}

	/**
	 * Streams the request to the data output stream.
	 * @param dataOutputStream The data output stream to which data is written.
	 */
	@Override
	public void prepareAndSendByteBuffer(DataOutputStream dataOutputStream) throws IOException, TLException {

		try {
			int varCount = 0;
			Map.Entry entry;
			Object[] var;
			short numberOfParameters = 0;
			// No tags separate the sections, so their order is the format: header, variables,
			// trailer, parameters, trailer, then user data or its end marker.
			writeHeader(dataOutputStream);

			// Write out variables
			if (m_variables != null) {
				// Variables are numbered 1, 2, 3 and so on in the map's iteration order. The count
				// is cast to short.
				for (Iterator iterator = m_variables.entrySet().iterator(); iterator.hasNext();) {
					entry = (Map.Entry)iterator.next();
					var = (Object[])entry.getValue();
					varCount++;
					writeVariable(dataOutputStream, (short)varCount, (String)var[0],  (String)var[1], (String)var[2]);
				}

			}
			// End of variables.
			dataOutputStream.writeShort(TRAILER_REMOTE);

			// Parameters are numbered consecutively from 1 in this fixed order, and only set ones
			// are written. So the number a given parameter gets depends on which others are set.
			if (m_query != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, QUERY_STATEMENT, STRING_TYPE, m_query);
			}

			if (m_loggingLevel != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, LOGGING_LEVEL, STRING_TYPE, m_loggingLevel);
			}

			if (m_validatingVersion != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, VALIDATING_VERSION, STRING_TYPE, m_validatingVersion);
			}

			if (m_function != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, FUNCTION, STRING_TYPE, m_function);
			}

			if (m_autoCommit != -1) {
				numberOfParameters++;
				writeWorkUnitByteParameter(dataOutputStream, numberOfParameters, AUTO_COMMIT, BYTE_TYPE, m_autoCommit);
			}

			if (m_isolationLevel != -1) {
				numberOfParameters++;
				writeWorkUnitByteParameter(dataOutputStream, numberOfParameters, ISOLATION_LEVEL, BYTE_TYPE, m_isolationLevel);
			}

			if (m_characterEncoding != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, CHARACTER_ENCODING, STRING_TYPE, m_characterEncoding);
			}

			if (m_binaryEncoding != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, BINARY_ENCODING, STRING_TYPE, m_binaryEncoding);
			}

			if (m_xmlSpace != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, XML_SPACE, STRING_TYPE, m_xmlSpace);
			}

			if(m_decimalScale != PARAM_UNKNOWN_VALUE) {
				numberOfParameters++;
				writeWorkUnitIntegerParameter(dataOutputStream, numberOfParameters, DECIMAL_SCALE, INT_TYPE, m_decimalScale);
			}

			if (m_inboundTransformation != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, INBOUND_TRANSFORMATION, STRING_TYPE, m_inboundTransformation);
			}

			if (m_outboundTransformation != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, OUTBOUND_TRANSFORMATION, STRING_TYPE, m_outboundTransformation);
			}

			if (m_xqueryFlagger != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, XQUERY_FLAGGER, STRING_TYPE, m_xqueryFlagger);
			}

			if (m_validationMode != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, VALIDATION_MODE, STRING_TYPE, m_validationMode);
			}


			if (m_baseURI != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, BASE_URI, STRING_TYPE, m_baseURI);
			}

			// This is written unconditionally, so at least one parameter always precedes the
			// request-specific ones.
			numberOfParameters++;
			writeWorkUnitByteParameter(dataOutputStream, numberOfParameters, CCI, BYTE_TYPE, m_cci);

			if (m_noResult != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, NO_RESULT, STRING_TYPE, m_noResult);
			}

			if (m_errorReportingLevel != null) {
				numberOfParameters++;
				writeWorkUnitStringParameter(dataOutputStream, numberOfParameters, ERROR_REPORTING_LEVEL, STRING_TYPE, m_errorReportingLevel);
			}

			addRequestSpecificParameters(dataOutputStream, numberOfParameters);

			dataOutputStream.writeShort(TRAILER_REMOTE);

			// With data, a second 0 trailer precedes the raw stream bytes, and
			// writeInputStreamsData ends them with -1. Without data, -1 is written here, directly
			// followed by the end-of-request marker.
			if (m_data != null && m_data.length > 0) {
				dataOutputStream.writeShort(TRAILER_REMOTE);
				writeInputStreamsData(dataOutputStream, m_data);
				dataOutputStream.flush();
			} else {
				dataOutputStream.writeShort(END_OF_USER_INPUT_STREAM);
				writeEndOfRequest(dataOutputStream);
			}
		} catch (IOException ioe) {
			logError("Workunit request failed", ioe);
			throw ioe;
		} catch (TLException tle) {
			logError("Workunit request failed", tle);
			throw tle;
		}
	}



	/**
	 * Writes one variable. A value holding NUL characters is sent as several strings, one per
	 * NUL-separated piece. A null value is sent with a string count of zero and nothing after it.
	 */
	private void writeVariable(DataOutputStream dataOutputStream,
			short varNumber, String variable, String type, String value) throws IOException {
		try {


			int range, offset;
			int fieldBlock;

			int totalStringsExpected = 0;
			// Counts NUL separators. For example, "a\0b\0" has two separators and so gives three
			// strings, the last one empty.
			int posn = value != null? value.indexOf((char) 0) : -1;

			while (posn >= 0) {
				totalStringsExpected++;
				posn = value.indexOf((char) 0, posn + 1);
			}
			// A null value has no strings; otherwise there is one more string than separators.
			if (value != null) {
				totalStringsExpected++;
			}


			dataOutputStream.writeShort(varNumber);
			// Write parameter name, length then parameter name (again limitation due to UTF 8)
			dataOutputStream.writeInt(variable.length());
			dataOutputStream.writeUTF(variable);

			// Write parameter type(eg String, Int, Boolean etc) len then string
			dataOutputStream.writeInt(type.length());
			dataOutputStream.writeUTF(type);
			// Write parameter value count. ie. number of values for this parameter.

			dataOutputStream.writeInt(totalStringsExpected);

			if (value != null) {
				// Write each parameter value as a length followed by the value.

				posn = value.indexOf((char) 0);
				int startPosn = 0;
				String stringValue = null;
				while (posn >= 0) {
					// Each piece is its character length, then, only if non-empty, its text in
					// chunks, each followed by a continuation byte. An empty piece is just a zero
					// length.
					stringValue = value.substring(startPosn, posn);
					range = stringValue.length();
					dataOutputStream.writeInt(range);

					if (range > 0){
						// writeUTF carries a two-byte length, so long pieces go out in chunks (see
						// chunkEnd). For example, 140000 ASCII characters are sent as two chunks
						// of 65500 each flagged 1, then a final 9000 flagged 0.
						if (chunkEnd(stringValue, 0) < range) {
							offset = 0;
							do {
								fieldBlock = chunkEnd(stringValue, offset);

								// Split value string into chunks writeUTF can carry.
								dataOutputStream.writeUTF(stringValue.substring(offset,fieldBlock));
								// Write if string continues.
								dataOutputStream.writeByte(MORE_CHUNKS_INDICATOR);

								offset = fieldBlock;
							} while (chunkEnd(stringValue, offset) < range); // should have at least 1 char left to convert to UTF8

							dataOutputStream.writeUTF(stringValue.substring(offset));
							// Write if string continues.
							dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
						} else {
							// no fancy stuff needed.
							dataOutputStream.writeUTF(stringValue);
							// Write if string continues.
							dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
						}

					}

					startPosn = posn + 1;
					posn = value.indexOf((char) 0, startPosn);
				}

				// get final string typically the only string.
				stringValue = value.substring(startPosn, value.length());
				range = stringValue.length();
				dataOutputStream.writeInt(range);


				if (range > 0) {
					if (chunkEnd(stringValue, 0) < range) {
						offset = 0;
						do {
							fieldBlock = chunkEnd(stringValue, offset);

							// Split value string into chunks writeUTF can carry.
							dataOutputStream.writeUTF(stringValue.substring(offset,fieldBlock));
							// Write if string continues.
							dataOutputStream.writeByte(MORE_CHUNKS_INDICATOR);

							offset = fieldBlock;
						} while (chunkEnd(stringValue, offset) < range); // should have at least 1 char left to convert to UTF8

						dataOutputStream.writeUTF(stringValue.substring(offset));
						// Write if string continues.
						dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
					} else {
						// no fancy stuff needed.
						dataOutputStream.writeUTF(stringValue);
						// Write if string continues.
						dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
					}

				}
			}


		} catch (IOException ioe) {
			logError("writeVariable:" + variable + " failed", ioe);
			throw ioe;
		}
	}

	/**
	 * Write a single value String parameter.
	 *
	 * @param dataOutputStream The data output stream to which data is written.
	 * @param paramName The name of the work unit parameter.
	 * @param paramValue The value of the work unit parameter.
	 */
	protected void writeWorkUnitStringParameter(DataOutputStream dataOutputStream,
			short paramNum,
			String paramName, String paramType, String paramValue) throws IOException {
		try {
			int range, offset;
			int fieldBlock;
			short paramValues = 1;
			dataOutputStream.writeShort(paramNum);

			// Write parameter name, length then parameter name (again limitation due to UTF 8)
			dataOutputStream.writeInt(paramName.length());
			dataOutputStream.writeUTF(paramName);
			// write param type name
			dataOutputStream.writeInt(paramType.length());
			dataOutputStream.writeUTF(paramType);

			// Write parameter value count. ie. number of values for this parameter.
			dataOutputStream.writeInt(paramValues);
			// Write the number of characters of the parameter value, -1 for null.
			range = paramValue != null? paramValue.length(): -1;
			dataOutputStream.writeInt(range);
			// Only lengths above zero are followed by text. For -1 or 0 the parameter ends at the
			// length. The chunking matches writeVariable, so 131000 ASCII characters go out as one
			// 65500 chunk flagged 1 and a final 65500 chunk flagged 0.
			if (range > 0 && chunkEnd(paramValue, 0) < range) {
				offset = 0;
				do {
					fieldBlock = chunkEnd(paramValue, offset);

					// Split value string into chunks writeUTF can carry.
					dataOutputStream.writeUTF(paramValue.substring(offset,fieldBlock));
					// Write if parameter value continues.
					dataOutputStream.writeByte(MORE_CHUNKS_INDICATOR);

					offset = fieldBlock;
				} while (chunkEnd(paramValue, offset) < range); // should have at least 1 char left to convert to UTF8

				dataOutputStream.writeUTF(paramValue.substring(offset));
				// Write if parameter value continues.
				dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);

			} else if (range > 0) {
				// no fancy stuff needed.
				dataOutputStream.writeUTF(paramValue);
				// Write if parameter value continues.
				dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
			}
		} catch (IOException ioe) {
			logError("writeWorkUnitStringParameter:" + paramName + " failed", ioe);
			throw ioe;
		}
	}


	/**
	 * End of the chunk of value that starts at offset: at most 65500 characters, and no more than
	 * the 65535 bytes one writeUTF carries (one to three bytes a character).
	 */
	private static int chunkEnd(String value, int offset) {
		int end = Math.min(value.length(), offset + PARAM_CHUNK_SIZE);
		int bytes = 0;
		for (int i = offset; i < end; i++) {
			char c = value.charAt(i);
			bytes += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
			if (bytes > 65535)
				return i;
		}
		return end;
	}

	/**
	 * Write a single value byte parameter.
	 *
	 * @param dataOutputStream The data output stream to which data is written.
	 * @param paramName The name of the work unit parameter.
	 * @param paramValue The value of the work unit parameter.
	 */
	protected void writeWorkUnitByteParameter(DataOutputStream dataOutputStream,
			short paramNum,
			String paramName, String paramType, byte paramValue) throws IOException {

		try {
			short paramValues = 1;
			// The length is always 1 for a single byte value, so the value and its trailing 0 flag
			// are always written.
			int bytesToWrite = paramValues * BYTE_FIELD_SIZE;
			dataOutputStream.writeShort(paramNum);

			// Write parameter name, length then parameter name (again limitation due to UTF 8)
			dataOutputStream.writeInt(paramName.length());
			dataOutputStream.writeUTF(paramName);
			// Write parameter type, length then type name
			dataOutputStream.writeInt(paramType.length());
			dataOutputStream.writeUTF(paramType);

			// Write parameter value count. ie. number of values for this parameter.
			dataOutputStream.writeInt(paramValues);
			// Write bytes to parameter
			dataOutputStream.writeInt(bytesToWrite);

			if (bytesToWrite > 0) {
				dataOutputStream.writeByte(paramValue);
				dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
			}
		} catch (IOException ioe) {
			logError("writeWorkUnitByteParameter:" + paramName + " failed", ioe);
			throw ioe;
		}
	}


	/**
	 * Write a single value int parameter.
	 *
	 * @param dataOutputStream The data output stream to which data is written.
	 * @param paramName The name of the work unit parameter.
	 * @param paramValue The value of the work unit parameter.
	 */
	protected void writeWorkUnitIntegerParameter(DataOutputStream dataOutputStream,
			short paramNum,
			String paramName, String paramType, int paramValue) throws IOException {
		try {
			short paramValues = 1;
			// One int takes 4 bytes. As with the other parameter kinds, the value is followed by a
			// 0 flag byte.
			int bytesToWrite = paramValues * INT_FIELD_SIZE;
			dataOutputStream.writeShort(paramNum);

			// Write parameter name, length then parameter name (again limitation due to UTF 8)
			dataOutputStream.writeInt(paramName.length());
			dataOutputStream.writeUTF(paramName);
			// Write parameter type, length then type name
			dataOutputStream.writeInt(paramType.length());
			dataOutputStream.writeUTF(paramType);

			// Write parameter value count. ie. number of values for this parameter.
			dataOutputStream.writeInt(paramValues);
			// Write bytes to parameter
			dataOutputStream.writeInt(bytesToWrite);

			if (bytesToWrite > 0) {
				dataOutputStream.writeInt(paramValue);
				dataOutputStream.writeByte(END_OF_CHUNKS_INDICATOR);
			}
		} catch (IOException ioe) {
			logError("writeWorkUnitIntegerParameter:" + paramName + " failed", ioe);
			throw ioe;
		}
	}

	/**
	 * Write all the contents of a MultiplexingInputStream to the data output stream.
	 *
	 * @param dataOutputStream The data output stream to which data is written.
	 * @param inputStreams The list of stream to which data will be read from and written.
	 */
	protected void writeInputStreamsData(DataOutputStream dataOutputStream, InputStream[] inputStreams) throws IOException {
		try {
			// Reads the streams through one MultiplexingInputStream and copies them as raw bytes,
			// in blocks of up to 1024, with no length prefix.
			MultiplexingInputStream multiplexingInputStream = new MultiplexingInputStream(inputStreams);
			try {
			int count;
			byte[] buffer = new byte[INPUT_STREAM_CHUNK_SIZE];
			count = multiplexingInputStream.read(buffer);

			while(count != -1) {
				dataOutputStream.write(buffer,0,count);
				count = multiplexingInputStream.read(buffer);
			}

			// Marks the end of the user data once read returns -1.
			dataOutputStream.writeShort(END_OF_USER_INPUT_STREAM);
			} finally {
				// The user streams are closed on failure too.
				multiplexingInputStream.close();
			}

		} catch (IOException ioe) {
			logError("writeInputStreamsData failed", ioe);
			throw ioe;
		}
	}
}
