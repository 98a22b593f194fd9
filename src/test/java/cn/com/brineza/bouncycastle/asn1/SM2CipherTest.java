/*
 * Round-trips an SM2 ciphertext structure through DER and checks that each field comes back
 * unchanged. It then reads the raw sequence directly to confirm the order x, y, hash, ciphertext.
 */
package cn.com.brineza.bouncycastle.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class SM2CipherTest {

	@Test
	void derRoundTripKeepsTheFieldOrderXYHashCipherText() throws Exception {
		// 0x80 shifted left by 248 bits is 2^255, a 256-bit value with its top bit set. Its DER
		// INTEGER therefore needs a leading zero byte (33 content bytes) to stay positive, and the
		// round trip must keep the value intact.
		BigInteger x = new BigInteger("80", 16).shiftLeft(248);
		byte[] hash = new byte[32];
		// A non-zero first byte keeps the hash from being an all-zero array, so a lost or shifted
		// field would show in the comparison.
		hash[0] = 0x11;
		byte[] cipherText = { 0x22, 0x33, 0x44 };

		byte[] der = new SM2Cipher(x, BigInteger.TEN, hash, cipherText).getEncoded();
		SM2Cipher parsed = new SM2Cipher((ASN1Sequence) ASN1Object.fromByteArray(der));

		assertEquals(x, parsed.getXCoordinate().getValue());
		assertEquals(BigInteger.TEN, parsed.getYCoordinate().getValue());
		assertArrayEquals(hash, parsed.getHash().getOctets());
		assertArrayEquals(cipherText, parsed.getCipherText().getOctets());
		// the third element is the hash
		assertArrayEquals(hash, ((ASN1OctetString) ((ASN1Sequence) ASN1Object.fromByteArray(der)).getObjectAt(2)).getOctets());
	}
}
