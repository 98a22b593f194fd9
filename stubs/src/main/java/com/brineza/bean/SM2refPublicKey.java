// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

import java.math.BigInteger;

/** SM2 public key: x and y, 32 bytes each, big-endian. */
public class SM2refPublicKey {

	private final int bits;
	private final byte[] x;
	private final byte[] y;

	public SM2refPublicKey(byte[] x, byte[] y) {
		this.bits = 256;
		this.x = x;
		this.y = y;
	}

	public int getBits() {
		return bits;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public String toString() {
		return "SM2refPublicKey[bits=" + bits + ", x=" + new BigInteger(1, x).toString(16) + ", y="
				+ new BigInteger(1, y).toString(16) + "]";
	}
}
