/*
 * Stand-in for the maker's util library (com.drabenix.util.log), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A reusable trace event of one source: some data text and an exception, written as XML.
 */
public class XmlLogEvent {

    private final String m_source;
    private String m_data;
    private Exception m_exception;

    public XmlLogEvent(String source) {
        m_source = source;
    }

    public synchronized void clear() {
        m_data = null;
        m_exception = null;
    }

    public synchronized void setException(Exception exception) {
        m_exception = exception;
    }

    public synchronized void setData(String data) {
        m_data = data;
    }

    public synchronized String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("<event source='").append(escape(m_source)).append("'>");
        if (m_data != null) {
            buf.append("<data>").append(escape(m_data)).append("</data>");
        }
        if (m_exception != null) {
            StringWriter trace = new StringWriter();
            m_exception.printStackTrace(new PrintWriter(trace));
            buf.append("<exception>").append(escape(trace.toString())).append("</exception>");
        }
        buf.append("</event>");
        return buf.toString();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
