/*
 * Concrete AbstractLong whose canonical form is the held primitive value as eight big-endian
 * bytes.
 */
package com.drabenix.server.workunit;

public class LongExtension extends AbstractLong {
    public LongExtension() {
        super();
    }
    /**
     * @param string
     */
    public LongExtension(String string) {
        super(string);
    }

    /**
     * @param longInt
     */
    public LongExtension(long longInt) {
        super(longInt);
    }
    /**
     * @param longInt
     */
    public LongExtension(Long longInt) {
        super(longInt);
    }
    /**
     * @see com.drabenix.server.workunit.AbstractLong#getCanonicalForm(byte[])
     */
    public byte[] getCanonicalForm(byte[] ary) {
        // Writes from index 0, so ary needs at least eight bytes; 258 becomes 00 00 00 00 00 00 01
        // 02.
        return longToByte(m_internalL, ary, 0);
    }   

}
