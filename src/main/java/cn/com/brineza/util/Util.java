/*
 * Forwards to BigIntegerUitl to pad a value to 32 unsigned bytes.
 */
package cn.com.brineza.util;

import java.math.BigInteger;

public class Util {

	public static byte[] asUnsigned32ByteArray(BigInteger value) {
		return BigIntegerUitl.asUnsigned32ByteArray(value);
	}
}
