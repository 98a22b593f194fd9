/*
 * Implements the block-cipher interface for SM1 by sending each 16-byte block to the hardware
 * module rather than computing it locally. init stores the 16-byte key and the direction.
 * processBlock checks the buffers and hands off to desFunc. desFunc takes a pooled client, calls
 * the module with an algorithm id chosen from the mode name, copies 16 bytes back and releases the
 * client.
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

public class SM1Engine implements BlockCipher {
	private static final Logger logger = LoggerFactory.getLogger(SM1Engine.class);

	protected final static int BLOCK_SIZE = 16;

	private byte[] key = null;
	
	private boolean encrypt = false;
	
	/**
	 * The no-argument constructor leaves the mode as "CBC".
	 */
	private String algName = "CBC";
	
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	public SM1Engine() {
		
	}
	
	public SM1Engine(String algName) {
		this.algName = algName;
	}

	public void init(boolean encrypting, CipherParameters params) {
		if (params instanceof KeyParameter) {
			// Only a KeyParameter with exactly 16 bytes is accepted. A null params reaches the
			// else branch and throws a NullPointerException when its class is read.
			int keyLength = ((KeyParameter) params).getKey().length;
			if(keyLength != 16) {
				throw new IllegalArgumentException("SM1 key material - should be 16 bytes.");
			}
			encrypt = encrypting;
			key = ((KeyParameter) params).getKey();
		} else {
			throw new IllegalArgumentException(
					"invalid parameter passed to SM1 init - " + params.getClass().getName());
		}
	}

	public String getAlgorithmName() {
		return "SM1";
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		// key stays null until a successful init, so this stops blocks being processed without a
		// key.
		if (key == null) {
			throw new IllegalStateException("SM1 engine not initialised");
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

	/**
	 * Each block is sent to the module on its own, so there is no chaining state here to clear.
	 */
	public void reset() {
	}

	protected void desFunc(byte[] in, int inOff, byte[] out, int outOff) {
		Client client;
		int algID = 0x0101;
		try {
			 // A failure to get a client is thrown before the try/finally, so there is no client
			 // to release.
			 client = service.getClient();
		 } catch (Exception e) {
			 throw new RuntimeCryptoException("SM1 cryptography: " + e.getMessage());
		 }
		try {
			IWSTCrypto crypto = WSTFactory.getInstance();
			byte[] output;
			byte[] input = new byte[BLOCK_SIZE];
			System.arraycopy(in, inOff, input, 0, input.length);
			// CBC mode uses algorithm id 0x0102, any other mode 0x0101
			if ("CBC".equals(algName)) {
				algID = 0x0102;
			}
			
			if (encrypt) {
				// Direction code 1 is passed when encrypting and 0 when decrypting. The fourth
				// argument is always an empty array here.
				output = crypto.hsmSymmetric(1, algID, key, new byte[0], input, client);
			} else {
				output = crypto.hsmSymmetric(0, algID, key, new byte[0], input, client);
			}
			// Only the first 16 bytes of the module's reply are copied. A shorter reply throws,
			// and the catch wraps that exception.
			System.arraycopy(output, 0, out, outOff, BLOCK_SIZE);
		} catch (Exception e) {
			throw new RuntimeCryptoException("SM1 cryptography: " + e.getMessage());
		} finally {
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

	}

}
