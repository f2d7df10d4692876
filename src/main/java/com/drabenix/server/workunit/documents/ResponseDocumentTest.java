/*
 * Checks byte arrays written through it against an expected result set and forwards each write to
 * getOutputStream(). A static counter gives each instance its creation index, and resetCounters
 * restarts that counter at zero.
 */
package com.drabenix.server.workunit.documents;

import java.io.IOException;

public class ResponseDocumentTest extends AbstractResponseDocument
{
    private static int counter = 0;
    
    private int m_myIndex      = 0;
    private byte[] m_resultSet = null;
    private boolean m_passed   = true;
    
    public ResponseDocumentTest() {
        super();
        m_myIndex = counter++;
    }

    public void write(int b) throws IOException {
        getOutputStream().write(b);
    }

    public void write(byte[] data) throws IOException {
        boolean compareOk = true;
        int i = 0;
        
        // Only the first m_resultSet.length bytes are compared, so setResultSet must be called
        // first and data must be at least that long.
        for (i = 0; i < m_resultSet.length; i++) {
            if (m_resultSet[i] != data[i]) {
                compareOk = false;
                break;
            }
        }
        
        // We are reusing the buffer by adding the index into it
        if (compareOk) {
            // The third instance after resetCounters has index 2 and sets data[2] to 2; data of
            // length 2 or less is left unchanged.
            for (i = 0; i < data.length; i++) {
                if (i == m_myIndex) {
                    data[i] = (byte)m_myIndex;
                    break;
                }
            }
        }
        else {
            m_passed = false;   
        }
        
        getOutputStream().write(data);
    }

    public void write(byte[] data, int offset, int len) throws IOException {
        getOutputStream().write(data, offset, len);
    }
    
    public boolean passedCompare() {
        return m_passed;
    }
    
    public static void resetCounters() {
        counter = 0;
    }
    
    public void setResultSet(byte[] resultSet) {
        m_resultSet = resultSet;
    }

}
