/*
 * Declares encoding or decoding of a byte range, and decoding of a String. Each writes its output
 * to the given OutputStream, returns an int and may throw IOException.
 */
package cn.com.brineza.bouncycastle.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder 
{
    public int encode(byte[] data, int off, int length, OutputStream out)
            throws IOException;
    
    public int decode(byte[] data, int off, int length, OutputStream out)
            throws IOException;
    
    public int decode(String data, OutputStream out)
            throws IOException;
}
