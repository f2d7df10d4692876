package com.drabenix.server.workunit.documents;

import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.util.exception.AccessDeniedException;

/**
 * @see com.drabenix.server.workunit.documents.DocumentMetaData
 */
public final class RequestDocument extends AbstractRequestDocument
{
    private final WorkUnit m_parent;
    private DocumentMetaData m_metaData;
    /**
     * Set by any read, available, reset or skip. Once it is set, adding documents or replacing the
     * stream fails the assertions when assertions are enabled. close leaves it unchanged.
     */
    private boolean m_streamAccessed;

    public RequestDocument(WorkUnit parent)
    {
        m_parent = parent;
    }

    /**
     * The newest document goes first. After adding A and then B, reads go to B, which reads from
     * A, which reads from the original stream.
     */
    public final void addRequestDocument(AbstractRequestDocument document)
    {
        // Duplicating the logic of setInputStream()
        assert !m_streamAccessed : "Unable to add a request document when stream is in use";
        assert (document != null) : "The request document must be be instantiated.";

        // The original input stream is not changed. It will allow the user to easily logically get at it.
        // The newly created request document is simply added in front of it.
        document.setInputStream(m_inputStream);
        setInputStream(document);
    }

    public int available() throws java.io.IOException
    {
        m_streamAccessed = true;
        return super.available();
    }

    public final void close() throws java.io.IOException
    {
        super.close();
    }

    public final String getID()
    {
        return m_parent.getId();
    }

    /**
     * Created on first use with default options and kept for later calls.
     */
    public final DocumentMetaData getMetaData()
    {
        if (m_metaData == null)
        {
            m_metaData = new DocumentMetaData();
        }

        return m_metaData;
    }

    // For the moment all we do is forward the request

    /** @see java.io.InputStream#read() */
    public int read() throws java.io.IOException
    {
        m_streamAccessed = true;
        return m_inputStream.read();
    }

    /** @see java.io.InputStream#read(byte[]) */
    public int read(byte[] b) throws java.io.IOException
    {
        m_streamAccessed = true;
        return m_inputStream.read(b);
    }

    /** @see java.io.InputStream#read(byte[], int, int) */
    public int read(byte[] b, int offset, int length) throws java.io.IOException
    {
        m_streamAccessed = true;
        return m_inputStream.read(b, offset, length);
    }

    /** @see java.io.InputStream#reset() */
    public void reset() throws java.io.IOException
    {
        m_streamAccessed = true;
        super.reset();
    }

    /** @see java.io.InputStream#skip(long) */
    public long skip(long n) throws java.io.IOException
    {
        m_streamAccessed = true;
        return super.skip(n);
    }

    protected void init() throws java.io.IOException
    {
    }

    /**
     * Returns the current head of the chain, and only to the work unit that owns this document. A
     * null parent throws NullPointerException.
     */
    public final java.io.InputStream getInputStream(WorkUnit parent) throws AccessDeniedException
    {
        java.io.InputStream returnValue = null;

        if (parent.equals(m_parent))
        {
            returnValue = m_inputStream;
        }
        else
        {
            throw new AccessDeniedException(
                    "Unable to get the InputStream. The WorkUnit does not match this RequestDocument's parent.");
        }

        return returnValue;
    }

    /**
     * Overrides the base setter so every replacement, including the one in addRequestDocument,
     * goes through the same check.
     */
    public final void setInputStream(java.io.InputStream inData)
    {
        // Checked here because this is a final method, so subclasses can't mess with the stream.
        assert !m_streamAccessed : "Unable to add request documents when stream in use.";
        super.setInputStream(inData);
    }
}
