/*
 * Checks ByteArrayUtil's hex conversion, its little- and big-endian integer packing, and its two
 * sub-array helpers, which take their range arguments differently.
 */
package cn.com.brineza.common.array;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ByteArrayUtilTest {

	@Test
	void hexTextBothWays() {
		byte[] data = { 0x00, (byte) 0xbe, (byte) 0xef, 0x7f };
		// Hex output is uppercase, two digits per byte, and keeps the leading zero byte.
		assertEquals("00BEEF7F", ByteArrayUtil.toHexString(data));
		// Parsing accepts either case.
		assertArrayEquals(data, ByteArrayUtil.hexString2Bytes("00beEF7f"));
		// An odd number of digits is refused, as are characters that are not hex.
		assertThrows(IllegalArgumentException.class, () -> ByteArrayUtil.hexString2Bytes("abc"));
		assertThrows(IllegalArgumentException.class, () -> ByteArrayUtil.hexString2Bytes("zz"));
	}

	@Test
	void intsInBothByteOrders() {
		// 256 is 0x100, so little-endian puts the low byte 00 first, then 01.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x00, 0x00 }, ByteArrayUtil.LittleEndian.toByteArray(256, 4));
		assertEquals(256, ByteArrayUtil.LittleEndian.toInt(new byte[] { 0x00, 0x01, 0x00, 0x00 }));
		// -2 survives a four-byte round trip, so toInt keeps the sign.
		assertEquals(-2, ByteArrayUtil.LittleEndian.toInt(ByteArrayUtil.LittleEndian.toByteArray(-2, 4)));
		// 10001 is 0x2711, high byte first in big-endian.
		assertArrayEquals(new byte[] { 0x27, 0x11 }, ByteArrayUtil.BigEndian.toByteArray(10001, 2));
	}

	@Test
	void subArrays() {
		byte[] data = { 1, 2, 3, 4, 5 };
		// getSubArray takes an offset and a length: two bytes from index 1.
		assertArrayEquals(new byte[] { 2, 3 }, ByteArrayUtil.getSubArray(data, 1, 2));
		// copyOfRange takes an exclusive end index instead.
		assertArrayEquals(new byte[] { 2, 3, 4, 5 }, ByteArrayUtil.copyOfRange(data, 1, data.length));
	}
}
