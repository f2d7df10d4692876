/*
 * Exception carrying either a preformatted message or a wrapped exception; both getMessage
 * overloads return the preformatted text when it is set and otherwise defer to TLException.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;

/**
 * The class ResponseException is used only for 
 * passing specific formated messages from response parsing functions 
 * of the Connection to the mapping code in the ExceptionManager.  
 * 
 */
@SuppressWarnings("serial")
public class ResponseException extends TLException {
    private String m_message;
    private Exception m_exception;

    public ResponseException(Exception ex) {
        super(ex);
        m_exception = ex;
    }

    public ResponseException(String code, String formatedMessage) {
        super(code);
        m_message = formatedMessage;
    }

    public ResponseException(String code, Exception ex) {
        super(code, ex);
        m_exception = ex;
    }

    public String getMessage(String locale) {
        if (m_message != null) {
            return m_message;
        }
        return super.getMessage(locale);
    }

    public String getMessage() {
        if (m_message != null) {
            return m_message;
        }
        return super.getMessage();
    }

    public String getUnformatedMessage(String locale) {
        String result = null;
        if (m_message != null) {
            String code = getCode();
            
            // Strips the error code and the four characters after it from the preformatted
            // message; if the code does not occur in it, the result stays null.
            int index = m_message.indexOf(code);
                if (index >= 0) {
                    // With code "E12" at index 0, offset is 0 + 3 + 4 = 7, so the text from
                    // character 7 onward is returned.
                    int offset = index + code.length() + 4;
                    result = m_message.substring(offset);
            }
        }
        else if (m_exception != null) {
            // Without a preformatted message, the wrapped exception's own message is returned
            // unaltered.
            result = m_exception.getMessage();
        }
        else {
            result = super.getUnformatedMessage(locale);
        }

        return result;
    }
}
