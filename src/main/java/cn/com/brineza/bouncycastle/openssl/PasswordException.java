package cn.com.brineza.bouncycastle.openssl;

import java.io.IOException;

/**
 * Base exception for problems to do with passwords reading them.
 */
public class PasswordException extends IOException
{
    /**
     * An IOException subtype, so callers reading key files catch it with other I/O errors.
     */
    public PasswordException(String message)
    {
        super(message);
    }
}
