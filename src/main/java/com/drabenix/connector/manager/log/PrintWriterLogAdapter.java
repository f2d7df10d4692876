package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManagerContext;

import java.io.InputStream;
import java.io.PrintWriter;

/**
 * LogListener implementation for a PrintWriter.
 */
public final class PrintWriterLogAdapter extends PrintWriter implements LogListener {

    private final LogManagerContext m_logManagerContext;
    private final PrintWriterLogContext m_context;

    public PrintWriterLogAdapter(LogManagerContext logManagerContext, PrintWriterLogContext context) {
        // Auto-flush makes each println in log push the message through to the wrapped writer
        // straight away.
        super(context.getPrintWriter(), true /* auto-flush */);
        m_logManagerContext = logManagerContext;
        m_context = context;
    }

    /**
     * Returns the name of the log.
     */
    public final String getLogName() {
        return m_context.getLogName();
    }

    /**
     * Invoked by nlog to process log events.
     * 
     * @param event
     *            The log event.
     */
    public final void log(LogEvent event) {
        // Only the context's own flag is checked here; the manager-wide switch and the priority
        // are tested in isEnabledFor.
        if (m_context.isEnabled()) {
            LogLayout layout = m_context.getLayout();
            String msg;
            if (layout!=null) {
                msg = layout.format(event);
            } else {
                // With no layout, the event's own toString is written as is.
                msg = event.toString();
            }
            println(msg);
        }
    }

    /**
     * Query the listener for whether or not he cares about this log event.
     * 
     * @param event
     *            The LogEvent in question.
     */
    public final boolean isEnabledFor(LogEvent event) {
        boolean isEnabled;
        isEnabled = isEnabled();
        if (isEnabled) {
            String eventLevel = event.getLevel().getDescription();
            // Priority is a threshold in the order DEBUG, INFO, WARN, ERROR, FATAL, e.g. WARN
            // admits WARN, ERROR and FATAL. A null priority throws NullPointerException unless the
            // event is NOT_SET.
            String priority = getPriority();

            // Tested before the priority, so NOT_SET events pass even under an unrecognised
            // priority.
            if (eventLevel.equals("NOT_SET")) {
                isEnabled = true;
            }
            else if (priority.equals("DEBUG")) {
                isEnabled = true;
            }
            else if (priority.equals("INFO")) {
                // Any level except DEBUG passes, including level names not in the list.
                isEnabled = (!eventLevel.equals("DEBUG")) ? true : false;
            }
            else if (priority.equals("WARN")) {
                isEnabled = (eventLevel.equals("WARN") || eventLevel.equals("ERROR") || eventLevel
                        .equals("FATAL")) ? true : false;
            }
            else if (priority.equals("ERROR")) {
                isEnabled = (eventLevel.equals("ERROR") || eventLevel.equals("FATAL")) ? true : false;
            }
            else if (priority.equals("FATAL")) {
                isEnabled = (eventLevel.equals("FATAL")) ? true : false;
            }
            else {
                // An unrecognised priority name rejects every event except NOT_SET.
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * Tests if this logger is enabled
     */
    public final boolean isEnabled() {
        return m_logManagerContext.isLoggingEnabled() && m_context.isEnabled();
    }

    /**
     * Get the logging priority.
     */
    public final String getPriority() {
        return m_context.getPriority();
    }

    /**
     * Returns the expected context.
     * 
     */
    public final LogContext getContext() {
        return m_context;
    }

    /**
     * Log adapter has no input. So just return null.
     * 
     * @see com.drabenix.util.nlog.LogListener#getInputStream()
     */
    public final InputStream getInputStream() {
        return null;
    }

}
