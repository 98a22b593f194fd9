/*
 * Implements the block-cipher interface for SM4 by having the hardware module transform each
 * 16-byte block. A key can be named by slot index, by alias, or as 16 plain bytes. init records
 * which form is used, and desFunc sends that form, with the direction, through a pooled client.
 * processBlock checks state and buffer bounds before every module call.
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

public class SM4Engine implements BlockCipher {

	private static final Logger logger = LoggerFactory.getLogger(SM4Engine.class);

	protected final static int BLOCK_SIZE = 16;

	private byte[] key = null;

	private boolean encrypt = false;

	/**
	 * -1 means no index has been chosen. processBlock uses it together with key and useKeyAlias to
	 * detect an engine that has not been initialised.
	 */
	private int keyIndex = -1;

	private String keyAlias = "";

	private boolean useKeyIndex = false;

	private boolean useKeyAlias = false;

	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public SM4Engine() {

	}

	public void init(boolean encrypting, CipherParameters params) {
		if (params instanceof SM4Parameters) {
			SM4Parameters para = (SM4Parameters) params;
			encrypt = encrypting;
			// Index wins over alias when both flags are set. Fields not assigned here keep their
			// values from any earlier init.
			useKeyIndex = para.isUseKeyIndex();
			useKeyAlias = para.isUseKeyAlias();
			if (useKeyIndex) {
				keyIndex = para.getKeyIndex();
			} else if (useKeyAlias) {
				keyAlias = para.getKeyAlias();
			} else {
				// cipher type 0: plain key material held in memory
				if (para.getCipherType() == SM4Parameters.PLAIN_CIPHER) {
					int keyLength = para.getKey().length;
					if (keyLength != SM4Parameters.SM4_KEY_LENGTH) {
						throw new IllegalArgumentException("SM4 key material - should be 16 bytes.");
					}
					key = para.getKey();
				} else {
					// Cipher types other than plain are rejected only when neither the index nor
					// the alias is used.
					throw new IllegalArgumentException("SM4 key material - type error.");
				}
			}
		} else if (params instanceof KeyParameter) {
			int keyLength = ((KeyParameter) params).getKey().length;
			if (keyLength != SM4Parameters.SM4_KEY_LENGTH) {
				throw new IllegalArgumentException("SM4 key material - should be 16 bytes.");
			}
			encrypt = encrypting;
			// Both flags are cleared so that desFunc takes the plain-key branch, even if an
			// earlier init chose an index or an alias.
			useKeyIndex = false;
			useKeyAlias = false;
			key = ((KeyParameter) params).getKey();
		} else {
			throw new IllegalArgumentException(
					"invalid parameter passed to SM4 init - " + params.getClass().getName());
		}
	}

	public String getAlgorithmName() {
		return "SM4";
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		// This passes once any key form has been recorded. An index of -1 with no key and no alias
		// counts as not initialised.
		if ((key == null) && (-1 == keyIndex) && !useKeyAlias) {
			throw new IllegalStateException("SM4 engine not initialised");
		}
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
			// A failure to get a client is thrown before the try/finally, so nothing needs
			// releasing.
			client = service.getClient();
		} catch (Exception e) {
			throw new RuntimeCryptoException("SM4 cryptography: " + e.getMessage());
		}
		try {
			IWSTCrypto crypto = WSTFactory.getInstance();
			byte[] output;
			byte[] input = new byte[BLOCK_SIZE];
			System.arraycopy(in, inOff, input, 0, input.length);
			if (useKeyIndex) {
				if (encrypt) {
					// The algorithm id is 0x00000401 in every branch. Only the key argument
					// (index, alias or bytes) and the direction code (1 to encrypt, 0 to decrypt)
					// differ.
					output = crypto.hsmSymmetric(1, 0x00000401, keyIndex, new byte[0], input, client);
				} else {
					output = crypto.hsmSymmetric(0, 0x00000401, keyIndex, new byte[0], input, client);
				}
			} else if (useKeyAlias) {
				if (encrypt) {
					output = crypto.hsmSymmetric(1, 0x00000401, keyAlias, new byte[0], input, client);
				} else {
					output = crypto.hsmSymmetric(0, 0x00000401, keyAlias, new byte[0], input, client);
				}
			} else {
				if (encrypt) {
					output = crypto.hsmSymmetric(1, 0x00000401, key, new byte[0], input, client);
				} else {
					output = crypto.hsmSymmetric(0, 0x00000401, key, new byte[0], input, client);
				}
			}
			// Only 16 bytes of the reply are copied. A shorter reply throws, and the catch rewraps
			// that exception.
			System.arraycopy(output, 0, out, outOff, BLOCK_SIZE);
		} catch (Exception e) {
			throw new RuntimeCryptoException("SM4 cryptography: " + e.getMessage());
		} finally {
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				// A failed release is only logged, so it does not replace the block result or an
				// exception already thrown.
				logger.error(e.getMessage(), e);
			}
		}

	}

}
