/*
 * Static helpers for byte-level conversions used around key and block handling. Ints are packed
 * little-endian. Chars and bytes are converted by plain casts rather than a charset. A key index
 * is mapped to an internal slot. BigIntegers are widened to a fixed byte width, and single leading
 * zero bytes are added, removed, or replaced by a chosen pad byte.
 */
package cn.com.brineza.util;

import java.math.BigInteger;
import java.util.Arrays;

public class ConvertUtil {

    /**
     * Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] IntToByte(int num) 
    {
        byte[] bytes= new byte[4];

        bytes[0] = (byte)(0xff& (num >> 0) );
        bytes[1] = (byte)(0xff& (num >> 8) );
        bytes[2] = (byte)(0xff& (num >> 16) );
        bytes[3] = (byte)(0xff& (num >> 24) );

        return bytes;
    }
    /**
     * Writes into bytes[pos] through bytes[pos+3] and returns the same array; pos + 4 must not
     * exceed its length.
     */
    public static byte[] IntToByte(int num, byte[] bytes, int pos) 
    {
        bytes[pos + 0] = (byte)(0xff& (num >> 0) );
        bytes[pos + 1] = (byte)(0xff& (num >> 8) );
        bytes[pos + 2] = (byte)(0xff& (num >> 16) );
        bytes[pos + 3] = (byte)(0xff& (num >> 24) );

        return bytes;
    }
    /**
     * Keeps only the low 8 bits: 'é' (0xE9) becomes -23, and chars above 0xFF lose their high
     * bits.
     */
    public static byte CharToByte(char ch)
    {
        return (byte)ch;
    }

    public static byte[] CharToByte(char[] chArray)
    {
        int len=chArray.length;
        byte[] bytes=new byte[len];
        for(int i=0;i<len;i++)
        {
            bytes[i]=(byte)chArray[i];
        }

        return bytes;
    }

    /**
     * Casts each char separately, so the result has one byte per char and no character encoding is
     * applied.
     */
    public static byte[] StringToByte(String str)
    {
        int len=str.length();
        byte[] bytes= new byte[len];
        for(int i=0;i<len;i++)
        {
            bytes[i]=(byte)str.charAt(i);
        }
        return bytes;
    }

    /**
     * The reverse of IntToByte: it reads only bytes[0] to bytes[3], and an array shorter than 4
     * throws.
     */
    public static int ByteToInt(byte[] bytes)
    {
        int num = 0;
        int temp;
        temp=(0x000000ff & (int)bytes[0])<<0;
        num=num|temp;
        temp=(0x000000ff & (int)bytes[1])<<8;
        num=num|temp;
        temp=(0x000000ff & (int)bytes[2])<<16;
        num=num|temp;
        temp=(0x000000ff & (int)bytes[3])<<24;
        num=num|temp;
        return num;
    }

    /**
     * Casting a signed byte to char sign-extends, so byte 0xE9 (-23) becomes char 0xFFE9, not
     * 0xE9.
     */
    public static String ByteToString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<bytes.length;i++){
            sb.append((char)bytes[i]);
        }
        return sb.toString();
    }

    public static char ByteToChar(byte aByte)
    {
        return (char)aByte;
    }

    public static char[] ByteToChar(byte[] bArray)
    {
        int len=bArray.length;
        char[] chArray=new char[len];
        for(int i=0;i<len;i++)
        {
            chArray[i]=(char)bArray[i];
        }
        return chArray;
    }
    
    /**
     * Examples: keyIndex 3 with usage 66048 gives 6, any other usage gives 5, and keyIndex 0 with
     * another usage gives -1.
     */
    public static int TransKeyIndex( int keyIndex, int keyUsage  )
    {
    	int internalKeyIndex = 0; // usage 66048 maps to the even internal index, others to the odd one
    	if ( keyUsage == 66048 )
    		internalKeyIndex = keyIndex<<1;
        else 
            internalKeyIndex = (keyIndex<<1)-1;
    	return internalKeyIndex;
    }
    
    /**
     * toByteArray is minimal two's complement and may start with a 0 sign byte. For example, 255
     * with n = 4 gives {00, FF} and then {00, 00, 00, FF}. An array already n bytes or longer is
     * returned unchanged, even when longer than n.
     */
    public static byte[] toNBytes(BigInteger bigNum, int n)
    {
        byte[] tmp = bigNum.toByteArray();
        if (tmp.length >= n)
            return tmp;

        byte[] val=new byte[n];
        Arrays.fill(val, (byte)(0));
        System.arraycopy(tmp, 0, val, n - tmp.length, tmp.length);
        return val;
    }

    /**
     * Always adds exactly one 0 byte in front: {0x80} becomes {0x00, 0x80}.
     */
    public static byte[] addZero(byte[] val) {

        byte[] tmp = new byte[val.length + 1];
        tmp[0] = 0;
        System.arraycopy(val, 0, tmp, 1, val.length);
        return tmp;
    }

    /**
     * Removes at most one leading zero: {0, 0, 5} becomes {0, 5}. A single {0} is returned as is.
     */
    public static byte[] delZero(byte[] val) {
        if (val.length > 1 && val[0] == 0) {
            int n=val.length-1;
            byte[] newarray = new byte[n];
            System.arraycopy(val, 1, newarray, 0, n);
            return newarray;
        } else return val;
    }

    /**
     * Left-pads to n bytes with the byte value num: {1, 2} with num 0xFF and n 4 gives {FF, FF,
     * 01, 02}. A longer val is returned unchanged, and one of exactly n bytes comes back as a
     * copy.
     */
    public static byte[] padd(byte[] val, int num, int n)
    {
        if (val.length > n) return val;
        byte[] tmp = new byte[n];
        Arrays.fill(tmp, (byte)(num));
        System.arraycopy(val, 0, tmp, n - val.length, val.length);
        return tmp;
    }
    
}
