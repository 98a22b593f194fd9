/*
 * Exercises the provider's symmetric Cipher services (SM4, ZUC, HSMAES, SM1) through the plain
 * javax.crypto API, always naming the provider instance directly. Most tests go through roundTrip.
 * It encrypts once in a single call and once in pieces through inPieces, requires both results to
 * match, then decrypts both ways and hands back the ciphertext so callers can check its length.
 * Each round trip relies on Cipher returning to its initialized state after doFinal, so one init
 * serves both the one-shot and the piecewise run.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.CountingService;
import cn.com.brineza.symmetric.JCEAESKey;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM1Engine;
import cn.com.brineza.symmetric.SM4Engine;
import cn.com.brineza.symmetric.SM4Parameters;
import cn.com.brineza.symmetric.ZUCEngine;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class WSTJCEBlockCipherTest {

	/**
	 * Passed to getInstance as an object rather than by name, so these tests need no registration
	 * and do not depend on provider order.
	 */
	private static final Provider PROVIDER = new BrinezaProvider();
	/** 43 bytes: two blocks and a tail. */
	private static final byte[] DATA = "0123456789abcdefFEDCBA9876543210hello world".getBytes();
	/**
	 * The first 32 bytes of DATA, exactly two 16-byte blocks, for NoPadding modes that need
	 * aligned input.
	 */
	private static final byte[] BLOCKS = Arrays.copyOf(DATA, 32);
	/**
	 * Sixteen ASCII bytes, one SM4 or AES block.
	 */
	private static final IvParameterSpec IV = new IvParameterSpec("1234567812345678".getBytes());

	/** Encrypts in one call and in pieces, and decrypts both ways. */
	private static byte[] roundTrip(String transformation, Key key, IvParameterSpec iv, byte[] data)
			throws Exception {
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] once = cipher.doFinal(data);
		// doFinal at the line above reset the cipher to its encrypt init with the same key and IV,
		// so the piecewise run must reproduce the one-shot ciphertext exactly.
		assertArrayEquals(once, inPieces(cipher, data), transformation);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals(data, cipher.doFinal(once), transformation);
		// Decrypting in pieces splits the ciphertext at offsets 5 and 22, which fall inside blocks
		// and so test buffering across update calls.
		assertArrayEquals(data, inPieces(cipher, once), transformation);
		return once;
	}

	/**
	 * Splits data into 5 bytes, 17 bytes and the rest, so 43 bytes become 5 + 17 + 21; data must
	 * hold at least 22 bytes. ByteArrayOutputStream.writeBytes throws on null, so this relies on
	 * update returning an empty array when no block completes.
	 */
	private static byte[] inPieces(Cipher cipher, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(cipher.update(data, 0, 5));
		out.writeBytes(cipher.update(data, 5, 17));
		out.writeBytes(cipher.doFinal(data, 22, data.length - 22));
		return out.toByteArray();
	}

	/**
	 * 128 bits gives a 16-byte key.
	 */
	private static Key sm4Key() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("SM4", PROVIDER);
		generator.init(128);
		return generator.generateKey();
	}

	@Test
	void sm4EncryptsAndDecryptsInEveryModeAndPadding() throws Exception {
		Key key = sm4Key();
		for (String mode : new String[] { "ECB", "CBC", "OFB" }) {
			// ECB takes no IV, so a null parameter spec is passed for it.
			IvParameterSpec iv = mode.equals("ECB") ? null : IV;
			assertEquals(32, roundTrip("SM4/" + mode + "/NoPadding", key, iv, BLOCKS).length);
			// PKCS5 pads 43 bytes up to the next multiple of 16: 5 bytes of padding give 48.
			assertEquals(48, roundTrip("SM4/" + mode + "/PKCS5Padding", key, iv, DATA).length);
		}
		// OFB works as a stream here, so without padding 43 bytes go in and 43 come out.
		assertEquals(43, roundTrip("SM4/OFB/NoPadding", key, IV, DATA).length);
	}

	@Test
	void zucTakesDataOfAnyLengthWithoutModeOrPadding() throws Exception {
		// ZUC is keyed with an SM4 key object wrapping 16 freshly generated bytes.
		Key key = new JCESM4Key(new SM4Parameters(sm4Key().getEncoded()));
		// ZUC takes no IV and its output length equals the input, 43 bytes.
		assertEquals(DATA.length, roundTrip("ZUC", key, null, DATA).length);
	}

	@Test
	void hsmAesUsesIndexAndRawKeys() throws Exception {
		// HSMAES accepts a device key index, a raw 32-byte JCEAESKey, and a generic 24-byte
		// SecretKeySpec.
		roundTrip("HSMAES/ECB/NoPadding", new JCEAESKey(1), null, BLOCKS);
		roundTrip("HSMAES/CBC/PKCS5Padding", new JCEAESKey(new byte[32]), IV, DATA);
		roundTrip("HSMAES/OFB/NoPadding", new SecretKeySpec(new byte[24], "AES"), IV, DATA);
	}

	@Test
	void sm4KeyByIndexAliasOrBytes() throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", PROVIDER);
		byte[] byIndex = roundTrip("SM4/ECB/NoPadding", new JCESM4Key(new SM4Parameters(1)), null, BLOCKS);
		cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters(1)));
		// A second key object for the same index must yield the same ciphertext.
		assertArrayEquals(byIndex, cipher.doFinal(BLOCKS));
		cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters(new byte[16])));
		// A raw 16-byte key must not yield the index's ciphertext.
		assertFalse(Arrays.equals(byIndex, cipher.doFinal(BLOCKS)));

		// no key was imported under this alias: the device refuses it when the block is run
		cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters("none")));
		// Init accepts the alias; the refusal surfaces only when doFinal runs the block.
		assertThrows(RuntimeException.class, () -> cipher.doFinal(BLOCKS));
		// A JCESM4Key built straight from a String, the form the key-handle ciphers take, is
		// refused by this cipher at init.
		assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key("0001")));
	}

	/** A raw key after a device-index key is used as given, not the index's key. */
	@Test
	void rawKeyReplacesAnEarlierIndexKey() throws Exception {
		SecretKeySpec raw = new SecretKeySpec(new byte[16], "SM4");
		// ZUC gets the same check, since it also takes SM4 key objects.
		for (String algorithm : new String[] { "SM4/ECB/NoPadding", "ZUC" }) {
			Cipher fresh = Cipher.getInstance(algorithm, PROVIDER);
			fresh.init(Cipher.ENCRYPT_MODE, raw);
			Cipher cipher = Cipher.getInstance(algorithm, PROVIDER);
			cipher.init(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters(1)));
			cipher.init(Cipher.ENCRYPT_MODE, raw);
			// The cipher that first held an index key must match one only ever given the raw key,
			// so the second init fully replaces the first key.
			assertArrayEquals(fresh.doFinal(BLOCKS), cipher.doFinal(BLOCKS), algorithm);
		}
	}

	/** Every block takes a device client and gives it back, SM1 among them. */
	@Test
	void enginesGiveBackEveryClient() throws Exception {
		// Parallel arrays: engine class i is the one behind algorithm i.
		Class<?>[] engines = { SM4Engine.class, ZUCEngine.class, SM1Engine.class };
		String[] algorithms = { "SM4/CBC/PKCS5Padding", "ZUC", "SM1/CBC/PKCS5Padding" };
		for (int i = 0; i < engines.length; i++) {
			// The counting service is installed for one engine class at a time and closed by
			// try-with-resources before the next.
			try (CountingService service = CountingService.install(engines[i])) {
				Cipher cipher = Cipher.getInstance(algorithms[i], PROVIDER);
				// All three algorithms are given the same 16-byte raw key.
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "SM4"));
				cipher.doFinal(DATA);
				// After doFinal, no client taken by the engine may still be open.
				assertEquals(0, service.open(), algorithms[i]);
			}
		}
	}

	@Test
	void paddingAddsAWholeBlockToAlignedData() throws Exception {
		Cipher cipher = Cipher.getInstance("SM4", PROVIDER);
		Key key = sm4Key();
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Named only "SM4", the cipher pads: 32 aligned bytes gain a whole 16-byte block, making
		// 48.
		assertEquals(48, cipher.getOutputSize(32));
		byte[] encrypted = cipher.doFinal(BLOCKS);
		assertEquals(48, encrypted.length);
		cipher.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals(BLOCKS, cipher.doFinal(encrypted));
	}

	@Test
	void updateAnswersAnEmptyArrayAndDoFinalTakesWhatIsBuffered() throws Exception {
		Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, sm4Key());
		// Ten bytes complete no block, so nothing is output, but the result is an empty array
		// rather than null.
		byte[] first = cipher.update(BLOCKS, 0, 10);
		assertNotNull(first);
		assertEquals(0, first.length);
		// The remaining 22 bytes join the 10 buffered ones into 32, giving two encrypted blocks.
		byte[] rest = cipher.doFinal(BLOCKS, 10, 22);
		// The one-shot run must match, which also shows the earlier doFinal cleared the buffer.
		assertArrayEquals(rest, cipher.doFinal(BLOCKS));
	}

	@Test
	void refusesWhatTheModeAndPaddingCannotTake() throws Exception {
		Key key = sm4Key();
		Cipher noPadding = Cipher.getInstance("SM4/CBC/NoPadding", PROVIDER);
		// Init without an IV; as ivComesFromTheSpecElseZeros shows, CBC then uses a zero IV.
		noPadding.init(Cipher.ENCRYPT_MODE, key);
		// 43 bytes are not a multiple of 16 and there is no padding to fill them.
		assertThrows(IllegalBlockSizeException.class, () -> noPadding.doFinal(DATA));
		// a block of zeros decrypts to a last byte of 0, which is no PKCS5 padding
		byte[] notPadded = noPadding.doFinal(new byte[16]);

		Cipher padded = Cipher.getInstance("SM4/CBC/PKCS5Padding", PROVIDER);
		padded.init(Cipher.DECRYPT_MODE, key);
		assertThrows(BadPaddingException.class, () -> padded.doFinal(notPadded));
		// Ciphertext must be whole blocks, and 43 bytes are not.
		assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(DATA));

		// Modes the provider lacks fail at getInstance as NoSuchAlgorithmException, and unknown
		// paddings as NoSuchPaddingException.
		assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("SM4/CTR/NoPadding", PROVIDER));
		assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("SM4/CBC/ISO10126Padding", PROVIDER));
	}

	@Test
	void ivComesFromTheSpecElseZeros() throws Exception {
		Key key = sm4Key();
		Cipher cipher = Cipher.getInstance("SM4/CBC/NoPadding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// With no spec given, getIV reports 16 zero bytes.
		assertArrayEquals(new byte[16], cipher.getIV());
		byte[] withoutIv = cipher.doFinal(BLOCKS);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
		// An explicit zero IV must give the same ciphertext as none at all.
		assertArrayEquals(withoutIv, cipher.doFinal(BLOCKS));
		cipher.init(Cipher.ENCRYPT_MODE, key, IV);
		assertArrayEquals(IV.getIV(), cipher.getIV());
		// A non-zero IV is reported back by getIV and changes the ciphertext.
		assertFalse(Arrays.equals(withoutIv, cipher.doFinal(BLOCKS)));
	}

	@Test
	void keyLengthsAreChecked() throws Exception {
		Cipher sm4 = Cipher.getInstance("SM4", PROVIDER);
		// SM4 takes only 16-byte keys, so 24 bytes are refused at init.
		assertThrows(InvalidKeyException.class, () -> sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "SM4")));
		Cipher aes = Cipher.getInstance("HSMAES", PROVIDER);
		assertThrows(InvalidKeyException.class, () -> aes.init(Cipher.ENCRYPT_MODE, new JCEAESKey(new byte[20])));
		// SM4Parameters checks length at construction, before any cipher sees the key.
		assertThrows(IllegalArgumentException.class, () -> new SM4Parameters(new byte[15]));
	}
}
