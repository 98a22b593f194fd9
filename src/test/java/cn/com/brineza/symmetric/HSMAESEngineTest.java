/*
 * Drives HSMAESEngine directly, one block at a time, with keys given as raw bytes, as a device
 * alias, or as a device index. It checks that raw and alias keys agree and that only 16, 24 or
 * 32-byte raw keys are accepted. run builds a new engine for every call, so no key state carries
 * between runs.
 */
package cn.com.brineza.symmetric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.params.KeyParameter;

import com.brineza.WSTFactory;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HSMAESEngineTest {

	private static final byte[] BLOCK = "0123456789abcdef".getBytes();

	private static byte[] run(boolean encrypting, CipherParameters key, byte[] in) {
		HSMAESEngine engine = new HSMAESEngine();
		engine.init(encrypting, key);
		byte[] out = new byte[16];
		engine.processBlock(in, 0, out, 0);
		return out;
	}

	@Test
	void keyByIndexAliasOrBytes() throws Exception {
		// 24 ASCII bytes, a valid AES key length.
		byte[] key = "aes key of 24 bytes.....".getBytes();
		// Imports the same bytes on the device under the alias used below.
		WSTFactory.getInstance().hsmImportKey_tmp("HSMAESEngineTest", key);
		byte[] byBytes = run(true, new KeyParameter(key), BLOCK);
		// Keying by alias must give exactly the raw key's ciphertext, and so must a
		// WSTKeyParameter holding the bytes.
		assertArrayEquals(byBytes, run(true, new WSTKeyParameter("HSMAESEngineTest"), BLOCK));
		assertArrayEquals(byBytes, run(true, new WSTKeyParameter(key), BLOCK));

		byte[] byIndex = run(true, new WSTKeyParameter(2), BLOCK);
		assertFalse(Arrays.equals(byBytes, byIndex));
		// Decrypting with the same index recovers the block.
		assertArrayEquals(BLOCK, run(false, new WSTKeyParameter(2), byIndex));
	}

	@Test
	void rawKeysMustBe16Or24Or32Bytes() {
		run(true, new KeyParameter(new byte[32]), BLOCK);
		// 15 bytes are refused whether passed as KeyParameter or, at 33 bytes, as WSTKeyParameter.
		assertThrows(IllegalArgumentException.class, () -> run(true, new KeyParameter(new byte[15]), BLOCK));
		assertThrows(IllegalArgumentException.class, () -> run(true, new WSTKeyParameter(new byte[33]), BLOCK));
		// processBlock before any init fails with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new HSMAESEngine().processBlock(BLOCK, 0, new byte[16], 0));
	}
}
