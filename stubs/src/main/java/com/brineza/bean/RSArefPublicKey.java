// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

import java.math.BigInteger;

/** RSA public key: modulus n and exponent e as unsigned big-endian arrays (any padding length). */
public class RSArefPublicKey {

	private final int bits;
	private final byte[] n;
	private final byte[] e;

	public RSArefPublicKey(int bits, byte[] n, byte[] e) {
		this.bits = bits;
		this.n = n;
		this.e = e;
	}

	public RSArefPublicKey(byte[] n, byte[] e) {
		this(new BigInteger(1, n).bitLength(), n, e);
	}

	public byte[] getN() {
		return n;
	}

	public byte[] getE() {
		return e;
	}

	public String toString() {
		return "RSArefPublicKey[bits=" + bits + ", n=" + new BigInteger(1, n).toString(16) + ", e="
				+ new BigInteger(1, e).toString(16) + "]";
	}
}
