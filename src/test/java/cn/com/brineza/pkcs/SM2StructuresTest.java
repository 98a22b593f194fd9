/*
 * Checks the byte and DER forms of SM2 public keys, private keys, signatures and ciphertexts, each
 * written and then read back through its structure class. It also checks that the device-key
 * classes of cn.com.brineza.ec agree with the SM2 key classes. POINT has x = 2^255, whose top bit
 * is set, so an encoder must drop BigInteger's extra sign byte to fit 32 bytes, and y = 7, which
 * must be padded in front.
 */
package cn.com.brineza.pkcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1OctetString;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.SM2Cipher;
import cn.com.brineza.ec.ECPrivateKey;
import cn.com.brineza.ec.ECPublicKey;
import cn.com.brineza.ec.SM2PrivateKey;
import cn.com.brineza.ec.SM2PublicKey;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SM2StructuresTest {

	private static final ECPoint POINT = new ECPoint(BigInteger.ONE.shiftLeft(255), BigInteger.valueOf(7));

	private static ASN1Sequence parse(byte[] der) throws Exception {
		// Fails with ClassCastException unless the top-level object is a SEQUENCE.
		return (ASN1Sequence) ASN1Object.fromByteArray(der);
	}

	@Test
	void publicKeyIsTheUncompressedPointAndComesBack() {
		byte[] encoded = new SM2PublicKeyStructure(POINT).getPublicKey();

		// 65 bytes: one form byte, then x and y at 32 bytes each.
		assertEquals(65, encoded.length);
		// 0x04 marks the uncompressed point form.
		assertEquals(0x04, encoded[0]);
		// y = 7 is right-aligned in its 32 bytes, so it is the last byte.
		assertEquals(7, encoded[64]);
		assertEquals(POINT, new SM2PublicKeyStructure(new DERBitString(encoded)).getQ());
	}

	@Test
	void publicKeyRefusesOtherPointForms() {
		// A 33-byte point with leading 0x02, the compressed form, is refused.
		byte[] compressed = new byte[33];
		compressed[0] = 0x02;
		byte[] wrongTag = new SM2PublicKeyStructure(POINT).getPublicKey();
		// A full-length point with its form byte changed to 0x03 is refused too.
		wrongTag[0] = 0x03;

		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyStructure(new DERBitString(compressed)));
		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyStructure(new DERBitString(wrongTag)));
	}

	@Test
	void privateKeyDerRoundTripWithAndWithoutThePublicKey() throws Exception {
		BigInteger d = BigInteger.valueOf(0x1234);
		DERBitString pub = new DERBitString(new SM2PublicKeyStructure(POINT).getPublicKey());
		// Written with neither a public key nor the third argument, and parsed back for the length
		// check below.
		ASN1Sequence withoutPubDer = parse(new SM2PrivateKeyStructure(d, null, null).getDEREncoded());

		SM2PrivateKeyStructure withPub = new SM2PrivateKeyStructure(parse(new SM2PrivateKeyStructure(d, pub, null).getDEREncoded()));
		SM2PrivateKeyStructure withoutPub = new SM2PrivateKeyStructure(withoutPubDer);

		assertEquals(d, withPub.getKey());
		assertEquals(POINT, new SM2PublicKeyStructure(withPub.getPublicKey()).getQ());
		assertEquals(d, withoutPub.getKey());
		// The public key is optional, and reads back as null when absent.
		assertNull(withoutPub.getPublicKey());
		// d is written as 32 bytes
		assertEquals(32, ((ASN1OctetString) withoutPubDer.getObjectAt(1)).getOctets().length);
	}

	/** The device-key classes of cn.com.brineza.ec read their own DER back, d as an unsigned value. */
	@Test
	void ecKeyEncodingsReadBack() throws Exception {
		// 68 bytes: four zero bytes, then 64 bytes of 0x9a that become x and y.
		byte[] raw = new byte[68];
		Arrays.fill(raw, 4, 68, (byte) 0x9a);
		byte[] point = new SM2PublicKey(parse(new ECPublicKey(raw).getEncoded())).getPubKey().getBytes();
		// The point's bytes after its form byte must equal raw bytes 4 to 67.
		assertArrayEquals(Arrays.copyOfRange(raw, 4, 68), Arrays.copyOfRange(point, 1, 65));

		// The first 36 bytes give a private value of 32 bytes of 0x9a, whose top bit is set, so
		// reading it as signed would give a negative number.
		ECPrivateKey sk = new ECPrivateKey(Arrays.copyOf(raw, 36), 1, "11111111", null);
		assertEquals(sk.getS(), new SM2PrivateKey(parse(sk.getEncoded())).getPriKey().getValue());
	}

	@Test
	void signatureDerRoundTrip() throws Exception {
		// r = 2^255 has its top bit set, so its INTEGER carries a sign byte; s = 99 is short.
		BigInteger r = BigInteger.ONE.shiftLeft(255);
		BigInteger s = BigInteger.valueOf(99);

		SM2SignStructure parsed = new SM2SignStructure(parse(new SM2SignStructure(r, s).getDEREncoded()));

		assertEquals(r, parsed.getR());
		assertEquals(s, parsed.getS());
	}

	@Test
	void cipherStructureEncodesInTheSameOrderAsSM2Cipher() {
		// Note the argument order: SM2Cipher takes (x, y, m, c) and SM2CipherStructure takes (x,
		// y, c, m), yet both must write identical DER.
		byte[] c = { 1, 2, 3 };
		byte[] m = new byte[32];

		assertArrayEquals(new SM2Cipher(POINT.getAffineX(), POINT.getAffineY(), m, c).getDEREncoded(),
				new SM2CipherStructure(POINT.getAffineX(), POINT.getAffineY(), c, m).getDEREncoded());
	}
}
