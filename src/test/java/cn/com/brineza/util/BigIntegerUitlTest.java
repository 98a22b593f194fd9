/*
 * Checks BigIntegerUitl's conversions between BigInteger and fixed-length unsigned byte arrays,
 * including the null it returns when a value does not fit the length.
 */
package cn.com.brineza.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class BigIntegerUitlTest {

	@Test
	void fixedLengthUnsignedArrays() {
		// the sign byte of 0x80 is dropped and the value is padded in front
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80 }, BigIntegerUitl.asUnsignedNByteArray(BigInteger.valueOf(0x80), 3));
		byte[] full = new byte[32];
		full[0] = (byte) 0xff;
		// With a leading 0xff byte, the bytes are read as unsigned, so the result is positive; a
		// signed reading would be negative.
		BigInteger value = BigIntegerUitl.toPositiveInteger(full);
		assertEquals(1, value.signum());
		// Written back to 32 bytes, the value reproduces the input exactly.
		assertArrayEquals(full, BigIntegerUitl.asUnsigned32ByteArray(value));
	}

	@Test
	void nullWhereTheValueDoesNotFit() {
		// 2^1024 needs 129 bytes, one more than the 128 allowed, so the result is null.
		assertNull(BigIntegerUitl.asUnsignedNByteArray(BigInteger.ONE.shiftLeft(1024), 128));
		// 2^256 needs 33 bytes, so it does not fit 32.
		assertNull(BigIntegerUitl.asUnsigned32ByteArray(BigInteger.ONE.shiftLeft(256)));
	}
}
