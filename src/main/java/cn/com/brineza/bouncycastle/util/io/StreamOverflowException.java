/*
 * An IOException subclass whose only member passes its message to the parent.
 */
package cn.com.brineza.bouncycastle.util.io;

import java.io.IOException;

public class StreamOverflowException
    extends IOException
{
    public StreamOverflowException(String msg)
    {
        super(msg);
    }
}
