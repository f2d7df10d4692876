package com.drabenix.server.workunit.documents;

import java.io.Serializable;

/** Base class for using request documents. Request documents are for
 * altering the input stream. The request Document is read-only.
 *
 */
public abstract class AbstractRequestDocument extends java.io.InputStream implements Serializable
{
    static final long serialVersionUID = 6044459550495421998L;
    /**
     * Transient, so it is null after deserialization. Every delegating method then throws
     * NullPointerException until setInputStream is called again.
     */
    protected transient java.io.InputStream m_inputStream = null;

    protected abstract void init() throws java.io.IOException;

    /** @see java.io.InputStream#available() */
    public int available() throws java.io.IOException
    {
        return m_inputStream.available();
    }

    /** @see java.io.InputStream#close() */
    public void close() throws java.io.IOException
    {
        m_inputStream.close();
    }

    /** @see java.io.InputStream#read() */
    public abstract int read() throws java.io.IOException;

    /** @see java.io.InputStream#read(byte[]) */
    public abstract int read(byte[] b) throws java.io.IOException;

    /** @see java.io.InputStream#read(byte[], int, int) */
    public abstract int read(byte[] b, int offset, int length) throws java.io.IOException;

    /** @see java.io.InputStream#reset() */
    public void reset() throws java.io.IOException
    {
        m_inputStream.reset();
    }

    /** @see java.io.InputStream#skip(long) */
    public long skip(long n) throws java.io.IOException
    {
        return m_inputStream.skip(n);
    }

    protected final java.io.InputStream getInputStream()
    {
        return m_inputStream;
    }

    protected void setInputStream(java.io.InputStream inData)
    {
        m_inputStream = inData;
    }
}
