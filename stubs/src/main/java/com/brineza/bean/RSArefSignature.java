// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

/** RSA signature value: an unsigned big-endian array as long as the modulus. */
public class RSArefSignature {

	private final byte[] d;

	public RSArefSignature(int bits, byte[] d) {
		this.d = d;
	}

	public RSArefSignature(byte[] d) {
		this.d = d;
	}

	public byte[] getD() {
		return d;
	}

	public int size() {
		return d.length;
	}
}
