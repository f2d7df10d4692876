package com.drabenix.connector.manager;

import com.drabenix.connector.manager.log.PrintWriterLogContext;
import com.drabenix.connector.manager.log.PrintWriterLogManager;
import com.drabenix.connector.manager.log.PrintWriterXMLLogLayout;
import com.drabenix.util.io.EmptyPrintWriter;
import com.drabenix.util.nlog.DefaultLogManagerContext;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.nlog.LogException;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.nlog.LogManager;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Holds one static log listener shared by every caller. It stays null until setLogWriter or
 * initManagerContext() succeeds.
 */
public final class ManagerContext{
    // Log listener
    static LogListener m_logListener;

    ManagerContext() {
    }

    /**
     * The LogManager instance is created only while no listener exists. A failure is only
     * asserted, so with assertions off it passes silently.
     */
    ManagerContext(final PrintWriter pw, final String sourceCode) {
        if (m_logListener == null) {
            try {
                LogManager.createInstance( new DefaultLogManagerContext( PrintWriterLogManager.class.getName(),
                    "", true ) );
            } catch (LogException lex) {
                assert false : "Error: unable to create the log manager.";
            }
        }
        // A null or EmptyPrintWriter leaves m_logListener unset.
        if ((pw != null) && !(pw instanceof EmptyPrintWriter))
            setLogWriter(pw, sourceCode);
    }

    /**
     * Fetches the "ConnectionLog" listener; on failure it stays null.
     */
    static void initManagerContext() {
        if( m_logListener == null ) {
            try {
                m_logListener = LogManager.getInstance().getLogListener("ConnectionLog");
            } catch (LogException lex) {
                assert false : "Error: unable to get the log listener.";
            }
        }
    }

    /**
     * Does nothing once a listener exists or when the stream is null.
     */
    static void initManagerContext(final PrintStream ps, final String sourceCode) {
        if (m_logListener == null && ps != null)
            new ManagerContext(new PrintWriter(ps),
                               sourceCode);
    }

    /**
     * Creates a <code>ManagerContext</code> which sets up the log manager
     * and the log writer, if no log listener exists yet.
     *
     * @param pw - the print writer
     */
    public static void initManagerContext(final PrintWriter pw, final String sourceCode) {
        if (m_logListener == null && pw != null)
            new ManagerContext(pw, sourceCode);
    }

    /**
     * Logs the event at DEBUG level.
     * If no log listener has been set, the event is printed to standard error.
     *
     * @param evt the event to log
     */
    public static void logDebug(LogEvent evt){
        log(evt, LogEvent.DEBUG);
    }

    /**
     * Logs the event at INFO level.
     * If no log listener has been set, the event is printed to standard error.
     *
     * @param evt the event to log
     */
    public static void logInfo(LogEvent evt){
        log(evt, LogEvent.INFO);
    }

    /**
     * Logs the event at WARN level.
     * If no log listener has been set, the event is printed to standard error.
     *
     * @param evt the event to log
     */
    public static void logWarning(LogEvent evt){
        log(evt, LogEvent.WARN);
    }

    /**
     * Logs the event at ERROR level.
     * If no log listener has been set, the event is printed to standard error.
     *
     * @param evt the event to log
     */
    public static void logError(LogEvent evt){
        log(evt, LogEvent.ERROR);
    }


    /**
     * Logs the event at FATAL level.
     * If no log listener has been set, the event is printed to standard error.
     *
     * @param evt the event to log
     */
    public static void logFatal(LogEvent evt){
        log(evt, LogEvent.FATAL);
    }

    /**
     * Returns true if the log listener has been created and is enabled for
     * the given log level.
     *
     * @param dbgInfo the log level.
     */
    public static boolean isEnabledFor(LogEvent dbgInfo) {
        if( m_logListener == null ) {
            return false;
        }
        return m_logListener.isEnabledFor(dbgInfo);
    }

    /**
     * Create a debugInfo object given the specified debugInfo object.
     * Use to defer message compilation.
     *
     * @param dbgInfo the information to be logged.
     */
    public static LogEvent createLogEvent(LogEvent dbgInfo) {
        // Passes the current listener, which may still be null.
        return dbgInfo.newFor(m_logListener);
    }

    /**
     * Sets the <code>PrintWriter</code>, to which the logged information
     * would go.
     *
     * @param pw the print writer.
     * @param sourceCode the source code
     */
    public static void setLogWriter(PrintWriter pw, String sourceCode) {
        // Unlike the initManagerContext variants, this always replaces the listener. The
        // confirmation below goes through the new listener.
        PrintWriterLogContext lc = new PrintWriterLogContext(
            "ConnectionLog", sourceCode, pw,
            new PrintWriterXMLLogLayout());

        try {
            m_logListener = LogManager.getInstance().createLogListener(lc);
        } catch (LogException lex) {
            throw new RuntimeException(
                "Error: not able to set the print writer.");
        }

        LogEvent info = ManagerContext.createLogEvent(LogEvent.INFO);
        info.set("message", "Log Writer has been initialized properly.");

        ManagerContext.logInfo(info);
    }

    /**
     * Logs the event if the listener is enabled for the given level;
     * prints it to standard error when no listener is set.
     */
    public static void log(LogEvent evt, LogEvent dbgInfo){
        // With a listener, events below its level are dropped. Without one, every event goes to
        // standard error whatever its level. isEnabledFor returns false in that case.
        if(m_logListener != null){
            if(m_logListener.isEnabledFor(dbgInfo))
                m_logListener.log(evt);
        }
        else{
            System.err.println(evt);
        }
    }

    // -------------------------------------------------------------------
    // getter methods.
    // -------------------------------------------------------------------
    public static LogListener getLogListener() {
        return m_logListener;
    }
}
