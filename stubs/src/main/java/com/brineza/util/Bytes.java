// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.util;

/** int <-> 4 bytes, little-endian. */
public class Bytes {

	public static byte[] int2bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static int bytes2int(byte[] b) {
		int value = 0;
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}
}
