package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;

import java.io.PrintWriter;

/**
 * Immutable: every value is fixed at construction.
 */
public final class PrintWriterLogContext implements LogContext {

    private final String m_logName;
    private final boolean m_isEnabled;
    private final String m_priority;
    private final PrintWriter m_printWriter;
    private final LogLayout m_layout;

    /**
     * Sole constructor
     * 
     * @param logName
     * @param priority
     * @param printWriter
     * @param layout
     */
    public PrintWriterLogContext(String logName, String priority, PrintWriter printWriter, LogLayout layout) {
        m_logName = logName;
        m_priority = priority;
        // Always true, with no setter; switching logging off is left to the manager-wide flag
        // checked by the adapter.
        m_isEnabled = true;
        m_printWriter = printWriter;
        // May be null; the adapter then writes event.toString().
        m_layout = layout;
    }

    /**
     * Returns the log to write to.
     */
    public String getLogName() {
        return m_logName;
    }

    /**
     * Returns true if this log is enabled, false otherwise.
     */
    public boolean isEnabled() {
        return m_isEnabled;
    }

    /**
     * Returns the priority of this log.
     */
    public String getPriority() {
        return m_priority;
    }

    /**
     * Returns the layout to apply to log events.
     */
    public LogLayout getLayout() {
        return m_layout;
    }

    /**
     * Returns the PrintWriter that log events should be written to.
     */
    public PrintWriter getPrintWriter() {
        return m_printWriter;
    }
}
