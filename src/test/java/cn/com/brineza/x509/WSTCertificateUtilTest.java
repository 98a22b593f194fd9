/*
 * Checks WSTCertificateUtil.verify, which takes a DER certificate, the signed text, a signature
 * and a user ID, for SM2 signatures from device key 1 and for RSA signatures. It also checks
 * signData_der, which turns a DER {r, s} into a fixed r || s. The sign helpers create a new
 * Signature from the provider for each call.
 */
package cn.com.brineza.x509;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.ec.ECPrivateKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WSTCertificateUtilTest {

	/**
	 * ASCII text, so its character count equals its byte count.
	 */
	private static final String RANDOM = "challenge 0123456789";

	@BeforeAll
	static void addProvider() {
		Security.addProvider(new BrinezaProvider());
	}

	static byte[] sign(String alg, PrivateKey key) throws Exception {
		return sign(alg, key, RANDOM.getBytes());
	}

	static byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg, BrinezaProvider.PROVIDER_NAME);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	@Test
	void verifiesSm2Signature() throws Exception {
		X509Certificate cert = WSTCertificateTest.sm2Root();
		// Signed with the same device key 1 that signed the root from WSTCertificateTest.
		byte[] sig = sign("SM3WithSM2", new ECPrivateKey(1, "11111111", WSTCertificateTest.USER_ID));
		assertTrue(WSTCertificateUtil.verify(cert.getEncoded(), RANDOM, sig, WSTCertificateTest.USER_ID));
		// One extra character makes verification fail.
		assertFalse(WSTCertificateUtil.verify(cert.getEncoded(), RANDOM + ".", sig, WSTCertificateTest.USER_ID));
	}

	/** SM3WithSM2 signs all the updates, and signs again after a signature. */
	@Test
	void sm2SignsEveryUpdate() throws Exception {
		byte[] cert = WSTCertificateTest.sm2Root().getEncoded();
		Signature s = Signature.getInstance("SM3WithSM2", BrinezaProvider.PROVIDER_NAME);
		s.initSign(new ECPrivateKey(1, "11111111", WSTCertificateTest.USER_ID));
		for (int i = 0; i < 2; i++) {
			// The text arrives in two updates, split after 10 bytes, which the signature must
			// cover together.
			s.update(RANDOM.getBytes(), 0, 10);
			s.update(RANDOM.getBytes(), 10, RANDOM.length() - 10);
			// The second pass must verify too, so sign has to leave the Signature ready for a
			// fresh message.
			assertTrue(WSTCertificateUtil.verify(cert, RANDOM, s.sign(), WSTCertificateTest.USER_ID));
		}
	}

	static KeyPair rsaPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BrinezaProvider.PROVIDER_NAME);
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	@Test
	void verifiesRsaSignature() throws Exception {
		KeyPair kp = rsaPair();
		X509Certificate cert = WSTCertificate.createIssuerCert(kp.getPublic(), kp.getPrivate(), "SHA256WithRSA");
		byte[] sig = sign("SHA256WithRSA", kp.getPrivate());
		// RSA verification takes no user ID, so null is passed.
		assertTrue(WSTCertificateUtil.verify(cert.getEncoded(), RANDOM, sig, null));
		// Flipping one bit of the signature must make verification fail.
		sig[10] ^= 1;
		assertFalse(WSTCertificateUtil.verify(cert.getEncoded(), RANDOM, sig, null));
	}

	/** The RSA branch verifies all the bytes of the text, not as many bytes as it has characters. */
	@Test
	void rsaVerifiesEveryByteOfNonAsciiText() throws Exception {
		String text = "证书验证数据 / SM2 与 RSA"; // 18 characters, 30 bytes in UTF-8
		KeyPair kp = rsaPair();
		byte[] cert = WSTCertificate.createIssuerCert(kp.getPublic(), kp.getPrivate(), "SHA256WithRSA").getEncoded();
		// The signed bytes are the String's encoding in the default charset.
		byte[] data = text.getBytes();
		assertTrue(WSTCertificateUtil.verify(cert, text, sign("SHA256WithRSA", kp.getPrivate(), data), null));
		// Only the first 18 bytes, as many as the text has characters; a signature over these must
		// not verify.
		byte[] head = Arrays.copyOf(data, text.length());
		assertFalse(WSTCertificateUtil.verify(cert, text, sign("SHA256WithRSA", kp.getPrivate(), head), null));
	}

	/** DER {r, s} becomes r || s of 32 bytes each, whatever the INTEGER lengths. */
	@Test
	void derSignatureBecomesFixedRs() throws Exception {
		// r = 2^255 + 10 has its top bit set, so its DER INTEGER is 33 bytes with a zero sign byte
		// in front.
		BigInteger r = BigInteger.ONE.shiftLeft(255).add(BigInteger.TEN); // 33-byte INTEGER
		BigInteger s = BigInteger.valueOf(0x1234); // short INTEGER
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(r));
		v.add(new DERInteger(s));
		byte[] rs = WSTCertificateUtil.signData_der(new DERSequence(v).getDEREncoded());
		byte[] expected = new byte[64];
		// Skips r's sign byte to copy its 32 value bytes.
		System.arraycopy(r.toByteArray(), 1, expected, 0, 32);
		// s = 0x1234 is right-aligned in the second half, so bytes 32 to 61 stay zero.
		expected[62] = 0x12;
		expected[63] = 0x34;
		assertArrayEquals(expected, rs);
	}
}
