// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

/** SM2 private key: d, 32 bytes, big-endian. */
public class SM2refPrivateKey {

	private final byte[] d;

	public SM2refPrivateKey(byte[] d) {
		this.d = d;
	}

	public byte[] getD() {
		return d;
	}
}
