/*
 * Checks that RSA signatures made through the provider interoperate both ways with the JDK's
 * SunRsaSign and SunJCE implementations. One 1024-bit key pair is generated once by the provider
 * and also rebuilt as a JDK public key. RSASignEngine and RSASignEngineCA are also called
 * directly, with key parameters converted by RSAUtil. These calls check that slice offsets and
 * lengths are honoured, and that failed calls leave no client open as counted by CountingService.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.CountingService;
import cn.com.brineza.asymmetric.WSTRSAKeyParameters;
import cn.com.brineza.asymmetric.WSTRSAPrivateCrtKeyParameters;
import cn.com.brineza.signature.RSASignEngine;
import cn.com.brineza.signature.RSASignEngineCA;
import cn.com.brineza.util.RSAUtil;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RSA signatures from the device are standard PKCS#1 v1.5 ones: the JDK's own RSA signatures
 * check them and are checked by them.
 */
class JDKRSASignatureTest {

	private static final byte[] MSG = "message to sign".getBytes();
	/**
	 * Shared by all tests and set once in setUp.
	 */
	private static KeyPair keyPair;
	private static PublicKey jdkPublic;

	@BeforeAll
	static void setUp() throws Exception {
		Security.addProvider(new BrinezaProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BrinezaProvider.PROVIDER_NAME);
		kpg.initialize(1024);
		keyPair = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
		// Rebuilt from the modulus and exponent, so the JDK checks run on a key object the JDK
		// provider creates itself.
		jdkPublic = KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePublic(new RSAPublicKeySpec(pub.getModulus(), pub.getPublicExponent()));
	}

	@Test
	void sha256WithRSAIsPkcs1DigestInfoSignature() throws Exception {
		Signature wst = Signature.getInstance("SHA256WithRSA", BrinezaProvider.PROVIDER_NAME);
		wst.initSign(keyPair.getPrivate());
		wst.update(MSG);
		byte[] sig = wst.sign();

		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		jdk.initVerify(jdkPublic);
		jdk.update(MSG);
		// Acceptance by the JDK verifier shows the signature is PKCS#1 v1.5 over a SHA-256
		// DigestInfo.
		assertTrue(jdk.verify(sig));

		// The name SHA256WithRSAEncryption must verify the same bytes as SHA256WithRSA.
		assertTrue(verify("SHA256WithRSAEncryption", MSG, sig));
		byte[] other = MSG.clone();
		// Flipping the low bit of the first message byte changes the digest, so verification must
		// fail.
		other[0] ^= 1;
		assertFalse(verify("SHA256WithRSA", other, sig));
	}

	@Test
	void jdkSignatureVerifiesThroughProvider() throws Exception {
		Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		jdk.initSign(keyPair.getPrivate());
		jdk.update(MSG);
		byte[] sig = jdk.sign();
		assertTrue(verify("SHA1WithRSA", MSG, sig));
		// Flipping the last signature bit must make the provider reject the JDK's signature.
		sig[sig.length - 1] ^= 1;
		assertFalse(verify("SHA1WithRSA", MSG, sig));
	}

	/** Without a digest OID (plain "RSA") the data is padded as it is, with no DigestInfo. */
	@Test
	void rawRsaPadsDataWithoutDigestInfo() throws Exception {
		// 20 bytes, well under the 117-byte limit of PKCS#1 v1.5 padding for a 128-byte modulus
		// (128 - 11).
		byte[] data = "twenty bytes of data".getBytes();
		Signature wst = Signature.getInstance("RSA", BrinezaProvider.PROVIDER_NAME);
		wst.initSign(keyPair.getPrivate());
		wst.update(data);
		byte[] sig = wst.sign();

		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.DECRYPT_MODE, jdkPublic);
		// Public-key decryption with PKCS1Padding strips the padding. Getting the data back
		// unchanged shows nothing such as a DigestInfo was wrapped around it.
		assertArrayEquals(data, jdk.doFinal(sig));
	}

	private static WSTRSAPrivateCrtKeyParameters privateParams() {
		return RSAUtil.generatePrivateKeyParameter((JCERSAPrivateKey) keyPair.getPrivate());
	}

	private static WSTRSAKeyParameters publicParams() {
		return RSAUtil.generatePublicKeyParameter((JCERSAPublicKey) keyPair.getPublic());
	}

	/** The engine signs and verifies the slices it is given, not the whole arrays. */
	@Test
	void engineSignsAndVerifiesSlices() {
		// 128 bytes, the modulus length. The first byte is 0 and the second is 1, so the value
		// stays below the modulus.
		byte[] block = new byte[128];
		block[1] = 1;
		byte[] buf = new byte[133];
		// buf holds the same block at offset 3, with 2 spare bytes after it (3 + 128 + 2 = 133).
		System.arraycopy(block, 0, buf, 3, 128);
		RSASignEngine engine = new RSASignEngine();
		engine.init(true, privateParams());
		byte[] sig = engine.sign(block, 0, 128);
		// Equal output is only possible if the engine reads exactly buf[3..130].
		assertArrayEquals(sig, engine.sign(buf, 3, 128));

		// sig sits at offset 2 of a buffer 5 bytes longer, so the verifier must honour both the
		// offset and the length of each slice.
		byte[] sigBuf = new byte[sig.length + 5];
		System.arraycopy(sig, 0, sigBuf, 2, sig.length);
		engine.init(false, publicParams());
		assertTrue(engine.veryfiy(buf, 3, 128, sigBuf, 2, sig.length));
	}

	/** A key of the wrong kind, or a signature shorter than the CA engine's 256 bytes, keeps no client. */
	@Test
	void enginesReleaseEveryClient() throws Exception {
		byte[] block = new byte[128];
		try (CountingService s = CountingService.install(RSASignEngine.class)) {
			RSASignEngine engine = new RSASignEngine();
			// init with the wrong kind of key does not throw. The ClassCastException comes only
			// when sign or veryfiy uses the key, and the count afterwards must still be zero.
			engine.init(true, publicParams());
			assertThrows(ClassCastException.class, () -> engine.sign(block, 0, 128));
			engine.init(false, privateParams());
			assertThrows(ClassCastException.class, () -> engine.veryfiy(block, 0, 128, block, 0, 128));
			assertEquals(0, s.open());
		}
		try (CountingService s = CountingService.install(RSASignEngineCA.class)) {
			RSASignEngineCA engine = new RSASignEngineCA();
			// The ArrayIndexOutOfBoundsException must also leave the count at zero.
			engine.init(false, publicParams());
			assertThrows(ArrayIndexOutOfBoundsException.class, () -> engine.veryfiy(block, 0, 128, block, 0, 128));
			assertEquals(0, s.open());
		}
	}

	/**
	 * Uses the provider's own public key object, while the JDK checks use jdkPublic.
	 */
	private static boolean verify(String alg, byte[] msg, byte[] sig) throws Exception {
		Signature s = Signature.getInstance(alg, BrinezaProvider.PROVIDER_NAME);
		s.initVerify(keyPair.getPublic());
		s.update(msg);
		return s.verify(sig);
	}
}
