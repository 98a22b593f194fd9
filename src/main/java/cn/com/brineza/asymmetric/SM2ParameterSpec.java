/*
 * Carries settings for an SM2 operation: local and peer IDs, a flag, key size, the local key pair,
 * and major and minor version numbers. Only the two IDs can be changed after construction. The
 * getters return the stored references, so a caller that changes a returned ID array changes the
 * spec too.
 */
package cn.com.brineza.asymmetric;

import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;

public class SM2ParameterSpec implements AlgorithmParameterSpec{
	private byte[] ownId;
    private byte[] opId;
    /**
     * Both constructors assign flag and keyBits, so these initial values are always overwritten.
     */
    private int flag = -1;
    private int keyBits = 256;
    private int majorVersion;
    private int minorVersion;
    /**
     * 本地临时密钥对
     */
    private KeyPair ownKeyPair;
    
    /**
     * @param flag
     * @param keyBits
     * @param ownKeyPair
     * @param majorVersion
     * @param minorVersion
     */
    public SM2ParameterSpec(int flag, int keyBits, KeyPair ownKeyPair, int majorVersion,
			int minorVersion) {
		super();
		this.flag = flag;
		this.keyBits = keyBits;
		this.ownKeyPair = ownKeyPair;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}
    
    /**
     * @param ownId 本地ID
     * @param opId 对端ID
     * @param flag
     * @param keyBits
     * @param ownKeyPair
     * @param majorVersion
     * @param minorVersion
     */
    public SM2ParameterSpec(byte[] ownId, byte[] opId, int flag, int keyBits,
			KeyPair ownKeyPair, int majorVersion, int minorVersion) {
		// Delegates the common fields and then sets the IDs. The shorter constructor leaves both
		// IDs null.
		this(flag, keyBits, ownKeyPair, majorVersion, minorVersion);
		this.ownId = ownId;
        this.opId = opId;
    }


	public byte[] getOwnId() {
        return ownId;
    }

    public void setOwnId(byte[] ownId) {
        this.ownId = ownId;
    }


    public byte[] getOpId() {
        return opId;
    }

    public void setOpId(byte[] opId) {
        this.opId = opId;
    }


	public int getFlag() {
		return flag;
	}

	public int getKeyBits() {
		return keyBits;
	}

	/**
	 * Returns the key pair passed to the constructor, which may be null.
	 */
	public KeyPair getKeyPair() {
		return ownKeyPair;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

}
