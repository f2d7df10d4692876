package com.drabenix.connector.manager.log;

import com.drabenix.util.nlog.LogContext;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

public final class PrintWriterLogManager extends LogManager {

    /**
     * Constructs and returns a PrintWriterLogAdapter for a given context.
     * 
     * @param context
     */
    protected final LogListener constructLogListener(LogContext context) {
        // Any other context type throws ClassCastException. m_context supplies the manager-wide
        // logging switch.
        return new PrintWriterLogAdapter(m_context, (PrintWriterLogContext) context);
    }
}
