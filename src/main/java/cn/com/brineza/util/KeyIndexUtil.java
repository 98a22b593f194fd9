/*
 * Converts between a key's index and size and a packed "exIndex" form, which is either a 32-bit
 * int or a "name:value;name:value" string. The int form is built from the byte arrays that
 * Bytes.int2bytes returns. The size sits in byte positions 0 and 1 and the index in positions 2
 * and 3. Both parse paths return a KeyIndexStruct whose keyIndex is the decoded value halved with
 * rounding up, while the build paths store the index as given.
 */
package cn.com.brineza.util;

import cn.com.brineza.bouncycastle.crypto.CryptoException;

import com.brineza.util.Bytes;

/**
 * <p>
 * keyIndex转换exIndex
 * </p>
 * 
 */
public class KeyIndexUtil
{
    /**
     * Mutable holder that parse2KeyIndex and getInIndex fill and parse2ExIndex(KeyIndexStruct)
     * reads; its fields are public and are not checked.
     */
    public static class KeyIndexStruct
    {
        /**
         * indexKey值
         */
        public int keyIndex;
        
        /**
         * 秘钥长度
         */
        public int bits;
    }
    
    /**
     * 将int类型的exIndex转换成KeyIndexStruct 只解析KeyIndex和Bits
     * 
     * @param exIndex
     * @return keyIndex = (keyIndex+1)/2;
     */
    public static KeyIndexStruct parse2KeyIndex(int exIndex)
    {
        byte[] deviceIndexBytes = new byte[4];
        byte[] keyIndexBytes = new byte[4];
        byte[] bitsBytes = new byte[4];
        
        byte[] exIndexBytes = Bytes.int2bytes(exIndex);
        // Positions 0-1 go to the front of bitsBytes and position 2 alone to the front of
        // keyIndexBytes; the rest of each 4-byte buffer stays zero before bytes2int decodes it.
        System.arraycopy(exIndexBytes, 0, bitsBytes, 0, 2);
        System.arraycopy(exIndexBytes, 2, keyIndexBytes, 0, 1);
        System.arraycopy(exIndexBytes, 3, deviceIndexBytes, 0, 1);
        
        int keyIndex = Bytes.bytes2int(keyIndexBytes);
        int bits = Bytes.bytes2int(bitsBytes);
        
        KeyIndexStruct struct = new KeyIndexStruct();
        // Integer division rounds odd values up: a decoded 5 gives 3, 6 also gives 3, and 0 gives
        // 0.
        struct.keyIndex = (keyIndex + 1) / 2;
        struct.bits = bits;
        
        return struct;
    }
    
    /**
     * 将KeyIndexStruct转换成int类型的exIndex
     * 
     * @param struct
     * @return
     * @throws CryptoException
     */
    public static int parse2ExIndex(KeyIndexStruct struct) throws CryptoException
    {
        if (struct == null)
        {
            throw new CryptoException("struct is null");
        }
        
        int keyIndex = struct.keyIndex;
        int bits = struct.bits;
        return parse2ExIndex(keyIndex, bits);
    }
    
    /**
     * 将keyIndex和Bits转换为exIndex
     * 
     * @param keyIndex
     * @param keySize
     * @return
     */
    public static int parse2ExIndex(int keyIndex, int keySize)
    {
        byte[] exIndex = new byte[4];
        byte[] keyIndexBytes = Bytes.int2bytes(keyIndex);
        byte[] bitsBytes = Bytes.int2bytes(keySize);
        
        // Only the first two bytes of each int2bytes result are copied, so the packed int holds
        // keySize in positions 0-1 and keyIndex in positions 2-3.
        System.arraycopy(keyIndexBytes, 0, exIndex, 2, 2);
        System.arraycopy(bitsBytes, 0, exIndex, 0, 2);
        
        return Bytes.bytes2int(exIndex);
    }
    
    public static String getExIndex(int keyIndex, int keySize){
        StringBuffer sb = new StringBuffer();
        sb.append(";");
        sb.append("KeyIndex:" + keyIndex);
        sb.append(";");
        sb.append("KeySize:" + keySize);
        
        return sb.toString();
    }
    
    public static KeyIndexStruct getInIndex(byte[] exIndex) throws CryptoException{
        // The bytes are decoded with the platform default charset.
        return getInIndex(new String(exIndex));
    }
    
    public static KeyIndexStruct getInIndex(String exIndex) throws CryptoException{
        // Accepts exactly two items, as in "KeyIndex:3;KeySize:256". Names match without regard to
        // case. A non-numeric value makes Integer.valueOf throw NumberFormatException, and an item
        // with no ':' fails when key[1] is read.
        String[] items = exIndex.split(";");
        if(items.length != 2){
            throw new CryptoException("exIndex 不是预定义的模式");
        }
        
        String[] key = items[0].split(":");
        if (!key[0].equalsIgnoreCase("KeyIndex")){
            throw new CryptoException("exIndex 不是预定义的模式");
        }
        int keyIndex = Integer.valueOf(key[1]).intValue();
        
        String[] keyS = items[1].split(":");
        if (!keyS[0].equalsIgnoreCase("KeySize")){
            throw new CryptoException("exIndex 不是预定义的模式");
        }
        int bits = Integer.valueOf(keyS[1]).intValue();
        
        KeyIndexStruct struct = new KeyIndexStruct();
        // Same halving as parse2KeyIndex, so "KeyIndex:3" yields keyIndex 2.
        struct.keyIndex = (keyIndex + 1) / 2;
        struct.bits = bits;
        return struct;
    }
    
    
}
