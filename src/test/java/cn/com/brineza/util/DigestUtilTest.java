/*
 * Checks that DigestUtil maps SM3 to the SM3 OID and back, and returns null for a digest OID it
 * has no mapping for.
 */
package cn.com.brineza.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.junit.jupiter.api.Test;

class DigestUtilTest {

	@Test
	void sm3GoesByItsOwnIdentifier() {
		assertEquals("1.2.156.10197.1.401", DigestUtil.getOID("SM3").getId());
		assertEquals("SM3", DigestUtil.getDigest("1.2.156.10197.1.401").getAlgorithmName());
		// MD5's PKCS OID has no mapping here, so the result is null rather than an exception.
		assertNull(DigestUtil.getDigest(PKCSObjectIdentifiers.md5.getId()));
	}
}
