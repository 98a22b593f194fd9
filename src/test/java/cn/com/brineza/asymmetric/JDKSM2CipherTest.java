/*
 * Exercises SM2 encryption through the provider's Cipher and through the engine directly, with
 * generated keys and with device parameters. It checks that a wrong key or a malformed ciphertext
 * fails and that every borrowed client is returned. It also checks that unsupported modes,
 * paddings and overlong input are refused.
 */
package cn.com.brineza.asymmetric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.CountingService;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class JDKSM2CipherTest {

	private static final Provider PROVIDER = new BrinezaProvider();
	/**
	 * The leading zero byte checks that decryption returns the full input length, with no leading
	 * zeros lost.
	 */
	private static final byte[] INPUT = { (byte) 0x00, (byte) 0xbe, (byte) 0xef };

	private static KeyPair generate() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("SM2", PROVIDER);
		gen.initialize(256);
		return gen.generateKeyPair();
	}

	@Test
	void encryptsAndDecryptsThroughTheProvider() throws Exception {
		KeyPair pair = generate();
		// The same Cipher object is reinitialised for decryption, so init must replace all
		// encryption state.
		Cipher cipher = Cipher.getInstance("SM2/None/NoPadding", PROVIDER);

		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] cipherText = cipher.doFinal(INPUT);
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());

		assertArrayEquals(INPUT, cipher.doFinal(cipherText));
	}

	@Test
	void deviceKeyIndexEncryptsAndDecrypts() throws Exception {
		Cipher cipher = Cipher.getInstance("SM2", PROVIDER);

		// Both keys are built from the same parameter values, so the round trip works only if they
		// address one key pair.
		cipher.init(Cipher.ENCRYPT_MODE, new JCESM2PublicKey(new SM2PublicKeyParameters(1, 256)));
		byte[] cipherText = cipher.doFinal(INPUT);
		cipher.init(Cipher.DECRYPT_MODE, new JCESM2PrivateKey(new SM2PrivateKeyParameters(1, 256)));

		assertArrayEquals(INPUT, cipher.doFinal(cipherText));
	}

	@Test
	void decryptingWithAnotherKeyThrows() throws Exception {
		Cipher cipher = Cipher.getInstance("SM2", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, generate().getPublic());
		byte[] cipherText = cipher.doFinal(INPUT);

		// Uses a freshly generated pair unrelated to the one that encrypted, so doFinal must
		// throw.
		cipher.init(Cipher.DECRYPT_MODE, generate().getPrivate());

		assertThrows(RuntimeException.class, () -> cipher.doFinal(cipherText));
	}

	/** The engine encrypts and decrypts the slice it is given, not the whole array. */
	@Test
	void engineProcessesSlices() {
		SM2EncryptionEngine engine = new SM2EncryptionEngine();
		engine.init(true, new SM2PublicKeyParameters(1, 256));
		// Offset 2 and length 3 select {0x00, 0xbe, 0xef}, which equals INPUT. The surrounding 9s
		// must not reach the ciphertext.
		byte[] cipherText = engine.processBlock(new byte[] { 9, 9, 0x00, (byte) 0xbe, (byte) 0xef, 9 }, 2, 3);
		// Places the ciphertext at offset 1, with one spare byte before it and three after, so
		// decryption must honour the offset and length too.
		byte[] buf = new byte[cipherText.length + 4];
		System.arraycopy(cipherText, 0, buf, 1, cipherText.length);
		engine.init(false, new SM2PrivateKeyParameters(1, 256));
		assertArrayEquals(INPUT, engine.processBlock(buf, 1, cipherText.length));
	}

	/** Decrypting text that is not an SM2Cipher sequence keeps no client. */
	@Test
	void decryptingReleasesEveryClient() throws Exception {
		// Installs the counting service in the engine's static field. try-with-resources puts the
		// original back even if an assertion fails.
		try (CountingService s = CountingService.install(SM2EncryptionEngine.class)) {
			Cipher cipher = Cipher.getInstance("SM2", PROVIDER);
			cipher.init(Cipher.DECRYPT_MODE, new JCESM2PrivateKey(new SM2PrivateKeyParameters(1, 256)));
			assertThrows(RuntimeException.class, () -> cipher.doFinal(new byte[] { 2, 1, 5 }));
			// Zero open clients means the failure path still released its client.
			assertEquals(0, s.open());
		}
	}

	@Test
	void refusesOtherModesPaddingsAndOverlongInput() throws Exception {
		assertThrows(Exception.class, () -> Cipher.getInstance("SM2/CBC/NoPadding", PROVIDER));
		assertThrows(Exception.class, () -> Cipher.getInstance("SM2/None/PKCS5Padding", PROVIDER));

		Cipher cipher = Cipher.getInstance("SM2", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, generate().getPublic());
		// Input of this length must be refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> cipher.doFinal(new byte[137]));
	}
}
