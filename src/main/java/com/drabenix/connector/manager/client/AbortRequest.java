package com.drabenix.connector.manager.client;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the peer side to cancel any operation when sent
 */
public class AbortRequest extends Request
{
    /**
     * Constructs the abort request to dispose of any work the server is doing in
     * behalf of the client
     */
    public AbortRequest() {
        super(ABORT_REQUEST);
    }

    /**
     * This method is used to send the request over to the server. Writes the
     * header followed by the end of request marker
     * 
     * @param a_out the stream the request is written to
     * @throws IOException if writing the request fails
     */
    @Override
    public void prepareAndSendByteBuffer(final DataOutputStream a_out) throws IOException {
        try {
            // No body is sent, only the header and the end-of-request marker.
            writeHeader(a_out);
            writeEndOfRequest(a_out);
        }
        catch (final IOException e) {
            // Logged here and rethrown, so the caller still sees the failure.
            logError("Abort request failed", e);
            throw e;
        }
    }
}
