package com.drabenix.server.workunit;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Strings;
import com.drabenix.xml.types.XSBase64Binary;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An Xid whose equals and hashCode depend only on the global transaction id; branch qualifiers are
 * not compared.
 */
public class UtilXid implements Xid,Serializable {

    public static final byte NO_BRANCH[] = new byte[0];
    private final static Object LOCK = new Object();
    private static long CURRENT_BRANCH_ID = 0;
    /**
     * Seeded with the time of class loading. Within one load, global ids differ only by the offset
     * counter that follows it.
     */
    private static long GLOBAL_UNIQUE_QUALIFIER = System.currentTimeMillis();
    private static long GLOBAL_UNIQUE_OFFSET = 0;
    public static  int FORMAT_ID = 17500;

    private final byte[] m_globalTransactionId;
    private byte[] m_currentBranchId;
    private String m_globalId; 
    /**
     * creates a new xid.
     */
    public UtilXid() {
        super();
        m_globalTransactionId = generateGlobalTransactionId();
        m_currentBranchId = NO_BRANCH;
        // One char a byte, so every id keeps its own text; that text is what toString returns.
        m_globalId = new String(m_globalTransactionId, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
    /**
     * creates a new xid.
     */
    public UtilXid(byte[] globalTransactionId) {
        super();
        m_globalTransactionId = globalTransactionId;
        m_currentBranchId = NO_BRANCH;
        m_globalId = new String(m_globalTransactionId, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
    
    /**
     * creates a new xid.
     */
    public UtilXid(String globalTransactionId) {
        super();
        m_globalTransactionId = globalTransactionId.getBytes();
        m_currentBranchId = NO_BRANCH;
        m_globalId = globalTransactionId;
    }
    public UtilXid(XSBase64Binary xbe) {
		m_globalTransactionId = xbe.getBytes();
		m_currentBranchId = NO_BRANCH;
		m_globalId = new String(m_globalTransactionId, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
    
    /**
     * creates a new xid from an existing transaction
     * @param original
     */
    private UtilXid(UtilXid original) {
        super();
        m_globalTransactionId = original.getGlobalTransactionId();
        m_globalId = original.m_globalId;
        // assign a new m_currentBranchId
        synchronized (LOCK) {
            m_currentBranchId = UtilXid.generateBranchId();
        }
    }
    
    public UtilXid(CharArrayReference globalTransactionId) {
        super();
        m_globalTransactionId = Strings.getBytes(globalTransactionId);
        m_currentBranchId = NO_BRANCH;
        m_globalId = globalTransactionId.toString();
    }

    public String toString() {
        return m_globalId;
    }
    public boolean equals(Object obj) {
        return (obj instanceof Xid) && Arrays.equals(m_globalTransactionId, ((Xid)obj).getGlobalTransactionId());
    }
    public int hashCode() {
        return Arrays.hashCode(m_globalTransactionId);
    }
    
    /**
     * @return Xid 
     */
    public Xid createBranch() {
        // The new Xid shares this global id and takes the next branch qualifier from a counter
        // shared by all instances.
        return new UtilXid(this);
    }

    public byte[]  getBranchQualifier() {
        assert m_currentBranchId != NO_BRANCH;
        return m_currentBranchId.clone();
    }

    public int getFormatId() {
        return FORMAT_ID;
    }

    /**
     * Generates a new branch id as eight bytes in big-endian byte-order within a byte array
     * @return byte[]
     */
    private static byte[] generateBranchId() {
        synchronized (LOCK) {
           // Post-increment: the counter's value before the increment becomes the qualifier,
           // written as eight big-endian bytes.
           return  LongExtension.longToByte(CURRENT_BRANCH_ID++);
        }
    }
    /**
     * Generates a new global transaction id as sixteen bytes in big-endian byte-order within a byte array:
     * the global qualifier followed by an increasing offset
     * @return byte[]
     */
    private static byte[] generateGlobalTransactionId() {
        byte result[];
        synchronized (LOCK) {
            // LENGTH_IN_BYTES << 1 is 16. Bytes 0-7 hold the qualifier and bytes 8-15 the offset,
            // which is pre-incremented, so the first id ends in 00 00 00 00 00 00 00 01.
            result = new byte[LongExtension.LENGTH_IN_BYTES << 1];
            if (shouldGenerateNewGlobalQualifier()) {
                GLOBAL_UNIQUE_QUALIFIER = System.currentTimeMillis();
            }
            LongExtension.longToByte(GLOBAL_UNIQUE_QUALIFIER, result, 0);
            LongExtension.longToByte((GLOBAL_UNIQUE_OFFSET+=1), result, LongExtension.LENGTH_IN_BYTES);
            return result;
        }
    }
    /**
     * returns a copy of the global transactionId
     * @return byte[]
     */
    public byte[] getGlobalTransactionId() {
        // Returns a clone so callers cannot change the array that equals and hashCode read.
        return m_globalTransactionId.clone();
    }
    /**
     * Verifies the sanity of the current qualifier.
     * @return boolean
     */
    private static boolean shouldGenerateNewGlobalQualifier() {
        return (GLOBAL_UNIQUE_QUALIFIER == Long.MAX_VALUE);
    }

}
