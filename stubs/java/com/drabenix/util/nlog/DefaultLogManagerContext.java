/*
 * Stand-in for the maker's util library (com.drabenix.util.nlog), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.nlog;

public class DefaultLogManagerContext implements LogManagerContext {

    private final String m_logManagerClassName;
    private final String m_configuration;
    private final boolean m_isLoggingEnabled;

    /**
     * @param logManagerClassName the LogManager subclass to instantiate
     * @param configuration a configuration name; kept only, this stand-in reads none
     * @param isLoggingEnabled the manager-wide logging switch
     */
    public DefaultLogManagerContext(String logManagerClassName, String configuration, boolean isLoggingEnabled) {
        m_logManagerClassName = logManagerClassName;
        m_configuration = configuration;
        m_isLoggingEnabled = isLoggingEnabled;
    }

    public String getLogManagerClassName() {
        return m_logManagerClassName;
    }

    public boolean isLoggingEnabled() {
        return m_isLoggingEnabled;
    }

    public String toString() {
        return m_logManagerClassName + " (" + m_configuration + ", enabled=" + m_isLoggingEnabled + ")";
    }
}
