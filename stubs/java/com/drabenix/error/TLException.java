/*
 * Stand-in for the maker's error library (com.drabenix.error), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.error;

import java.text.MessageFormat;

/**
 * Checked exception with a code. getMessage() reads "[code] - text", where the text is the
 * unformatted message with the arguments put in its {0}, {1}, ... places.
 */
@SuppressWarnings("serial")
public class TLException extends Exception implements TLMessageEnabled {

    private String m_code;
    private String m_text;
    private Object[] m_arguments;
    private boolean m_userFacing;
    private boolean m_promoted;
    private String m_defaultUserLocale;

    public TLException() {
        this("sys-Exception", "An error occurred.");
    }

    public TLException(String code) {
        this(code, code);
    }

    protected TLException(String code, String text) {
        m_code = code;
        m_text = text;
    }

    public TLException(Throwable cause) {
        this(null, cause);
    }

    public TLException(String code, Throwable cause) {
        super(cause);
        if (cause instanceof TLMessageEnabled) {
            TLMessageEnabled message = (TLMessageEnabled) cause;
            m_code = code != null ? code : message.getCode();
            m_text = message.getUnformatedMessage(null);
            m_arguments = message.getArguments();
        }
        else {
            m_code = code != null ? code : "sys-Exception";
            m_text = cause != null ? cause.toString() : "";
        }
    }

    public boolean isThrowable() {
        return true;
    }

    public TLMessageEnabled getTLException() {
        return this;
    }

    public String getCode() {
        return m_code;
    }

    public void setArguments(Object... arguments) {
        m_arguments = arguments;
    }

    public Object[] getArguments() {
        return m_arguments;
    }

    public String getDefaultUserLocale() {
        return m_defaultUserLocale;
    }

    public void setDefaultUserLocale(String locale) {
        m_defaultUserLocale = locale;
    }

    public boolean isInternationalizable() {
        return true;
    }

    public boolean isUserFacing() {
        return m_userFacing;
    }

    public void makeUserFacing() {
        m_userFacing = true;
    }

    public boolean isPromoted() {
        return m_promoted;
    }

    public void promote() {
        m_promoted = true;
    }

    public String getMessage() {
        return getMessage(m_defaultUserLocale);
    }

    public String getMessage(String userLocale) {
        String text = getUnformatedMessage(userLocale);
        if (text != null && m_arguments != null && m_arguments.length > 0) {
            text = MessageFormat.format(text.replace("'", "''"), m_arguments);
        }
        return "[" + getCode() + "] - " + text;
    }

    public String getUnformatedMessage(String userLocale) {
        return m_text;
    }

    public void printFullLog() {
        printStackTrace();
    }
}
