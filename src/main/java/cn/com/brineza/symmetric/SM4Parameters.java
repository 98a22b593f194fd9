/*
 * Carries an SM4 key in one of three forms: raw bytes, a key alias, or a key index, the last two
 * handled by WSTKeyParameter. A cipher type says whether the bytes are a plain key, a key wrapped
 * under a KEK, or an ECC-encrypted key, and a cipher parameter goes with the two encrypted forms.
 * The constructors that take bytes check the length the chosen type requires and throw
 * IllegalArgumentException when it is wrong. The alias and index constructors never set
 * cipherType, so it keeps its int default of 0, which equals PLAIN_CIPHER.
 */
package cn.com.brineza.symmetric;

public class SM4Parameters extends WSTKeyParameter
{
    public final static int  PLAIN_CIPHER = 0;
    public final static int  KEK_ENC_CIPHER = 1;
    public final static int  ECC_ENC_CIPHER = 2;

    private int cipherType;
    private int cipherParameter;
    private String password;

    public final static int SM4_KEY_LENGTH = 16;
    public final static int DES_KEY_LENGTH = 16;

    public SM4Parameters(byte[] key)
    {
        /**
         *  default is a plain cipher;
         */
        super(key);
        this.cipherType = PLAIN_CIPHER;
        // The boolean result is ignored: the call is made only so that it throws unless the key is
        // exactly 16 bytes.
        isWeakKey(key, 0);
    }

    public SM4Parameters(String alias)
    {
        /**
         *  alias for sym key
         */
        super(alias);
    }

    /**
     * The index actually stored is keyIndex plus the configured excursion, which the superclass
     * constructor adds.
     */
    public SM4Parameters(int keyIndex)
    {
        super(keyIndex);
    }

    public SM4Parameters(int cipherType, byte[] key)
    {
        super(key);
        if ( cipherType != PLAIN_CIPHER )
            throw new IllegalArgumentException("SM4 key plain cipher type error, must be 0!");

        this.cipherType = cipherType;
        // -1 marks "no cipher parameter" for a plain key.
        this.cipherParameter = -1;
        isWeakKey(key, 0);
    }

    public SM4Parameters(int cipherType, int cipherParameter, byte[] key)
    {
        super(key);
        // Accepts only 0, 1 or 2; for example, 3 or -1 throws before any field is set.
        if ( cipherType > ECC_ENC_CIPHER || cipherType < PLAIN_CIPHER )
            throw new IllegalArgumentException("SM4 key cipher type error, must between 0 and 2!");

        this.cipherType = cipherType;
        if ( PLAIN_CIPHER == cipherType )
        {
            // In this constructor a plain key leaves cipherParameter at its default of 0, not -1.
            isWeakKey(key, 0);
        }
        else
        {
            if ( KEK_ENC_CIPHER == cipherType )
            {
                // A KEK-wrapped SM4 key must be exactly 16 bytes, the same length as a plain one.
                if( null == key || key.length != SM4_KEY_LENGTH )
                    throw new IllegalArgumentException("attempt to use SM4 key kek encrypt cipher which length is not 16");
            }
            else
            {
                if ( null == key )
                    throw new IllegalArgumentException("attempt to use SM4 key enc encrypt cipher which is null");
                
                // The allowed range is 16 + 16 + 90 = 122 through 16 + 16 + 92 = 124 bytes, both
                // ends included.
                if ( (key.length < (SM4_KEY_LENGTH + DES_KEY_LENGTH + 90)) || (key.length > (SM4_KEY_LENGTH + DES_KEY_LENGTH + 92)) )
                    throw new IllegalArgumentException("attempt to use SM4 key enc encrypt cipher which length is not between 122 to 124");
            }
            this.cipherParameter = cipherParameter;
        }
    }

    /**
     * Returns true or throws; it never returns false. For example, a 20-byte array with offset 4
     * passes, while offset 0 throws "too long". A null key throws NullPointerException when
     * key.length is read.
     */
    public static boolean isWeakKey(byte[] key, int offset)
    {
        if ( key.length - offset < SM4_KEY_LENGTH )
            throw new IllegalArgumentException("SM4 key material too short - should be 16 bytes.");
        if ( key.length - offset > SM4_KEY_LENGTH )
            throw new IllegalArgumentException("SM4 key material too long - should be 16 bytes.");
        return true;
    }

    /**
     * These setters change the type and parameter without repeating the length checks the
     * constructors make.
     */
    public void setCipherType(int cipherType)
    {
        this.cipherType = cipherType;
    }

    public int getCipherType()
    {
        return cipherType;
    }

    public void setCipherParameter(int cipherParameter)
    {
        this.cipherParameter = cipherParameter;
    }

    public int getCipherParameter()
    {
        return cipherParameter;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
