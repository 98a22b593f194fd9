/*
 * Holds a shared constant byte array used in SM2 digest computation.
 */
package cn.com.brineza.ec;

public class CommonConstants {

	/**
	 * The default SM2 user ID (GM/T 0009) in the Z value of SM3 digests.
	 */
	public static final byte[] HSM_DIGEST_USERID = "1234567812345678".getBytes();
}
