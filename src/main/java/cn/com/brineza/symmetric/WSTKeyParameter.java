/*
 * Names the key a cipher should use in one of three ways: a private copy of raw bytes, an HSM key
 * index, or a key alias. Two flags say which way applies, and when both are false the byte array
 * is meant. Engines such as ZUCEngine read these flags in init to decide what to send to the HSM.
 * The index constructor shifts the given index by an "excursion" value read from configuration.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherParameters;

import com.brineza.pboc.util.PropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSTKeyParameter implements CipherParameters
{
    private static final Logger logger = LoggerFactory.getLogger(WSTKeyParameter.class);
	/**
	 * Stays null when the index or alias constructor is used.
	 */
	private byte[]      key;
    private int         keyIndex;
    private String      keyAlias;
    private boolean     useKeyIndex = false;//default is false;
    private boolean     useKeyAlias = false;
    
    public WSTKeyParameter(byte[] key)
    {
        // A null key throws NullPointerException here, when key.length is read.
        this(key, 0, key.length);
    }
    
    public WSTKeyParameter(int keyIndex)
    {
    	// Both flags are set explicitly so that exactly one way of naming the key, the index, is
    	// marked.
    	setUseKeyIndex(true);
    	setUseKeyAlias(false);
    	int excursion = 0;
		try {
			// Stored index is keyIndex plus the "excursion" property, e.g. 3 with excursion 10
			// stores 13. If the property cannot be read or parsed, the excursion is 0.
			excursion = Integer.valueOf(PropertyUtils.getValue("excursion"));
		} catch (Exception e) {
			// The failure is only logged, and construction goes on with an excursion of 0.
			logger.error(e.getMessage(), e);
		}
		setKeyIndex(keyIndex + excursion);
       
    }

    public WSTKeyParameter(String keyAlias)
    {
    	setUseKeyIndex(false);
    	setUseKeyAlias(true);
    	setKeyAlias(keyAlias);
    }
    
    public WSTKeyParameter(
        byte[]  key,
        int     keyOff,
        int     keyLen)
    {
    	setUseKeyIndex(false);
    	setUseKeyAlias(false);
        // Copies keyLen bytes starting at keyOff, so later changes to the caller's array do not
        // reach this parameter. Out-of-range offsets make arraycopy throw.
        this.key = new byte[keyLen];
        System.arraycopy(key, keyOff, this.key, 0, keyLen);
    }
    
    /**
     * Returns the internal array itself rather than a copy, or null for the index and alias forms.
     */
    public byte[] getKey()
    {
        return key;
    }

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setUseKeyIndex(boolean useKeyIndex) {
		this.useKeyIndex = useKeyIndex;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setUseKeyAlias(boolean useKeyAlias) {
		this.useKeyAlias = useKeyAlias;
	}

	public boolean isUseKeyAlias() {
		return useKeyAlias;
	}
    
 
    
}
