/*
 * Extends KeyGenerationParameters with either a key description or a key handle, depending on
 * which constructor is used. Fields set only by the other constructor keep their defaults of null,
 * 0 or false. Consumers should read only the group that matches the operation.
 */
package cn.com.brineza.bouncycastle.crypto;

import java.security.SecureRandom;

/**
 * Parameters of the device key-handle operations: the algorithm, key size, token flag and alias
 * of a key to generate or search for, or the handle of a key to delete.
 */
public class KeyOptGenerationParameters extends KeyGenerationParameters {

	private String algName;

	private int keySize;

	private boolean isToken;

	private String alias;

	private String keyHandle;

	public KeyOptGenerationParameters(String algName, int keySize, boolean isToken, String alias,
			SecureRandom random, int strength) {
		super(random, strength);
		this.algName = algName;
		this.keySize = keySize;
		this.isToken = isToken;
		this.alias = alias;
	}

	/**
	 * Handle-only form. algName and alias stay null, keySize 0 and isToken false.
	 */
	public KeyOptGenerationParameters(String keyHandle, SecureRandom random, int strength) {
		super(random, strength);
		this.keyHandle = keyHandle;
	}

	public String getAlgName() {
		return algName;
	}

	public int getKeySize() {
		return keySize;
	}

	public boolean isToken() {
		return isToken;
	}

	public String getAlias() {
		return alias;
	}

	public String getKeyHandle() {
		return keyHandle;
	}
}
