package cn.com.brineza.bouncycastle.x509;

/**
 * Thrown in case no matching parser can be returned for a specified type.
 */
public class NoSuchParserException
    extends Exception
{
    /**
     * Checked, so any caller asking for a parser must handle or declare it.
     */
    public NoSuchParserException(String message)
    {
        super(message);
    }
}
