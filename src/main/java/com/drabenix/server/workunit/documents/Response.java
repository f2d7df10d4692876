package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLIOException;
import com.drabenix.error.system.ReadHeaderException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Response class contains header and other common constants and helper methods
 * for creating responses sent to the client.
 * 
 */
public abstract class Response
{
	/**
	 * These values are written as the last byte of every header, and readers compare that byte
	 * against them. Each value must stay distinct and must not change.
	 */
	public static final byte SESSION_RESPONSE = 0;
	public static final byte QUERY_RESULT_META_DATA_RESPONSE = 1;
    public static final byte QUERY_RESULT_DATA_RESPONSE = 2;
    public static final byte WARNING_RESPONSE = 3;
    public static final byte EXCEPTION_RESPONSE = 4;
    public static final byte JCA_SPECIFIC_RESPONSE = 5;
    
    /*	Indicator of NULL value in response (only for short values). */
    public static final short NULL_INDICATOR = -1;

    /*	Null object indicator */
    public static final byte NULL_OBJ_INDICATOR = 1;
    /*	Not null object indicator */
    public static final byte NOT_NULL_OBJ_INDICATOR = 0;

    /*	End of data stream response indicator */
    public static final byte END_OF_STREAM_INDICATOR = (byte) 0xFF;
    /**
     * The cast gives the short value -2, which is distinct from NULL_INDICATOR (-1). It is written
     * as a bare two-byte footer after query result data.
     */
    public static final short END_OF_DATA_STREAM_INDICATOR = (short) 0xFFFE;

    /*	End of object chunks indicator */
    public static final byte END_OF_CHUNKS_INDICATOR = 0x0;

    /*	End of list indicator (array, multimap) */
    public static final byte END_OF_LIST_INDICATOR = 0x0;

    /*	More chunks indicator */
    public static final byte MORE_CHUNKS_INDICATOR = 1;
    
    public static final String EXCEPTION_RESPONSE_MSG = "EXCEPTION_RESPONSE";
    public static final String WARNING_RESPONSE_MSG = "WARNING_RESPONSE";

    /**
     * The globally unique request ID generator.
     */
    private static int m_requestId = 0;

    /**
     * Writes the response header, which consists of:
     *   <ul>
     *       <li>4 bytes - the request ID</li>
     *       <li>1 byte  - the response type</li>
     *   </ul>
     * 
     * @param ds  The output stream to write data to.
     * @param eoc The end of response indicator. The header type.
     * 
     * @throws IOException  If an I/O error occurs.
     */
    protected static void writeHeader(DataOutputStream ds, byte eoc) throws IOException {
    	/* Generate a unique ID for the response. */
    	int requestID;
    	
    	// The increment runs under the class lock so that concurrent writers never get the same
    	// ID. As a Java int, it wraps to negative values after Integer.MAX_VALUE.
    	synchronized(Response.class) {
    		requestID = ++m_requestId;
    	}

    	try {
            /* Write the request ID. */
            ds.writeInt(requestID);

            /* Write the header type. */
            ds.writeByte(eoc);
        }
        catch(IOException e) {
            LogError("writeHeader failed", e);
            throw e;
        }
    }

    /**
     * Write a string to the output stream.
     * 
     * @param   ds      The output stream.
     * @param   str     The string to write.
     * 
     * @throws IOException  If an I/O error occurs.
     */
    protected static void writeStringData(DataOutputStream ds, String str) throws IOException {
        try {
            // The char count goes first, and writeUTF then adds its own two-byte byte-length.
            // Example: "abc" is written as 0x0003, then 0x0003, then three bytes. An empty string
            // is not NULL_INDICATOR, so it is written as 0x0000 followed by writeUTF's zero
            // length.
            short len = (str == null) ? Response.NULL_INDICATOR : (short) str.length();
            ds.writeShort(len);
            
            /*	If string is NULL there is no need to write it
             *	to the stream. */
            if (len != Response.NULL_INDICATOR) {
                ds.writeUTF(str);
            }
        }
        catch(IOException e) {
            LogError("writeStringData failed", e);
            throw e;
        }
    }

    /**
     * Writes the end of response marker to the end of the stream.
     * 
     * @param ds    The output stream to write data to.
     * 
     * @throws IOException  If an I/O error occurs.
     */
    protected static void writeEndOfResponse(DataOutputStream ds) throws IOException {
        try {
            /* Write the End Of Stream Indicator. */
            ds.writeByte(END_OF_STREAM_INDICATOR);
            // The flush makes sure the marker is sent now rather than held in a buffer.
            ds.flush();
        }
        catch(IOException e) {
            LogError("writeEndOfResponse failed", e);
            throw e;
        }
    }

    /**
     * Hook for errors that occur while creating a response; currently does nothing.
     * 
     * @param errMsg    The error message.
     * @param ex        The exception.
     */
    protected static void LogError(String errMsg, Exception ex) {
    }
    
    /**
     * Reads the header of any response. 
     * It is used when reader needs to know the kind of response without reading its body.
     * The header always starts with the 4 byte unique ID, which is meant to associate a response
     * with its parent request. The header ends with a single byte termination representing
     * the type of response. 
     * 
     * @param ds The input stream to read data from.
     *  
     * @return The response type.
     * 
     * @throws IOException
     */
    protected static byte readHeader(DataInputStream ds) throws IOException {
        try {
            /* Read the ID of the request, generated when writing to the request stream. */
            ds.readInt();
            // The request ID is read only to advance past it. Only the type byte reaches the
            // caller.
            return ds.readByte();
        }
        catch(IOException e) {
            LogError("readHeader failed", e);
            // Any read failure is reported as a ReadHeaderException that carries only the original
            // message.
            throw new TLIOException(new ReadHeaderException(e.getMessage()));
        }
    }
}
