/*
 * Holds one typed item of a result stream: a kind code (header, information, error or footer), an
 * optional message, and a throwable and meta data map that are set after construction. toString
 * prints the runtime class name, the type and, only when a message is present, its text.
 */
package com.drabenix.server.workunit.documents.io;

import com.drabenix.error.TLMessageEnabled;

import java.io.Serializable;
import java.util.Map;

public class Message implements Serializable {
    /**
     * Read from the runtime class, so a subclass instance reports the subclass name in toString.
     */
    protected final String CLASS_NAME = getClass().getName();

    public static final int HEADER = 1;
    public static final int INFORMATION = 2;
    public static final int ERROR = 3;
    public static final int FOOTER = 4;
    private int m_type;
    private TLMessageEnabled m_message;
    private Throwable m_throwable;
    private Map m_metaData;

    /**
     * Any int is stored; nothing checks it against the four constants.
     */
    public Message(final int type) {
        m_type = type;
        m_message = null;
    }

    public Message(final int type, final TLMessageEnabled message) {
        m_type = type;
        m_message = message;
    }

    public final int getType() {
        return m_type;
    }

    public final TLMessageEnabled getMessage() {
        return m_message;
    }

    public final Throwable getThrowable() {
        return m_throwable;

    }

    public final void setThrowable(final Throwable throwable) {
        m_throwable = throwable;
    }

    public final Map getMetaData() {
        return m_metaData;
    }

    public final void setMetaData(final Map metaData) {
        m_metaData = metaData;
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(CLASS_NAME + "[");
        buffer.append(" Type: " + m_type);
        if (m_message != null) {
            buffer.append(" Message: " + m_message.getMessage());
        }
        buffer.append("]");

        return buffer.toString();
    }
}
