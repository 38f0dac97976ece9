/*
 * Converts between BigInteger and unsigned big-endian byte arrays by dropping or adding the
 * leading zero byte that BigInteger uses as a sign byte.
 */
package com.obtazo.airborne.client.network;

import java.math.BigInteger;

public final class BigIntegers {
	/**
	 * For example, 255 gives toByteArray {0x00, 0xFF}, which is returned as {0xFF}; zero comes
	 * back as an empty array.
	 */
	public static byte[] asUnsignedByteArray(BigInteger value){
        byte[] bytes = value.toByteArray();
        
        if (bytes[0] == 0){
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        }
        return bytes;
	}
	
    public static byte[] asUnsignedByteArray(
        BigInteger value,
        int        length)
    {
        byte[] bytes = value.toByteArray();

        if (bytes[0] == 0)
        {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        } 

        // Pads on the left to length, so 255 with length 4 gives {0,0,0,0xFF}; a result longer
        // than length is returned unshortened.
        if (bytes.length < length)
        {
            byte[] tmp = new byte[length];
            System.arraycopy(bytes, 0, tmp, tmp.length - bytes.length, bytes.length);
            bytes = tmp;            
        }

        return bytes;
    }
    
    /**
     * A first byte with its high bit set would read as negative, so a zero byte is prepended:
     * {0xFF} becomes 255, not -1.
     */
    public static BigInteger asUnsignedBigInteger(byte[] buf){
    	if (buf[0] == 0)
    		return new BigInteger(buf);
    	
    	byte[] unsigned = new byte[buf.length + 1];
    	unsigned[0] = 0;
    	System.arraycopy(buf, 0, unsigned, 1, buf.length);
    	return new BigInteger(unsigned);
    }

    public static BigInteger asUnsignedBigInteger(byte[] buf, int length){
        byte[] unsigned = new byte[length + 1];
        System.arraycopy(buf, 0, unsigned, 1, length);
        return new BigInteger(unsigned);    	
    }
}
