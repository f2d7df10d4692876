package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.error.eis.ExecutionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ResultDataResponse class is designed to handle any QUERY_RESULT_DATA
 * type of responses that are sent to the client.
 * 
 */
public class ResultDataResponse extends Response {
    /**
     * Default constructor for the ResultDataResponse class.
     */
    public ResultDataResponse() {
        super();
    }
    
	/**
	 * Writes the header of a QUERY_RESULT_DATA_RESPONSE.
	 * 
	 * @param ds The output stream to write data to.
	 * 
	 * @throws IOException  If an I/O error occurs.
	 */
	public static void prepareAndSendByteBufferForResultHeader(DataOutputStream ds) throws IOException {
		try {
		    /* Write the header. */
			writeHeader(ds, QUERY_RESULT_DATA_RESPONSE);
		}
		catch(IOException e) {
		    LogError("Result data header response failed", e);
			throw e;
		}
	}

    /**
     * Prepare and write the footer for a query result data response.
     * 
     * @param ds    The output stream.
     * 
     * @throws IOException  If an I/O error occurs.
     */
    public static void prepareAndSendByteBufferForResultFooter(DataOutputStream ds) throws IOException {
        try {
			/*	Write End Of Data Stream Indicator into the response. */
			ds.writeShort(END_OF_DATA_STREAM_INDICATOR);
			ds.flush();
        }
        catch(IOException e) {
            LogError("Result data footer response failed", e);
            throw e;
        }
    }

	/**
     * Reads the query result data header of any query result. 
     * The header always starts with the 4 byte unique ID, which is meant to associate a response 
     * with its parent request. The header ends with a single byte termination representing 
     * the type of response. 
     * 
     * @param ds The input stream to read data from.
     *  
     * @return The response type - if successful, or the warning response if one occurred.
     * 
	 * @exception IOException  If an I/O error occurs.
	 * @exception TLException  If the server sent an exception response or an unexpected response.
	 */
	public static byte readResultDataHeader(DataInputStream ds) throws IOException, TLException {
		// -1 matches none of the response types.
		byte eoc = -1;

        try {
            /*	Read the header. */
            eoc = readHeader(ds);
            
			/*	If an exception occurred read and handle it. */
			if (eoc == Response.EXCEPTION_RESPONSE) {
				/*	Read and process an exception. */
                ExceptionResponseData exd = ExceptionResponse.readExceptionResponse(ds, true);
                // The exception body is read from the stream before the error is thrown.
                throw ExecutionException.serverError(exd.getFormatedMessages());
			}
			else if (eoc == Response.WARNING_RESPONSE) {
				/*	A warning occurred, but the stream is OK. */
				return eoc;
			}
			else if (eoc != Response.QUERY_RESULT_DATA_RESPONSE) {
				// Any type other than data, warning or exception is rejected here.
				throw ExecutionException.unexpectedResponse(Response.QUERY_RESULT_DATA_RESPONSE, eoc);
			}
		}
		catch(IOException e) {
            LogError("readResultDataHeader failed", e);
			throw e;
		}
		
		// Only QUERY_RESULT_DATA_RESPONSE reaches this point, because a warning returns earlier
		// without any body being read.
		return eoc;
	}
	
	/**
     * Reads the end of data stream mark of any query output stream. 
     * All query output streams responses have the termination marked with an end of the 
     * stream indicator. 
     * 
     * @param ds The input stream to read data from.
     * 
     * @throws IOException
     * @throws TLException
     */
	public static void readResultDataFooter(DataInputStream ds) throws IOException, TLException {
		/*	Initialise the footer to an incorrect value. */
		short eods = NULL_INDICATOR;

		try {
			/* Read the footer. */
			eods = ds.readShort();
			// The value read must equal (short) 0xFFFE, which is -2.
			if (eods != END_OF_DATA_STREAM_INDICATOR) {
				// The byte cast keeps only the low eight bits. Example: 0x1234 is reported as
				// 0x34.
				throw ExecutionException.responseEosExpected(Response.QUERY_RESULT_DATA_RESPONSE, (byte) eods);
			}
		}
		catch(IOException e) {
            LogError("readResultDataFooter failed", e);
			throw e;
		}
	}
}
