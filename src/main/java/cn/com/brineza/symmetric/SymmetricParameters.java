/*
 * Holds 16 raw key bytes together with an algorithm name. enMode and password are only stored here
 * and read back, with no checks on them. The constructor rejects any key that is not exactly 16
 * bytes.
 */
package cn.com.brineza.symmetric;

public class SymmetricParameters extends WSTKeyParameter
{
    private String  algorithm;     // algorithm
    private int     enMode;
    private String  password;

    public final static int KEY_LENGTH = 16;

    public SymmetricParameters(String algorithm, byte[] key)
    {
        super(key);
        this.algorithm = algorithm;
        // Called for its exception: a 15- or 17-byte key throws IllegalArgumentException.
        isWeakKey(key, 0);
    }

    /**
     * Checks only that key.length - offset is exactly 16 and returns true otherwise; it never
     * returns false.
     */
    public static boolean isWeakKey(byte[] key, int offset)
    {
        if ( key.length - offset < KEY_LENGTH )
            throw new IllegalArgumentException("key material too short - should be 16 bytes.");
        if ( key.length - offset > KEY_LENGTH )
            throw new IllegalArgumentException("key material too long - should be 16 bytes.");
        return true;
    }
    
    
    
    public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setEnMode(int enMode) {
		this.enMode = enMode;
	}

	public void setPassword(String password) {
		this.password = password;
	}
    
    

	public int getEnMode() {
		return enMode;
	}

	public String getPassword() {
		return password;
	}

	public String getAlgorithm() {
		return algorithm;
	}

}
