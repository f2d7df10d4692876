package com.drabenix.connector.manager.log;

import com.drabenix.util.ISODateParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEvent;
import com.drabenix.util.xml.XMLConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * LogLayout that writes log events as XML.
 */
public final class PrintWriterXMLLogLayout implements LogLayout {

    private static final ISODateParser m_parser = ISODateParser.getInstance();
    private static final Calendar m_calendar = Calendar.getInstance();

    public final String format(LogEvent event) {
        UnsyncStringBuffer buf = new UnsyncStringBuffer();
        // The log name is both the opening and the closing element name.
        String logName = (String) event.get("log-name");

        buf.append("<");
        buf.append(logName);
        buf.append(" "); // end chunk

        buf.append("level='");
        buf.append(event.getType());
        buf.append("' ");

        buf.append("time='");
        // The time stamp is kept as a string of epoch milliseconds; if it is missing or not
        // numeric, Long.parseLong throws NumberFormatException.
        buf.append(formatTimeStamp(Long.parseLong((String) event.get("time-stamp"))));
        buf.append("' ");

        // The opening tag ends with a space, e.g. <app level='INFO' time='...' >.
        buf.append(">"); // end chunk

        String message = (String) event.get("message");
        buf.append("<message>");
        buf.append(escapeText(message));
        buf.append("</message>");

        Throwable exception = (Throwable) event.get("exception");
        if (exception != null) {
            StringWriter sw = new StringWriter();
            // The full trace is captured as text so it can be embedded in the element.
            exception.printStackTrace(new PrintWriter(sw));
            String trace = sw.toString();

            buf.append("<exception>");
            buf.append("<message>");
            buf.append(escapeText(exception.toString()));
            buf.append("</message>");

            buf.append("<stacktrace>");
            buf.append("<![CDATA[");
            buf.append(escapeText(trace));
            buf.append("]]>");
            buf.append("</stacktrace>");

            buf.append("</exception>");
        }
        buf.append("</");
        buf.append(logName);
        buf.append(">");
        // The adapter's println adds another line separator after this one.
        buf.append("\n");

        return buf.toString();

    }

    /**
     * Returns the time stamp in ISO8601 format.
     * 
     * @param time
     * @return ISO8601 formatted representation of the timestamp
     */
    private static synchronized String formatTimeStamp(long time) {
        // Calendar is a shared static, so setting the time and reading it happen under one lock.
        m_calendar.setTimeInMillis(time);
        return m_parser.parse(m_calendar);
    }

    /**
     * Replaces illegal XML characters with escapes.
     * 
     * @param text
     * 
     * @return the escaped text
     */
    private static final String escapeText(String text) {
        UnsyncStringBuffer buf = new UnsyncStringBuffer();
        XMLConstants.encodeCDATASection(buf, text);
        return buf.toString();
    }
}
