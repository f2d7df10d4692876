/*
 * Event sent by MessageInputStream to its listeners, carrying meta data, warning data, exception
 * data, or an error code and message. Five shared instances, one per kind in
 * MessageEventConstants, are built when the class loads, and the package-private constructor
 * limits new ones to this package. A sender fills a shared instance through its setters and then
 * notifies listeners, so a value set earlier stays on that instance until it is overwritten.
 */
package com.drabenix.server.workunit.documents.io;

import com.drabenix.server.workunit.documents.ExceptionResponseData;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.util.event.EventObject;

import java.util.Map;

public final class MessageEvent extends EventObject {

    /**
     * Each constant is a single instance reused for every event of its kind; MessageInputStream
     * sets new meta data on this one before each notification.
     */
    public final static MessageEvent METADATA_EVENT = new MessageEvent(MessageEventConstants.META_DATA_EVENT,
            MessageEventConstants.META_DATA_EVENT_DESC);
    public final static MessageEvent HEADER_EVENT = new MessageEvent(MessageEventConstants.HEADER_EVENT,
            MessageEventConstants.HEADER_EVENT_DESC);
    public final static MessageEvent FOOTER_EVENT = new MessageEvent(MessageEventConstants.FOOTER_EVENT,
            MessageEventConstants.FOOTER_EVENT_DESC);
    public final static MessageEvent INFORMATION_EVENT = new MessageEvent(MessageEventConstants.INFORMATION_EVENT,
            MessageEventConstants.INFORMATION_EVENT_DESC);
    public final static MessageEvent ERROR_EVENT = new MessageEvent(MessageEventConstants.ERROR_EVENT,
            MessageEventConstants.ERROR_EVENT_DESC);

    private Map m_metaData;
    private WarningResponseData m_errorData;
    private ExceptionResponseData m_exceptionData;
    private String m_errorCode;
    private String m_errorMessage;

    MessageEvent(final int type, final String description) {
        super(type, description);
    }

    protected void finalize() {
        // Do nothing
    }

    public Map getMetaData() {
        return m_metaData;
    }

    public void setMetaData(final Map metaData) {
        m_metaData = metaData;
    }

    public WarningResponseData getErrorData() {
        return m_errorData;
    }

    public void setErrorData(final WarningResponseData errorData) {
        m_errorData = errorData;
    }

    public ExceptionResponseData getExceptionData() {
        return m_exceptionData;
    }

    public void setExceptionData(final ExceptionResponseData exceptionData) {
        m_exceptionData = exceptionData;
    }

    public String getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(final String errorCode) {
        m_errorCode = errorCode;
    }

    /**
     * Returns the error message field set by setMessage, not the description given to the
     * superclass.
     */
    public String getMessage() {
        return m_errorMessage;
    }

    public void setMessage(final String errorMessage) {
        m_errorMessage = errorMessage;
    }
}
