/*
 * Declares block-wise conversion from an input byte range into an output array at an offset, with
 * a block-size getter for each direction.
 */
package cn.com.brineza.bouncycastle.util.encoders;

public interface Translator 
{
    
    public int getEncodedBlockSize();
    
    public int encode(byte[] in, int inOff, int length, byte[] out, int outOff);
    

    public int getDecodedBlockSize();
    
    public int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
    
}
