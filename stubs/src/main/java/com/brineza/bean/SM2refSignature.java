// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

/** SM2 signature: r and s, 32 bytes each, big-endian. */
public class SM2refSignature {

	private final byte[] r;
	private final byte[] s;

	public SM2refSignature(byte[] r, byte[] s) {
		this.r = r;
		this.s = s;
	}

	public byte[] getR() {
		return r;
	}

	public byte[] getS() {
		return s;
	}
}
