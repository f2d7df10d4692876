package com.drabenix.server.workunit.documents;

import java.io.IOException;
import java.io.Serializable;

/** This class is for altering the ouput stream back to the EIS.
 */
public abstract class AbstractResponseDocument extends java.io.OutputStream implements Serializable
{
    static final long serialVersionUID = 6044459550495421998L;
    /**
     * Transient like the request stream, so close and flush throw NullPointerException after
     * deserialization until setOutputStream is called. Subclasses do the writing; close and flush
     * only pass through.
     */
    protected transient java.io.OutputStream m_outputStream = null;

    /** @see java.io.OutputStream#close() */
    public void close() throws java.io.IOException
    {
        m_outputStream.close();
    }

    /** @see java.io.OutputStream#flush() */
    public void flush() throws java.io.IOException
    {
        m_outputStream.flush();
    }

    /** @see java.io.OutputStream#write(int) */
    public abstract void write(int b) throws java.io.IOException;

    /** @see java.io.OutputStream#write(byte[])  */
    public abstract void write(byte[] b) throws IOException;

    /** @see java.io.OutputStream#write(byte[], int, int)  */
    public abstract void write(byte[] b, int off, int len) throws java.io.IOException;

    protected final java.io.OutputStream getOutputStream()
    {
        return m_outputStream;
    }

    public void setOutputStream(java.io.OutputStream stream)
    {
        m_outputStream = stream;
    }
}
