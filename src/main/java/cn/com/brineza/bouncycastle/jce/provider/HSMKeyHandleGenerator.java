/*
 * Adapts the device key-handle engines to the KeyGenerator SPI. Each nested class binds a name to
 * one engine, and engineInit passes the supplied parameters straight to it. engineGenerateKey
 * wraps whatever bytes the engine answers in a SecretKeySpec. Init should come first: without it
 * the engine receives only a bare KeyGenerationParameters, which carries none of the key-operation
 * fields.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.symmetric.HSMKeyHandleDelEngin;
import cn.com.brineza.symmetric.HSMKeyHandleGeneratorEngin;
import cn.com.brineza.symmetric.HSMKeyHandleSearchEngin;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyGenerator SPI over the device key-handle engines: the "key" it generates is what the engine
 * answers (a new key's handle, a search result or a deletion result), set up by a
 * KeyOptGenerationParameters.
 */
public class HSMKeyHandleGenerator extends JCEKeyGenerator {

	protected HSMKeyHandleGenerator(String algName, CipherKeyGenerator engine) {
		// 128 is the default size, used only when generateKey runs without a prior init.
		super(algName, 128, engine);
	}

	/**
	 * keySize and random are carried by param itself.
	 */
	public void engineInit(int keySize, SecureRandom random, KeyGenerationParameters param) {
		// The keySize and random arguments are ignored. The engine reads everything from param.
		engine.init(param);
		uninitialised = false;
	}

	public SecretKey engineGenerateKey() {
		if (uninitialised) {
			// Fallback init with plain parameters, a new SecureRandom and defaultKeySize.
			engine.init(new KeyGenerationParameters(new SecureRandom(), defaultKeySize));
			uninitialised = false;
		}
		byte[] key = engine.generateKey();
		// A search that finds nothing answers an empty array, which SecretKeySpec takes only as a
		// zero-length slice of a non-empty one.
		return new SecretKeySpec((key.length == 0) ? new byte[1] : key, 0, key.length, algName);
	}

	static public class KeyGen extends HSMKeyHandleGenerator {
		public KeyGen() {
			super("KEYGEN", new HSMKeyHandleGeneratorEngin());
		}
	}

	static public class KeySearch extends HSMKeyHandleGenerator {
		public KeySearch() {
			super("KEYSEARCH", new HSMKeyHandleSearchEngin());
		}
	}

	static public class KeyDel extends HSMKeyHandleGenerator {
		public KeyDel() {
			super("KEYDEL", new HSMKeyHandleDelEngin());
		}
	}
}
