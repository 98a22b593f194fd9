/*
 * A checked Exception subclass whose only member passes its message to Exception.
 */
package cn.com.brineza.bouncycastle.x509;

public class NoSuchStoreException
    extends Exception
{
    public NoSuchStoreException(String message)
    {
        super(message);
    }
}
