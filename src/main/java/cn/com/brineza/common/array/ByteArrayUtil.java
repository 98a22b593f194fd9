/*
 * Converts between byte arrays and upper-case hex text, copies sub-arrays, and packs or unpacks
 * int values. All methods are static and share only the HEX table, and the nested classes pick the
 * byte order.
 */
package cn.com.brineza.common.array;

/**
 * Byte array helpers: hex text both ways, sub-arrays, and int conversions in either byte order.
 */
public class ByteArrayUtil {

	/**
	 * Indexed by a nibble value from 0 to 15, so output is always upper case.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Hex text of the bytes; null gives an empty string.
	 */
	public static String toHexString(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask drops sign-extension bits. For (byte) 0xA5, b >> 4 is -6, and & 0x0f turns
			// that into 10, giving 'A' then '5'.
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Bytes of hex text, upper or lower case.
	 */
	public static byte[] hexString2Bytes(String hex) {
		// hex must not be null. An odd length is refused before any byte is built.
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("hex string of odd length: " + hex.length());
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit returns -1 for a non-hex character, and the check below turns that
			// into an exception.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not a hex string: " + hex);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	public static byte[] getSubArray(byte[] data, int offset, int length) {
		byte[] out = new byte[length];
		System.arraycopy(data, offset, out, 0, length);
		return out;
	}

	public static byte[] copyOfRange(byte[] data, int from, int to) {
		// to is exclusive, so copyOfRange(d, 2, 5) copies three bytes.
		return getSubArray(data, from, to - from);
	}

	/**
	 * Least significant byte first.
	 */
	public static class LittleEndian {

		public static int toInt(byte[] data) {
			int value = 0;
			// Only the first four bytes count. Walking down from the highest index puts data[0] in
			// the low byte, so {0x01, 0x02} gives 0x0201.
			for (int i = Math.min(data.length, 4) - 1; i >= 0; i--) {
				value = (value << 8) | (data[i] & 0xff);
			}
			return value;
		}

		public static byte[] toByteArray(int value, int length) {
			byte[] out = new byte[length];
			for (int i = 0; i < length && i < 4; i++) {
				out[i] = (byte) (value >>> (8 * i));
			}
			return out;
		}
	}

	/**
	 * Most significant byte first.
	 */
	public static class BigEndian {

		public static byte[] toByteArray(int value, int length) {
			byte[] out = new byte[length];
			for (int i = 0; i < length && i < 4; i++) {
				// Fills from the end, so toByteArray(0x0102, 4) gives {0, 0, 1, 2}. Bytes beyond
				// the fourth stay zero.
				out[length - 1 - i] = (byte) (value >>> (8 * i));
			}
			return out;
		}
	}
}
