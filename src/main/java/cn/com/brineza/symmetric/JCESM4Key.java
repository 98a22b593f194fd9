/*
 * Holds an SM4 key either as a module key handle or as the index or bytes drawn from SM4
 * parameters. The handle constructor sets nothing else. A key built that way therefore has
 * useKeyIndex false, and both getEncoded and getParam return null.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherParameters;

import javax.crypto.SecretKey;

public class JCESM4Key implements SecretKey {

	private static final long serialVersionUID = 1L;

	private int keyIndex;

	private byte[] key;

	/**
	 * This field is transient, so a deserialised key keeps its index or bytes but getParam returns
	 * null.
	 */
	private transient SM4Parameters para;

	private boolean useKeyIndex = false;

	private String keyHandle;

	public JCESM4Key(String keyHandle) {
		this.keyHandle = keyHandle;
	}

	public JCESM4Key(SM4Parameters para) {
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
		return "SM4";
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
			StringBuilder sb = new StringBuilder();
			sb.append("SM4 Key").append(nl);
			sb.append("内部SM4密钥[ KeyIndex = " + keyIndex + " ]").append(nl);
			str = sb.toString();
		}
		return str;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}

	@Override
	public byte[] getEncoded() {
		if (useKeyIndex) {
			// The index form encodes as the index's decimal text, so 12 becomes the bytes '1','2'.
			return Integer.toString(keyIndex).getBytes();
		} else {
			return key;
		}
	}

	public CipherParameters getParam() {
		return getPara();
	}

	public void setPara(SM4Parameters para) {
		this.para = para;
	}

	public SM4Parameters getPara() {
		return para;
	}

	public String getKeyHandle() {
		return keyHandle;
	}

	public void setKeyHandle(String keyHandle) {
		this.keyHandle = keyHandle;
	}

}
