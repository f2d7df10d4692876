/*
 * An AbstractRequestDocument that checks and marks data passing through read(byte[]). Each
 * instance takes the next value of a static counter as its index, and resetCounters restarts
 * numbering at 0.
 */
package com.drabenix.server.workunit.documents;

public class RequestDocumentTest extends AbstractRequestDocument
{
    private static int counter = 0;
    private int m_myIndex = 0;
    private byte[] m_orignalDataSet = null;
    private boolean m_passed = true;

    public RequestDocumentTest()
    {
        m_myIndex = counter++;
    }

    /** @see java.io.InputStream#read() */
    public int read() throws java.io.IOException
    {
        return getInputStream().read();
    }

    /**
     * Compares the whole buffer from index 0 with the original data set; on a match it writes the
     * instance's index at that position, so index 2 turns {9,9,9,9} into {9,9,2,9}. A mismatch
     * clears m_passed for good. A shorter or null original data set throws, which prints the index
     * and rethrows.
     */
    public int read(byte[] b) throws java.io.IOException
    {
        int retVal = getInputStream().read(b);

        boolean matches = true;

        try
        {
            for (int i = 0; i < b.length; i++)
            {
                if (b[i] != m_orignalDataSet[i])
                {
                    matches = false;

                    break;
                }
            }

            if (matches)
            {
                for (int i = 0; i < b.length; i++)
                {
                    if (i == m_myIndex)
                    {
                        b[i] = (byte) m_myIndex;
                    }
                }
            }
            else
            {
                m_passed = false;
            }
        }
        catch (RuntimeException e)
        {
            System.err.println("Index = " + m_myIndex);
            e.printStackTrace();
            throw e;
        }

        return retVal;
    }

    /** @see java.io.InputStream#read(byte[], int, int) */
    public int read(byte[] b, int offset, int length) throws java.io.IOException
    {
        return getInputStream().read(b, offset, length);
    }

    protected void init()
    {
    }

    public static void resetCounters()
    {
        counter = 0;
    }

    public void setOriginalDataSet(byte[] originalDataSet)
    {
        m_orignalDataSet = originalDataSet;
    }

    /**
     * Reports false once any read(byte[]) call found a mismatch; read() and read(byte[], int, int)
     * never change it.
     */
    public boolean passed()
    {
        return m_passed;
    }
}
