package com.drabenix.server.workunit;

/**
 * Holds a long value and, when built from a Long, that boxed object as well; subclasses decide how
 * the value is written into bytes.
 */
public abstract class AbstractLong {
	private Long m_internalLong = null;
	protected long m_internalL = 0;
	public static int LENGTH_IN_BYTES = Long.SIZE/8;
	public static int UNSIGNED_MAX_VALUE = 0xFFFFFFFF;
	public static int UNSIGNED_MIN_VALUE = 0x00000000;
	
	public AbstractLong() {
	}
	public AbstractLong(String string) {
		m_internalL = Long.parseLong(string);
	}

	/**
	 * @param longInt
	 */
	public AbstractLong(long longInt) {
		m_internalL = longInt;
	}
	/**
	 * @param longInt
	 */
	public AbstractLong(Long longInt) {
		m_internalLong = longInt;
		// The primitive copy is kept as well, so getLongValue works whichever constructor ran.
		m_internalL = m_internalLong;
	}

	/**
	 * @return public long
	 */
	public static long byteToLong(byte[] ary) {
		return byteToLong(ary, 0);
	}
    /**
     * @param ary - an array of eight bytes in big-endian byte-order
     * @param offset - the index of the first byte to read
     * @return public long
     */
    public static long byteToLong(byte[] ary, int offset) {
        // Reads eight bytes from offset as a big-endian long. Returns 0 when the array is null or
        // shorter than offset + 8; for example, offset 4 needs at least 12 bytes.
        long result = 0;
        if (ary != null && ary.length >= (offset + 8)) {
            // Masking each byte with 0xFF before widening stops sign extension; without it, a byte
            // of 0x80 would fill the upper bits with ones.
            result = 
            ((long) (ary[0 + offset] & 0xFF) << 56) |
            ((long) (ary[1 + offset] & 0xFF) << 48) |
            ((long) (ary[2 + offset] & 0xFF) << 40) |
            ((long) (ary[3 + offset] & 0xFF) << 32) |
            ((long) (ary[4 + offset] & 0xFF) << 24) |
            ((long) (ary[5 + offset] & 0xFF) << 16) |
            ((long) (ary[6 + offset] & 0xFF) <<  8) |
            ((long) (ary[7 + offset] & 0xFF));
        }
        return result;        
    }
    
    /**
     * @return a new array of LENGTH_IN_BYTES bytes
     */
    protected byte[] getCanonicalByte()  { return new byte[LENGTH_IN_BYTES]; }
   
    /**
     * @return ary - an array of eight bytes in big-endian byte-order
     */
	public byte[] getCanonicalForm()  { return getCanonicalForm(getCanonicalByte()); }

    /**
     * @param ary - the array to fill
     * @return the filled array
     */
    abstract byte[] getCanonicalForm(byte[] ary);
    
    /**
     * @return long
     */
    public long getLongValue() {
        return m_internalL;
    }
    
    /**
     * Null unless the value came from a Long; setValue(long) clears it.
     */
    public Long getLongObject() {
    	return m_internalLong;
    }
    /**
     * @param longInt
     * @return public byte[]
     */
    public static byte[] longToByte(long longInt) {
        return longToByte(longInt, new byte[8], 0);
    }
    /**
     * Writes the long as eight big-endian bytes starting at offset.
     * @param longInt
     * @return public byte[]
     */
    public static byte[] longToByte(long longInt, byte[] ary, int offset) {
        // Fills the lowest byte last, so 1 becomes 00 00 00 00 00 00 00 01. The array needs at
        // least offset + 8 bytes or an ArrayIndexOutOfBoundsException is thrown.
        ary[7 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[6 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[5 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[4 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[3 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[2 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[1 + offset] = (byte) (longInt & 0xFF); longInt >>= 8;
        ary[0 + offset] = (byte) (longInt & 0xFF);
        return ary;
	}

    /**
     * Parses a decimal long from len characters of buf starting at offset.
     */    
    public static  long  parseLong(char[] buf, int offset, int len) {
        // Parses like Long.parseLong on a char slice: an optional leading '-' and no '+'. An empty
        // slice, a lone "-", a non-digit or a value outside the long range throws
        // NumberFormatException.
        long result = 0;
        boolean negative = false;
        int i = 0; 
        int max = len;
        int digit;
        long limit;
        long multmin;
        if (len > 0) {
            char firstChar = buf[offset];
            // Any first character below '0' other than '-' is rejected, which includes '+' and
            // spaces.
            if (firstChar < '0') { 
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else {
                    throw new NumberFormatException("Non well formed long "+ new String(buf, offset, len));
                }
                i++;
            } else {
                // Digits are accumulated as a negative number, and positive input is bounded by
                // -Long.MAX_VALUE, because Long.MIN_VALUE has no positive counterpart.
                limit = -Long.MAX_VALUE;
            }
            multmin = limit / 10;
            if (i < max) {
                digit = buf[offset + i++] - '0';
                if (digit < 0 || digit > 9) {
                    throw new NumberFormatException("Non well formed long " + new String(buf, offset, len));
                }
                result = -digit;
            }
            while (i < max) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = buf[offset + i++] - '0';
                if (digit < 0 || digit > 9) {
                    throw new NumberFormatException("Non well formed long " + new String(buf, offset, len));
                }
                // The multmin check catches overflow of result * 10, and the next check catches
                // overflow of the subtraction. For "9223372036854775808", the last step fails
                // because -9223372036854775800 is below limit + 8.
                if (result < multmin) {
                    throw new NumberFormatException("Non well formed long " + new String(buf, offset, len));
                }
                result *= 10;
                if (result < limit + digit) {
                    throw new NumberFormatException("Non well formed long " + new String(buf, offset, len));
                }
                result -= digit;
            }
            if (negative) {
                // i > 1 means at least one digit followed the '-'.
                if (i > 1) {
                    return result;
                } else {	/* Only got "-" */
                    throw new NumberFormatException("Non well formed long " + new String(buf, offset, len));
                }
            } else {
                return -result;
            }
        } else {
            throw new NumberFormatException("Non well formed long "+ new String(buf, offset, len));
        }
    }
    
    /**
     * set the internal long to the new long
     * @param longInt
     */
	public void setValue(long longInt) {
		m_internalLong=null;
        m_internalL = longInt;

	}
    /**
     * set the internal long to the new Long 
     * @param longInt
     */
	public void setValue(Long longInt) {
		m_internalLong=longInt;
        m_internalL = longInt;
	}

}
