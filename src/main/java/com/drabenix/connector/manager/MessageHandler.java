package com.drabenix.connector.manager;

/**
 * Receives every server side request message and the shutdown notice.
 */
public interface MessageHandler {

    void processMessage(Message message);
}
