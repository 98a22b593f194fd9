/*
 * Passes byte arrays on to ByteArrayUtil for upper-case hex text. A null array gives an empty
 * string.
 */
package cn.com.brineza.util;

import cn.com.brineza.common.array.ByteArrayUtil;

public class PrintUtil {

	public static String toHexString(byte[] data) {
		return ByteArrayUtil.toHexString(data);
	}
}
