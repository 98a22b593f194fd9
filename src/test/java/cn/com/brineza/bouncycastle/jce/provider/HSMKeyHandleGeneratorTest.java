/*
 * Drives the HSM key-handle generator services KEYGEN, KEYSEARCH and KEYDEL through engineInit
 * with KeyOptGenerationParameters, and reads each result from the encoded key bytes. Session keys
 * come back as consecutive handles. Token keys go to the index written after '#' in the alias.
 * Deleting by handle reports "1" the first time and "0" afterwards. All calls share one provider
 * and the device's stored keys, so handles and indexes carry over between calls and tests.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.bouncycastle.crypto.KeyOptGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;

import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class HSMKeyHandleGeneratorTest {

	private static final Provider PROVIDER = new BrinezaProvider();

	/**
	 * Each call creates a new generator from the named service, so no generator object is reused.
	 * The result is whatever bytes the generated key encodes.
	 */
	static byte[] run(String service, KeyOptGenerationParameters param) throws Exception {
		HSMKeyHandleGenerator generator = (HSMKeyHandleGenerator) PROVIDER.getService("KeyGenerator", service)
				.newInstance(null);
		generator.engineInit(128, new SecureRandom(), param);
		return generator.engineGenerateKey().getEncoded();
	}

	static KeyOptGenerationParameters key(String algName, int keySize, boolean isToken, String alias) {
		return new KeyOptGenerationParameters(algName, keySize, isToken, alias, new SecureRandom(), 128);
	}

	@Test
	void generatesHandlesThenSearchesAndDeletes() throws Exception {
		// Handles are read as unsigned big-endian integers. Two session keys generated in a row
		// must get handles exactly one apart.
		int first = new BigInteger(1, run("KEYGEN", key("SM4", 16, false, "sm4#124"))).intValue();
		int second = new BigInteger(1, run("KEYGEN", key("aes", 32, false, "aes"))).intValue();
		assertEquals(first + 1, second);

		// A search for non-token keys returns an empty array, both for an alias with a '#' index
		// and for one without.
		assertEquals(0, run("KEYSEARCH", key("SM4", 16, false, "sm4#124")).length);
		assertEquals(0, run("KEYSEARCH", key("SM4", 16, false, "no index")).length);

		// KEYDEL takes the handle as four lowercase hex digits; for example, second = 42 gives
		// "002a".
		String handle = String.format("%04x", second);
		assertEquals("1", new String(run("KEYDEL", new KeyOptGenerationParameters(handle, new SecureRandom(), 128))));
		// Deleting the same handle again gives "0", so the reply tells whether a key was actually
		// removed.
		assertEquals("0", new String(run("KEYDEL", new KeyOptGenerationParameters(handle, new SecureRandom(), 128))));
	}

	@Test
	void tokenKeysAreStoredAtTheAliasIndex() throws Exception {
		// Stores a token key at index 700. The search below expects 10000 + 700 = 10700 = 0x29cc,
		// returned big-endian as 0x29, 0xcc.
		run("KEYGEN", key("SM4", 16, true, "sm4#700"));
		// found: 10000 plus the index, in two bytes
		assertArrayEquals(new byte[] { 0x29, (byte) 0xcc }, run("KEYSEARCH", key("SM4", 16, true, "sm4#700")));

		// 1024 and -1 lie just outside the token index range, and the error message must name that
		// range.
		for (String alias : new String[] { "sm4#1024", "sm4#-1" }) {
			RuntimeCryptoException e = assertThrows(RuntimeCryptoException.class,
					() -> run("KEYGEN", key("SM4", 16, true, alias)));
			assertTrue(e.getMessage().contains("[0-1023]"));
		}
		// 1023, the top of the range, must be accepted.
		run("KEYGEN", key("SM4", 16, true, "sm4#1023"));
		// DES fails even for a session key, so the algorithm name is checked whether or not a
		// token index is involved.
		assertThrows(RuntimeCryptoException.class, () -> run("KEYGEN", key("DES", 16, false, "des")));
	}
}
