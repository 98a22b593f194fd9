/*
 * Plain holder for an SM2 ciphertext as four byte arrays, kept and returned without checks.
 */
package cn.com.brineza.pkcs;

/**
 * SM2 ciphertext as the device's raw parts: x and y as they come (no integer conversion), C the
 * ciphertext, M the SM3 hash.
 */
public class SM2Cipher {

	private byte[] x;
	private byte[] y;
	private byte[] c;
	private byte[] m;

	/**
	 * Arrays are stored by reference, so changing the caller's array changes this object.
	 */
	public SM2Cipher(byte[] x, byte[] y, byte[] c, byte[] m) {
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
}
