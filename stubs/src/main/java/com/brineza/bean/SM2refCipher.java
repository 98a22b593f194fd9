// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

/**
 * SM2 ciphertext of GM/T 0003 split into parts: the point C1 = (x, y), C = the encrypted data
 * (C2), M = the SM3 hash (C3).
 */
public class SM2refCipher {

	private final byte[] x;
	private final byte[] y;
	private final byte[] c;
	private final byte[] m;

	public SM2refCipher(byte[] x, byte[] y, byte[] c, byte[] m) {
		this.x = x;
		this.y = y;
		this.c = c;
		this.m = m;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getC() {
		return c;
	}

	public byte[] getM() {
		return m;
	}

	public int getCLength() {
		return c.length;
	}

	/** x (32) || y (32) || M (32) || C: the form the device reads back in hsmSM4ImportKey. */
	public byte[] encode() {
		byte[] out = new byte[96 + c.length];
		System.arraycopy(x, 0, out, 32 - x.length, x.length);
		System.arraycopy(y, 0, out, 64 - y.length, y.length);
		System.arraycopy(m, 0, out, 64, 32);
		System.arraycopy(c, 0, out, 96, c.length);
		return out;
	}
}
