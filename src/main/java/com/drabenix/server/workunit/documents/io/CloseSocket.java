package com.drabenix.server.workunit.documents.io;

/**
 * If an application needs to close the socket when stream is still open, it must use
 * closeSocket() so MessageInputStream/MessageOutputStream can handle exceptions with Socket closed.
 */
public interface CloseSocket {
    /**
     * Called by the message streams when a failure leaves the stream unusable.
     */
    void closeSocket();
}
