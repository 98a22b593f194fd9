/*
 * Converts between BigInteger and fixed-length unsigned big-endian arrays, dropping the sign byte
 * and padding with zeros.
 */
package cn.com.brineza.util;

import java.math.BigInteger;

/**
 * Conversions between BigInteger values and the fixed-length unsigned byte arrays the device uses.
 */
public class BigIntegerUitl {

	/**
	 * The bytes read as an unsigned big-endian number.
	 */
	public static BigInteger toPositiveInteger(byte[] data) {
		return new BigInteger(1, data);
	}

	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		return asUnsignedNByteArray(value, 32);
	}

	/**
	 * The value as an unsigned big-endian array of exactly length bytes, zeros in front; null where
	 * the value does not fit.
	 */
	public static byte[] asUnsignedNByteArray(BigInteger value, int length) {
		byte[] bytes = value.toByteArray();
		// toByteArray adds a zero sign byte when the top bit is set, so 255 gives {0x00, 0xFF}.
		// Skipping that byte leaves {0xFF}, which is then padded to length.
		int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
		int count = bytes.length - start;
		if (count > length)
			return null;
		byte[] out = new byte[length];
		System.arraycopy(bytes, start, out, length - count, count);
		return out;
	}
}
