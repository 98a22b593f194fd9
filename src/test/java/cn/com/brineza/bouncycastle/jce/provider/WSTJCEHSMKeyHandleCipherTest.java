/*
 * Tests the key-handle ciphers, which take keys as hex strings of handles the device generates:
 * the TRANS names encrypt and the DEC names decrypt. handle() produces each key through
 * HSMKeyHandleGeneratorTest. The tests cover slice offsets, splitting work between update and
 * doFinal, failures that throw instead of giving empty output, and the return of device clients.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.CountingService;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.symmetric.JCEAESKey;
import cn.com.brineza.symmetric.JCESM4Key;

import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class WSTJCEHSMKeyHandleCipherTest {

	private static final Provider PROVIDER = new BrinezaProvider();
	/**
	 * 26 bytes, one block and 10 more, so PKCS5 pads them to 32.
	 */
	private static final byte[] DATA = "0123456789abcdef0123456789".getBytes();
	private static final IvParameterSpec IV = new IvParameterSpec("1234567812345678".getBytes());

	/**
	 * Runs the KEYGEN step of HSMKeyHandleGeneratorTest for the given algorithm and size and
	 * renders the returned bytes as hex, the String form the key classes take.
	 */
	private static String handle(String algName, int keySize) throws Exception {
		return ByteArrayUtil.toHexString(HSMKeyHandleGeneratorTest.run("KEYGEN",
				HSMKeyHandleGeneratorTest.key(algName, keySize, false, algName)));
	}

	@Test
	void handleKeysEncryptAndDecrypt() throws Exception {
		Key[] keys = { new JCESM4Key(handle("SM4", 16)), new JCEAESKey(handle("AES", 32)) };
		String[] names = { "SM4", "AES" };
		for (int i = 0; i < keys.length; i++) {
			Cipher encrypt = Cipher.getInstance(names[i] + "TRANS/CBC/PKCS5Padding", PROVIDER);
			encrypt.init(Cipher.ENCRYPT_MODE, keys[i], IV);
			byte[] encrypted = encrypt.doFinal(DATA);
			// 26 bytes plus 6 bytes of padding make two blocks, 32 bytes.
			assertEquals(32, encrypted.length);
			// Decryption uses a separate DEC cipher with the same handle and IV.
			Cipher decrypt = Cipher.getInstance(names[i] + "DEC/CBC/PKCS5Padding", PROVIDER);
			decrypt.init(Cipher.DECRYPT_MODE, keys[i], IV);
			assertArrayEquals(DATA, decrypt.doFinal(encrypted));
		}
	}

	@Test
	void doFinalIntoABufferTakesTheGivenSlice() throws Exception {
		Key key = new JCESM4Key(handle("SM4", 16));
		Cipher cipher = Cipher.getInstance("SM4TRANS/CBC/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, IV);
		// The reference is a copy of bytes 10 to 25; doFinal restarts from the init IV, so the
		// next call starts from the same state.
		byte[] expected = cipher.doFinal(Arrays.copyOfRange(DATA, 10, 26));

		byte[] out = new byte[20];
		// doFinal writes 16 bytes at offset 4 of out and returns that count.
		assertEquals(16, cipher.doFinal(DATA, 10, 16, out, 4));
		assertArrayEquals(expected, Arrays.copyOfRange(out, 4, 20));
	}

	/** With PKCS5Padding, doFinal of a slice pads and decrypts the slice alone. */
	@Test
	void paddedDoFinalTakesTheGivenSlice() throws Exception {
		Key[] keys = { new JCESM4Key(handle("SM4", 16)), new JCEAESKey(handle("AES", 32)) };
		String[] names = { "SM4", "AES" };
		// 20 bytes, which PKCS5 pads to 32.
		byte[] slice = Arrays.copyOf(DATA, 20);
		for (int i = 0; i < keys.length; i++) {
			Cipher encrypt = Cipher.getInstance(names[i] + "TRANS/CBC/PKCS5Padding", PROVIDER);
			encrypt.init(Cipher.ENCRYPT_MODE, keys[i], IV);
			byte[] expected = encrypt.doFinal(slice);
			// Given by offset and length, the same 20 bytes must give the same ciphertext as the
			// copy, so only the slice is read.
			byte[] encrypted = encrypt.doFinal(DATA, 0, 20);
			assertArrayEquals(expected, encrypted);
			Cipher decrypt = Cipher.getInstance(names[i] + "DEC/CBC/PKCS5Padding", PROVIDER);
			decrypt.init(Cipher.DECRYPT_MODE, keys[i], IV);
			// The DEC cipher strips the padding and returns exactly the 20-byte slice.
			assertArrayEquals(slice, decrypt.doFinal(encrypted));
		}
	}

	/** What update returned is not given again by doFinal, which also takes no input at all. */
	@Test
	void doFinalGivesOnlyWhatFollowsTheUpdates() throws Exception {
		Cipher cipher = Cipher.getInstance("SM4TRANS/CBC/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key(handle("SM4", 16)), IV);
		// the one-shot step opens the device session that update goes on with
		cipher.doFinal(DATA, 0, 16);
		// One aligned block given to update comes back whole, 16 bytes.
		assertEquals(16, cipher.update(DATA, 0, 16).length);
		// doFinal with no input has nothing left to write, so it reports 0 bytes.
		assertEquals(0, cipher.doFinal(new byte[16], 0));
	}

	/** A step the device or the block size refuses fails, rather than giving nothing. */
	@Test
	void failedStepsThrow() throws Exception {
		Key key = new JCESM4Key(handle("SM4", 16));
		Cipher cipher = Cipher.getInstance("SM4TRANS/CBC/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, IV);
		// 26 bytes are not whole blocks and there is no padding, so update throws
		// RuntimeCryptoException rather than returning nothing.
		assertThrows(RuntimeCryptoException.class, () -> cipher.update(DATA));
		Cipher decrypt = Cipher.getInstance("SM4DEC/CBC/PKCS5Padding", PROVIDER);
		decrypt.init(Cipher.DECRYPT_MODE, key, IV);
		// Plaintext handed to the decrypting cipher is not a valid padded ciphertext, and this too
		// throws.
		assertThrows(RuntimeCryptoException.class, () -> decrypt.doFinal(DATA));
	}

	/** The client an init takes goes back at doFinal, or at the next init. */
	@Test
	void clientsGoBackAtDoFinalAndReinit() throws Exception {
		Key key = new JCESM4Key(handle("SM4", 16));
		// Counts the device clients that WSTJCEHSMKeyHandleCipher takes and gives back while the
		// service is installed.
		try (CountingService service = CountingService.install(WSTJCEHSMKeyHandleCipher.class)) {
			Cipher cipher = Cipher.getInstance("SM4TRANS/CBC/PKCS5Padding", PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE, key, IV);
			// The second init must give back the client the first one took.
			cipher.init(Cipher.ENCRYPT_MODE, key, IV);
			byte[] first = cipher.doFinal(DATA);
			// After doFinal the cipher is reusable with the same IV, so a second run matches the
			// first.
			assertArrayEquals(first, cipher.doFinal(DATA));
			// Nothing stays open, and strayReleases must be zero.
			assertEquals(0, service.open());
			assertEquals(0, service.strayReleases);
		}
	}
}
