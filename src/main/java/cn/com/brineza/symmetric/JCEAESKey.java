/*
 * Holds an AES secret key in one of three forms, chosen by the constructor: a handle string, a
 * slot index on the module, or raw key bytes. Only the index constructor sets useKeyIndex. That
 * flag decides what getEncoded and toString return.
 */
package cn.com.brineza.symmetric;

import javax.crypto.SecretKey;

public class JCEAESKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	private int keyIndex;
	
	private String keyHandle;
	
	private byte[] key;
	
	private boolean useKeyIndex = false;

	public JCEAESKey(String keyHandle) {
		setKeyHandle(keyHandle);
	}
	
	public JCEAESKey(int keyIndex) {
		this.useKeyIndex  = true;
		setKeyIndex(keyIndex);
	}

	public JCEAESKey(byte[] key) {
		this.useKeyIndex  = false;
		setKey(key);
	}

	@Override
	public String getAlgorithm() {
		return "AES";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public String toString() {
		// Keys that are not in index form print as an empty string.
		String str = "";
		final String nl = System.getProperty("line.separator");
		if (useKeyIndex) {
			StringBuilder sb = new StringBuilder();
			sb.append("AES Key").append(nl);
			sb.append("内部AES密钥[ KeyIndex = " + getKeyIndex() + " ]").append(nl);
			str = sb.toString();
		}
		return str;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}
	
	@Override
	public byte[] getEncoded() {
		// The index form encodes as the decimal digits of the index, so 7 becomes the single byte
		// '7'. Otherwise the stored array is returned, which is null for a key built from a
		// handle.
		if (useKeyIndex) {
			return Integer.toString(getKeyIndex()).getBytes();
		} else {
			return getKey();
		}
	}
	
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}

	public String getKeyHandle() {
		return keyHandle;
	}

	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}

}
