/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error;

/**
 * Unchecked counterpart of TLException; the message calls go to a TLException it holds.
 */
@SuppressWarnings("serial")
public class TLRuntimeException extends RuntimeException implements TLMessageEnabled {

    private final TLException m_message;

    public TLRuntimeException(String code) {
        m_message = new TLException(code);
    }

    public TLRuntimeException(Throwable cause) {
        super(cause);
        m_message = new TLException(cause);
    }

    public boolean isThrowable() {
        return true;
    }

    public TLMessageEnabled getTLException() {
        return m_message;
    }

    public String getCode() {
        return m_message.getCode();
    }

    public String getDefaultUserLocale() {
        return m_message.getDefaultUserLocale();
    }

    public void setDefaultUserLocale(String locale) {
        m_message.setDefaultUserLocale(locale);
    }

    public boolean isInternationalizable() {
        return m_message.isInternationalizable();
    }

    public boolean isUserFacing() {
        return m_message.isUserFacing();
    }

    public void makeUserFacing() {
        m_message.makeUserFacing();
    }

    public String getMessage() {
        return m_message.getMessage();
    }

    public String getMessage(String userLocale) {
        return m_message.getMessage(userLocale);
    }

    public boolean isPromoted() {
        return m_message.isPromoted();
    }

    public void printFullLog() {
        printStackTrace();
    }

    public String getUnformatedMessage(String userLocale) {
        return m_message.getUnformatedMessage(userLocale);
    }

    public Object[] getArguments() {
        return m_message.getArguments();
    }
}
