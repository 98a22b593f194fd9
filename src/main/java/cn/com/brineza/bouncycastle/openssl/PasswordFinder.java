package cn.com.brineza.bouncycastle.openssl;

/**
 * Basic password finder interface for use with encrypted key files.
 */
public interface PasswordFinder
{
    /**
     * Return the password to use with a key file during decryption.
     *
     * @return the password as a char[]
     */
	public char[] getPassword();
}
