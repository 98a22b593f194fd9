/*
 * Represents an SM2 private key held either as raw key bytes or as a keystore index. keyIndex
 * equal to -1, its initial value, selects the raw-bytes branch in both getEncoded and getFormat.
 */
package cn.com.brineza.ec;

import cn.com.brineza.common.array.ByteArrayUtil;

import java.security.PrivateKey;

public class KeystoreSM2PrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;
	private byte[] keyData;
	private Integer keyIndex = -1;
	
	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	@Override
	public byte[] getEncoded() {
		if(-1 == keyIndex){
			return keyData;
		}
		// The index is written as 2 big-endian bytes; for example, index 5 gives 00 05.
		return ByteArrayUtil.BigEndian.toByteArray(keyIndex, 2);
	}

	@Override
	public String getFormat() {
		if(-1 == keyIndex){
			return ByteArrayUtil.toHexString(keyData);
		}
		return keyIndex.toString();
	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public byte[] getKeyData() {
		return keyData;
	}
	
	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}
	
	public Integer getKeyIndex() {
		return keyIndex;
	} 

}
