/*
 * Writes and reads an exception response frame: a header from Response, a count byte, then for
 * each entry a code-length byte with the code and a message-length int with the message, and
 * finally an end-of-response marker. prepareAndSendByteBuffer produces this layout through
 * writeException, and readExceptionResponse consumes the same fields in the same order into an
 * ExceptionResponseData, so a change to one side must be made to the other. I/O failures on either
 * side are passed to LogError and then rethrown unchanged.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.eis.ExecutionException;

public class ExceptionResponse extends Response
{
    /**
     * This is a utility method for creating and sending an exception response.
     * It writes the header, each error code and message, and the end of
     * response marker to the given stream.
     *
     * @param   dataOutputStream    The stream that the exception data will be written to
     * @param   errorCodes           The array of error codes
     * @param   errorMessages       The array of error messages
     */
    public static void prepareAndSendByteBuffer(java.io.DataOutputStream dataOutputStream, java.lang.String[] errorCodes,
                                                java.lang.String[] errorMessages) throws java.io.IOException
    {
        // These checks run only when assertions are enabled; otherwise null arguments fail later
        // with a NullPointerException.
        assert dataOutputStream != null : "ExceptionResponse::prepareAndSendByteBuffer(): dataOutputStream is null.";
        assert errorCodes != null : "ExceptionResponse::prepareAndSendByteBuffer(): errorCodes is null.";
        assert errorMessages != null : "ExceptionResponse::prepareAndSendByteBuffer(): errorMessages is null.";

        try
        {
            // Response header
            Response.writeHeader(dataOutputStream, Response.EXCEPTION_RESPONSE);
            // Only the low eight bits of the count are written, and the reader reads it as a
            // signed byte, so counts must stay within 0 to 127 to be read back.
            dataOutputStream.writeByte(errorCodes.length);

            for (int i = 0; i < errorCodes.length; i++)
            {
                // errorMessages must have at least as many entries as errorCodes, since both
                // arrays are indexed by i.
                writeException(dataOutputStream, errorCodes[i], errorMessages[i]);
            }

            Response.writeEndOfResponse(dataOutputStream);
        }
        catch (java.io.IOException ioe)
        {
            LogError("Exception response failed", ioe);
            throw ioe;
        }
    }

    private static void writeException(java.io.DataOutputStream dataOutputStream, java.lang.String errorCode,
                                       java.lang.String errorMessage) throws java.io.IOException
    {
        try
        {
            // The length is cast to a byte and only tested for being positive, so a code of 200
            // characters becomes -56 and is not written; the reader tests the same signed byte and
            // substitutes an empty string.
            byte errorCodeLength = (byte) ((errorCode != null) ? errorCode.length() : 0);
            int errorMessageLength = (errorMessage != null) ? errorMessage.length() : 0;
            dataOutputStream.writeByte(errorCodeLength);

            if (errorCodeLength > 0)
            {
                // writeUTF adds its own two-byte length prefix, so the length byte before it only
                // signals whether a code follows.
                dataOutputStream.writeUTF(errorCode);
            }

            // The character count is written, but the reader only tests it for being positive and
            // relies on the readUTF prefix for the actual length.
            dataOutputStream.writeInt(errorMessageLength);

            if (errorMessageLength > 0)
            {
                dataOutputStream.writeUTF(errorMessage);
            }

            dataOutputStream.flush();
        }
        catch (java.io.IOException ioe)
        {
            LogError("writeException failed", ioe);
            throw ioe;
        }
    }

    /**
     * With dryRead true the caller has already consumed the header, so reading starts at the count
     * byte. Returns null when the count is zero or negative.
     */
    public static ExceptionResponseData readExceptionResponse(java.io.DataInputStream dataInputStream,
                                                              boolean dryRead)
            throws java.io.IOException, com.drabenix.error.TLException
    {
        ExceptionResponseData data = null;

        try
        {
            // If it isn't already read then
            // verify that this is really the kind of response expected.
            if (!dryRead)
            {
                byte responseType = Response.readHeader(dataInputStream);

                if (responseType != Response.EXCEPTION_RESPONSE)
                {
                    // Any header other than an exception response stops reading before the body is
                    // consumed.
                    throw ExecutionException.unexpectedResponse(Response.EXCEPTION_RESPONSE, responseType);
                }
            }

            byte size = dataInputStream.readByte();

            if (size > 0)
            {
                // The data object is created only for a positive count; for other counts the loop
                // below does not run, so data is never used while null.
                data = new ExceptionResponseData(size);
            }

            for (int i = 0; i < size; i++)
            {
                byte length = dataInputStream.readByte();
                java.lang.String errorCode;

                if (length > 0)
                {
                    errorCode = dataInputStream.readUTF();
                }
                else
                {
                    errorCode = "";
                }

                java.lang.String errorMessage;

                // The int is always consumed to keep the stream aligned, even though its value
                // only decides whether a message follows.
                if (dataInputStream.readInt() > 0)
                {
                    errorMessage = dataInputStream.readUTF();
                }
                else
                {
                    errorMessage = "";
                }

                data.addException(errorCode, errorMessage);
            }

            // Read and verify the end of response marker
            byte responseEOS = dataInputStream.readByte();

            // A wrong marker means the layout read did not match what was written, and it is
            // reported as an exception rather than returned.
            if (responseEOS != Response.END_OF_STREAM_INDICATOR)
            {
                throw ExecutionException.responseEosExpected(Response.EXCEPTION_RESPONSE, responseEOS);
            }
        }
        catch (java.io.IOException ioe)
        {
            LogError("readExceptionResponse failed", ioe);
            throw ioe;
        }

        return data;
    }
}
