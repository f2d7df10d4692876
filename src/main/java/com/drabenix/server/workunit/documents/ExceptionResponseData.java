/*
 * Holds the error codes and messages read from an exception response in two parallel arrays of a
 * size fixed at construction, filled in order by addException. The arrays can be read as-is,
 * formatted into one string, or turned by rethrow into a chain of exceptions.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;

public class ExceptionResponseData
{
    private final String[] m_messages;
    private final String[] m_codes;
    private int m_index;

    /**
     * A negative size makes array creation throw NegativeArraySizeException.
     */
    public ExceptionResponseData(byte size)
    {
        m_messages = new String[size];
        m_codes = new String[size];
        m_index = 0;
    }

    /**
     * Calling this more times than the size given at construction throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addException(String errorCode, String errorMessage)
    {
        m_codes[m_index] = errorCode;
        m_messages[m_index] = errorMessage;
        m_index++;
    }

    /**
     * Returns the internal array itself, so changes by the caller are seen by this object.
     */
    public String[] getMessages()
    {
        return m_messages;
    }

    public String[] getCodes()
    {
        return m_codes;
    }

    /**
     * Covers every slot of the arrays, including any not yet filled; codes E1, E2 with messages
     * m1, m2 give "Code:E1 Error:m1,Code:E2 Error:m2".
     */
    public String getFormatedMessages()
    {
        UnsyncStringBuffer buffer = new UnsyncStringBuffer();

        for (int i = 0; i < m_messages.length; i++)
        {
            buffer.append("Code:");
            buffer.append(m_codes[i]);
            buffer.append(" Error:");
            buffer.append(m_messages[i]);

            if ((i + 1) < m_messages.length)
            {
                buffer.append(",");
            }
        }

        return buffer.toString();
    }

    /**
     * Returns normally when nothing was added.
     */
    public final void rethrow() throws TLException
    {
        if (m_index > 0)
        {
            ServerResponseException result = null;

            // Peel a leading "[code] - " prefix off each message before it
            // gets wrapped in a new exception, so the code isn't repeated.
            for (int i = m_index - 1; i >= 0; i--)
            {
                String code = m_codes[i];
                String prefix = "[" + code + "] - ";
                String message = m_messages[i];

                if (message.startsWith(prefix))
                {
                    message = message.substring(prefix.length());
                }

                result = new ServerResponseException(m_codes[i], message, result);
            }

            throw result;
        }
    }

    /**
     * Carries the server's message text as given, returning it from getUnformatedMessage whatever
     * argument is passed.
     */
    private static final class ServerResponseException extends TLException
    {
        private final String m_message;

        private ServerResponseException(String code, String message, ServerResponseException parent) {
            super(code, parent);
            m_message = message;
        }

        public boolean isInternationalizable() {
            return false;
        }

        public boolean isUserFacing() {
            return true;
        }

        public String getUnformatedMessage(String unused) {
            return m_message;
        }
    }
}
