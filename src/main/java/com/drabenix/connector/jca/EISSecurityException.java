/*
 * Adapts any Throwable into a JCA SecurityException that delegates every TLMessageEnabled call,
 * getMessage included, to one message object set in the constructor.
 */
package com.drabenix.connector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

public class EISSecurityException extends javax.resource.spi.SecurityException implements TLMessageEnabled {

    private TLMessageEnabled m_messageException;

    public EISSecurityException(Throwable value) {
        super(value.getMessage());

        // Unlike EISResourceException, a TLMessageEnabled cause is stored as it is rather than
        // through getTLException, and any other cause is wrapped in a new TLException.
        if(value instanceof TLMessageEnabled)
            m_messageException = (TLMessageEnabled)value;
        else
            m_messageException = new TLException(value);
    }

    public final boolean isThrowable() {
        return true;
    }

    public TLMessageEnabled getTLException() {
        return m_messageException;
    }

    public String getCode() {
        return m_messageException.getCode();
    }

    public String getDefaultUserLocale() {
        return m_messageException.getDefaultUserLocale();
    }

    public void setDefaultUserLocale(String defaultUserLocale) {
        m_messageException.setDefaultUserLocale(defaultUserLocale);
    }

    public boolean isInternationalizable() {
        return m_messageException.isInternationalizable();
    }

    public String getMessage(String userLocale) {
        return m_messageException.getMessage(userLocale);
    }

    public boolean isPromoted() {
        return m_messageException.isPromoted();
    }

    public void printFullLog() {
        m_messageException.printFullLog();
    }

    public String getUnformatedMessage(String userLocale) {
        return m_messageException.getUnformatedMessage(userLocale);
    }

    public Object[] getArguments() {
        return m_messageException.getArguments();
    }
    /**
     * The message passed to super is not returned here; the text comes from the message object
     * instead.
     */
    public String getMessage(){
        return m_messageException.getMessage();
    }
    public boolean isUserFacing(){
        return m_messageException.isUserFacing();
    }
    public void makeUserFacing(){
        m_messageException.makeUserFacing();
    }
}
