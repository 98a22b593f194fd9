// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.pboc.hsm;

public class HSMConstant {

	/** SM2 key pairs are held at indexes 0..63. */
	public static final int SM2_INDEX_MAX = 63;

	/** RSA key pairs are held at indexes 1..19. */
	public static final int RSA_INDEX_MAX = 19;
}
