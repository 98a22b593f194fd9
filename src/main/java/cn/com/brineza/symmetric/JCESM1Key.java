/*
 * Wraps an SM1 key drawn from a parameters object. It keeps either the slot index or the raw
 * bytes, as the parameters' index flag says, and keeps the parameters for getParam.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherParameters;

import javax.crypto.SecretKey;

public class JCESM1Key implements SecretKey {

	private static final long serialVersionUID = 1L;

	private int keyIndex;

	private byte[] key;

	/**
	 * This field is transient, so after deserialisation getParam returns null while the index or
	 * bytes remain.
	 */
	private transient SymmetricParameters para;

	private boolean useKeyIndex = false;

	public JCESM1Key(SymmetricParameters para) {
		setPara(para);
		this.useKeyIndex = para.isUseKeyIndex();
		if (useKeyIndex) {
			keyIndex = para.getKeyIndex();
		} else {
			key = para.getKey();
		}

	}

	@Override
	public String getAlgorithm() {
		return "SM1";
	}

	@Override
	public String getFormat() {
		return "GM";
	}

	@Override
	public String toString() {
		String str = "";
		final String nl = System.getProperty("line.separator");
		if (useKeyIndex) {
			str = "SM1 Key" + nl + "内部SM1密钥[ KeyIndex = " + keyIndex + " ]" + nl;
		}
		return str;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}

	@Override
	public byte[] getEncoded() {
		// The index form encodes as the index's decimal text, for example 42 becomes the bytes
		// '4','2'.
		if (useKeyIndex) {
			return Integer.toString(keyIndex).getBytes();
		} else {
			return key;
		}
	}

	public CipherParameters getParam() {
		return getPara();
	}

	public void setPara(SymmetricParameters para) {
		this.para = para;
	}

	public SymmetricParameters getPara() {
		return para;
	}

}
