/*
 * Wraps a failure as a JCA ResourceException whose message starts with a per-JVM domain tag, and
 * forwards the TLMessageEnabled calls to a wrapped message object. The Throwable constructor takes
 * that object from the cause when the cause is TLMessageEnabled, and otherwise makes an empty
 * TLException. The String constructors leave it unset. The domain tag is computed once, in the
 * static block, before any instance exists.
 */
package com.drabenix.connector.jca;

import com.drabenix.error.TLException;
import com.drabenix.error.TLMessageEnabled;

import java.net.InetAddress;

import javax.resource.ResourceException;

public class EISResourceException extends ResourceException implements TLMessageEnabled {

    private static final String TIGERLOGIC_DOMAIN_KEY = "tigerlogic.domain";

    private static String m_domain;
    private TLMessageEnabled m_tlException;


    static {

        // The system property wins when it is set and non-empty. Otherwise InetAddress.toString()
        // gives the local host as name and address joined by a slash, and a lookup failure gives
        // UNKNOWN_HOST. With the property set to prod, the prefix is "[ prod ]: ".
        String hostname = System.getProperty(TIGERLOGIC_DOMAIN_KEY);
        if(hostname == null || hostname.equals("")) {
            try {
                hostname = InetAddress.getLocalHost().toString();

            } catch(Exception e) {
                hostname = "UNKNOWN_HOST";

            }
        }

        m_domain = "[ " + hostname + " ]: ";
    }

    private String m_defaultUserLocale;
    
    public EISResourceException(Throwable value) {
        super(m_domain + value.getMessage());
        initCause(value);
        // A TLMessageEnabled cause is unwrapped through its own getTLException instead of being
        // stored directly.
        if(value != null && value instanceof TLMessageEnabled)
            m_tlException = ((TLMessageEnabled)value).getTLException();
        else
            m_tlException = new TLException((Throwable)null);
    }

    /**
     * The String constructors leave m_tlException null, so getMessage and getCode fall back to the
     * plain ResourceException values, getTLException gives null and printFullLog prints only the
     * message.
     */
    public EISResourceException(String message) {
        super(m_domain + message);
    }

    public EISResourceException(String message, String errorCode) {
        super(m_domain + message, errorCode);
    }

    public final boolean isThrowable() {
        return true;
    }

    public final void setLinkedException(Exception value) {
        super.setLinkedException(value);
        // The cause may already be set, by the Throwable constructor or an earlier call.
        if(getCause() == null)
            initCause(value);
    }
    
    /**
     * When a wrapped object exists, the text comes from it in the default user locale, so the
     * domain prefix passed to super does not appear. Only the String constructors' messages carry
     * the prefix here.
     */
    public String getMessage() {
        if(m_tlException != null)
            return getMessage(m_defaultUserLocale);
        return super.getMessage();
    }

    public TLMessageEnabled getTLException() {
        return m_tlException != null ? m_tlException.getTLException() : null;
    }

    public String getCode() {
        return m_tlException != null ? m_tlException.getCode() : super.getErrorCode();
    }

    public String getDefaultUserLocale() {
        return m_defaultUserLocale;
    }

    public void setDefaultUserLocale(String defaultUserLocale) {
        m_defaultUserLocale = defaultUserLocale;
    }

    public boolean isInternationalizable() {
        return m_tlException.isInternationalizable();
    }

    public boolean isUserFacing() {
        return m_tlException.isUserFacing();
    }

    public void makeUserFacing() {
        m_tlException.makeUserFacing();
    }

    public String getMessage(String userLocale) {
        return m_tlException.getMessage(userLocale);
    }

    public boolean isPromoted() {
        return m_tlException.isPromoted();
    }

    public void printFullLog() {

      // super.getMessage is used so the logged line always keeps the domain prefix, whatever
      // getMessage returns.
      System.err.println(this.getClass().toString() + ":" +
                         super.getMessage());
      if(m_tlException != null)
          m_tlException.printFullLog();
    }

    public String getUnformatedMessage(String userLocale) {
        return m_tlException.getUnformatedMessage(userLocale);
    }

    public Object[] getArguments() {
        return m_tlException.getArguments();
    }
}
