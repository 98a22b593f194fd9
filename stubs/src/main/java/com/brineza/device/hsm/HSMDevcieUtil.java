// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.device.hsm;

public class HSMDevcieUtil {

	/** The default SM2 user ID of GM/T 0009. */
	public static final byte[] HSM_SM3_USERID = "1234567812345678".getBytes();
}
