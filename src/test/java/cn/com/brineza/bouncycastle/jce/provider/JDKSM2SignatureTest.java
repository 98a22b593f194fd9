/*
 * Covers the provider's SM2 signature services. These are key-pair signing under
 * SM3WithSM2Encryption and SHA256WithSM2, and signing with a device key named only by index under
 * SM3WithoutKeyWithSM2. The tests also check the DER form of signatures, acceptance of raw r || s,
 * and refusal of non-EC keys. SM2SignEngine is called directly to check that offsets and lengths
 * are honoured and, through CountingService, that verification leaves no client open. The provider
 * is registered once so services can be found by name, and each sign or verify call creates a new
 * Signature.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.CountingService;
import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.pkcs.SM2SignStructure;
import cn.com.brineza.signature.SM2SignEngine;
import cn.com.brineza.util.BigIntegerUitl;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JDKSM2SignatureTest {

	private static final byte[] MSG = "message to sign".getBytes();

	@BeforeAll
	static void addProvider() {
		Security.addProvider(new BrinezaProvider());
	}

	static KeyPair sm2KeyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);
		// 256 bits, the size the SM2 parameter classes require.
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	static byte[] sign(String alg, PrivateKey key, byte[] msg) throws Exception {
		Signature s = Signature.getInstance(alg, BrinezaProvider.PROVIDER_NAME);
		s.initSign(key);
		s.update(msg);
		return s.sign();
	}

	static boolean verify(String alg, PublicKey key, byte[] msg, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg, BrinezaProvider.PROVIDER_NAME);
		s.initVerify(key);
		s.update(msg);
		return s.verify(sig);
	}

	/**
	 * Flips the low bit of the last byte in a copy and leaves the input untouched. It is used to
	 * spoil either a message or a signature.
	 */
	static byte[] changed(byte[] b) {
		byte[] c = b.clone();
		c[c.length - 1] ^= 1;
		return c;
	}

	@Test
	void sm3WithSM2SignsAndVerifiesWithKeyPair() throws Exception {
		KeyPair kp = sm2KeyPair();
		byte[] sig = sign("SM3WithSM2Encryption", kp.getPrivate(), MSG);
		assertTrue(verify("SM3WithSM2Encryption", kp.getPublic(), MSG, sig));
		// A changed message must not verify under the same signature and key.
		assertFalse(verify("SM3WithSM2Encryption", kp.getPublic(), changed(MSG), sig));
	}

	@Test
	void sm3WithoutKeySignsWithDeviceKeyIndex() throws Exception {
		// The private key holds only device index 3, so signing uses the device key at that index.
		PrivateKey priv = new JCESM2PrivateKey(new SM2PrivateKeyParameters(3, 256));
		byte[] sig = sign("SM3WithoutKeyWithSM2", priv, MSG);
		assertTrue(verify("SM3WithoutKeyWithSM2", new JCESM2PublicKey(new SM2PublicKeyParameters(3, 256)), MSG, sig));
		// The key at index 4 is a different slot and must not verify. The next check keeps the
		// right key but changes the message.
		assertFalse(verify("SM3WithoutKeyWithSM2", new JCESM2PublicKey(new SM2PublicKeyParameters(4, 256)), MSG, sig));
		assertFalse(verify("SM3WithoutKeyWithSM2", new JCESM2PublicKey(new SM2PublicKeyParameters(3, 256)), changed(MSG), sig));
	}

	@Test
	void sha256WithSM2RejectsChangedSignature() throws Exception {
		KeyPair kp = sm2KeyPair();
		byte[] sig = sign("SHA256WithSM2", kp.getPrivate(), MSG);
		assertTrue(verify("SHA256WithSM2", kp.getPublic(), MSG, sig));
		// Only the last byte changes. In DER SEQUENCE {r, s} that is the low byte of s, which must
		// be enough to fail.
		assertFalse(verify("SHA256WithSM2", kp.getPublic(), MSG, changed(sig)));
	}

	/** The signature is DER SEQUENCE {r, s}; verification also takes the raw r || s form. */
	@Test
	void signatureIsDerAndRawRsIsAccepted() throws Exception {
		KeyPair kp = sm2KeyPair();
		byte[] sig = sign("SM3WithSM2Encryption", kp.getPrivate(), MSG);
		// Parsing as a SEQUENCE needs DER input. Re-encoding to the same length shows no trailing
		// bytes were left over.
		SM2SignStructure st = new SM2SignStructure((ASN1Sequence) ASN1Object.fromByteArray(sig));
		assertEquals(sig.length, st.getDEREncoded().length);

		// The raw form is 64 bytes: r, then s, each written into a 32-byte half by
		// asUnsigned32ByteArray.
		byte[] raw = new byte[64];
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(st.getR()), 0, raw, 0, 32);
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(st.getS()), 0, raw, 32, 32);
		assertTrue(verify("SM3WithSM2Encryption", kp.getPublic(), MSG, raw));
		// Changing the last raw byte alters s, so this form must fail too.
		assertFalse(verify("SM3WithSM2Encryption", kp.getPublic(), MSG, changed(raw)));
	}

	/** Verifying with a device key index, or a truncated signature, keeps no client. */
	@Test
	void verifyingReleasesEveryClient() throws Exception {
		try (CountingService s = CountingService.install(SM2SignEngine.class)) {
			// Both keys name only device index 3, so verification goes through the index form
			// mentioned in the description.
			PublicKey pub = new JCESM2PublicKey(new SM2PublicKeyParameters(3, 256));
			byte[] sig = sign("SM3WithoutKeyWithSM2", new JCESM2PrivateKey(new SM2PrivateKeyParameters(3, 256)), MSG);
			assertTrue(verify("SM3WithoutKeyWithSM2", pub, MSG, sig));
			// A 20-byte truncation is neither a complete DER structure nor a 64-byte raw pair.
			// verify must return false rather than throw.
			assertFalse(verify("SM3WithoutKeyWithSM2", pub, MSG, Arrays.copyOf(sig, 20)));
			assertEquals(0, s.open());
			assertEquals(0, s.strayReleases);
		}
	}

	/** The engine signs and verifies the slices it is given, not the whole arrays. */
	@Test
	void engineSignsAndVerifiesSlices() {
		byte[] buf = new byte[40];
		// Bytes 3..34 are 7 and the rest are 0, so the 32-byte window at offset 3 differs from any
		// other window of buf.
		Arrays.fill(buf, 3, 35, (byte) 7);
		SM2SignEngine engine = new SM2SignEngine();
		engine.init(true, new SM2PrivateKeyParameters(3, 256));
		// Signing 32 bytes from offset 3 must read only the filled region.
		byte[] sig = engine.sign(buf, 3, 32);
		byte[] sigBuf = new byte[sig.length + 5];
		System.arraycopy(sig, 0, sigBuf, 2, sig.length);
		engine.init(false, new SM2PublicKeyParameters(3, 256));
		// sig sits at offset 2 of a larger buffer, which tests both slice arguments of veryfiy.
		assertTrue(engine.veryfiy(buf, 3, 32, sigBuf, 2, sig.length));
		// The same 32 bytes, copied to offset 0, must verify the same signature, so the result
		// depends on content and not on position.
		assertTrue(engine.veryfiy(Arrays.copyOfRange(buf, 3, 35), 0, 32, sig, 0, sig.length));
	}

	@Test
	void nonEcKeysAreRefused() throws Exception {
		// An RSA pair from the default providers, a key type SM2 signing cannot use.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair rsa = kpg.generateKeyPair();
		Signature s = Signature.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);
		// Both initSign and initVerify must refuse the RSA key at init, before any data is given.
		assertThrows(InvalidKeyException.class, () -> s.initSign(rsa.getPrivate()));
		assertThrows(InvalidKeyException.class, () -> s.initVerify(rsa.getPublic()));
	}
}
