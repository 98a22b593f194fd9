/*
 * Exercises SM1 through the JCA Cipher interface, using a key from the provider's KeyGenerator. It
 * covers CBC without padding on one block and ECB with PKCS5 padding split across update and
 * doFinal. It also checks that a partial block without padding, and CBC decryption without an IV,
 * are refused.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class JCEBlockCipherTest {

	private static final Provider PROVIDER = new BrinezaProvider();
	/**
	 * 26 bytes: one full 16-byte block plus 10 more. Unpadded use must therefore stop at 16 bytes,
	 * and padded use fills two blocks.
	 */
	private static final byte[] DATA = "0123456789abcdef0123456789".getBytes();
	/**
	 * 16 ASCII bytes, one SM1 block, as CBC needs.
	 */
	private static final IvParameterSpec IV = new IvParameterSpec("1234567812345678".getBytes());

	private static Key sm1Key() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("SM1", PROVIDER);
		generator.init(128);
		return generator.generateKey();
	}

	@Test
	void sm1EncryptsAndDecryptsInCbcAndEcb() throws Exception {
		Key key = sm1Key();
		Cipher cbc = Cipher.getInstance("SM1/CBC/NoPadding", PROVIDER);
		cbc.init(Cipher.ENCRYPT_MODE, key, IV);
		// Only the first 16 bytes are encrypted, because NoPadding accepts only whole blocks.
		byte[] encrypted = cbc.doFinal(DATA, 0, 16);
		cbc.init(Cipher.DECRYPT_MODE, key, IV);
		assertArrayEquals(java.util.Arrays.copyOf(DATA, 16), cbc.doFinal(encrypted));

		Cipher ecb = Cipher.getInstance("SM1/ECB/PKCS5Padding", PROVIDER);
		ecb.init(Cipher.ENCRYPT_MODE, key);
		// 20 + 6 = 26 bytes pad to 32 bytes, two blocks. The total is checked because the split of
		// output between update and doFinal is not fixed.
		byte[] update = ecb.update(DATA, 0, 20);
		byte[] last = ecb.doFinal(DATA, 20, 6);
		assertEquals(32, update.length + last.length);
		ecb.init(Cipher.DECRYPT_MODE, key);
		// The return value of update is dropped, so the assertion requires padded decryption to
		// hold back its output until doFinal returns all 26 plaintext bytes.
		ecb.update(update);
		assertArrayEquals(DATA, ecb.doFinal(last));
	}

	@Test
	void refusesPartialBlocksWithoutPaddingAndCbcDecryptionWithoutIv() throws Exception {
		Key key = sm1Key();
		Cipher cipher = Cipher.getInstance("SM1/CBC/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, IV);
		// 26 is not a multiple of 16, so NoPadding must refuse the whole array.
		assertThrows(IllegalBlockSizeException.class, () -> cipher.doFinal(DATA));
		// CBC decryption with a null IV must fail at init rather than go ahead.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> cipher.init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) null));
	}
}
