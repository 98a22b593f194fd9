/*
 * Implements the block cipher interface for AES-ECB, but each block is processed on the device
 * through a client taken from a shared static service. init records the direction and one key
 * source: an index, an alias or raw key bytes. processBlock checks the buffers, then desFunc
 * borrows a client, runs one 16-byte operation and always returns the client. No chaining or
 * buffered state is kept, so reset has nothing to clear.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.BlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.DataLengthException;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.crypto.params.KeyParameter;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES block cipher run on the device, keyed by a device index, an alias or 16, 24 or 32 raw bytes.
 */
public class HSMAESEngine implements BlockCipher {

	private static final Logger logger = LoggerFactory.getLogger(HSMAESEngine.class);

	protected final static int BLOCK_SIZE = 16;

	/**
	 * The device's algorithm id for AES-ECB.
	 */
	private final static int AES_ECB = 0x00002001;

	private byte[] key = null;

	private boolean encrypt = false;

	/**
	 * -1 means no index was set. processBlock uses it to detect that init has not run.
	 */
	private int keyIndex = -1;

	private String keyAlias = "";

	private boolean useKeyIndex = false;

	private boolean useKeyAlias = false;

	/**
	 * Static and shared by all instances. Its name matters to code that swaps it by reflection,
	 * such as the test helper CountingService.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public void init(boolean encrypting, CipherParameters params) {
		// For WSTKeyParameter the index wins over the alias, and the alias over raw bytes.
		if (params instanceof WSTKeyParameter) {
			WSTKeyParameter para = (WSTKeyParameter) params;
			encrypt = encrypting;
			useKeyIndex = para.isUseKeyIndex();
			useKeyAlias = para.isUseKeyAlias();
			if (useKeyIndex) {
				keyIndex = para.getKeyIndex();
			} else if (useKeyAlias) {
				keyAlias = para.getKeyAlias();
			} else {
				// Raw bytes are used only when neither flag is set, and their length is checked
				// before they are kept.
				key = checkKey(para.getKey());
			}
		} else if (params instanceof KeyParameter) {
			encrypt = encrypting;
			// Clearing both flags makes processBlock use the raw key bytes even if an earlier init
			// chose an index or an alias.
			useKeyIndex = false;
			useKeyAlias = false;
			key = checkKey(((KeyParameter) params).getKey());
		} else {
			throw new IllegalArgumentException(
					"invalid parameter passed to AES init - " + params.getClass().getName());
		}
	}

	private static byte[] checkKey(byte[] key) {
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			throw new IllegalArgumentException("AES key material - should be 16, 24 or 32 bytes.");
		}
		return key;
	}

	public String getAlgorithmName() {
		return "AES";
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		// The engine counts as initialised once it has raw key bytes, an index other than -1, or
		// the alias flag set.
		if ((key == null) && (-1 == keyIndex) && !useKeyAlias) {
			throw new IllegalStateException("AES engine not initialised");
		}
		// Exactly one 16-byte block is read and written. Bytes beyond it in either buffer are left
		// untouched.
		if ((inOff + BLOCK_SIZE) > in.length) {
			throw new DataLengthException("input buffer too short");
		}
		if ((outOff + BLOCK_SIZE) > out.length) {
			throw new DataLengthException("output buffer too short");
		}

		desFunc(in, inOff, out, outOff);
		return BLOCK_SIZE;
	}

	public void reset() {
	}

	protected void desFunc(byte[] in, int inOff, byte[] out, int outOff) {
		Client client;
		try {
			// If no client can be obtained, the failure surfaces as a RuntimeCryptoException and
			// nothing needs releasing.
			client = service.getClient();
		} catch (Exception e) {
			throw new RuntimeCryptoException("AES cryptography: " + e.getMessage());
		}
		try {
			IWSTCrypto crypto = WSTFactory.getInstance();
			byte[] output;
			byte[] input = new byte[BLOCK_SIZE];
			// Copies one block so the device receives exactly 16 bytes rather than the rest of the
			// caller's buffer.
			System.arraycopy(in, inOff, input, 0, input.length);
			// The first argument is 1 to encrypt and 0 to decrypt.
			int opType = encrypt ? 1 : 0;
			if (useKeyIndex) {
				output = crypto.hsmSymmetric(opType, AES_ECB, keyIndex, new byte[0], input, client);
			} else if (useKeyAlias) {
				output = crypto.hsmSymmetric(opType, AES_ECB, keyAlias, new byte[0], input, client);
			} else {
				output = crypto.hsmSymmetric(opType, AES_ECB, key, new byte[0], input, client);
			}
			// Only the first 16 bytes of the device output are copied into out at outOff.
			System.arraycopy(output, 0, out, outOff, BLOCK_SIZE);
		} catch (Exception e) {
			throw new RuntimeCryptoException("AES cryptography: " + e.getMessage());
		} finally {
			try {
				// Returns the client on success and failure alike. A failed release is only
				// logged, so it cannot replace the exception already thrown.
				service.releaseClient(client);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

}
