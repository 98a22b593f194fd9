/*
 * Creates SM4 key bytes of 8, 16, 24 or 32 bytes from random data returned by the hardware module.
 * init accepts only those strengths in bytes. generateKey borrows a pooled client, requests that
 * many random bytes, copies them into a new array of the same length and releases the client in
 * finally.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM4KeyGenerator extends CipherKeyGenerator {
	
	private static final Logger logger = LoggerFactory.getLogger(SM4KeyGenerator.class);

	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public void init(KeyGenerationParameters param) {
		super.init(param);
		// strength is in bytes, so these four values correspond to 64, 128, 192 and 256 bits.
		if ((strength != 8) && (strength != 16) && (strength != 24) && (strength != 32)) {
			throw new IllegalArgumentException("key length must be [64、128、192、256] bits.");
		}
	}

	public byte[] generateKey() {
		// The array is sized by strength in bytes, so a 256-bit request gives 32 bytes. A reply
		// longer than strength makes the copy throw.
		byte[] newKey = new byte[strength];
		Client client = null;
		try {
			client = service.getClient();
			IWSTCrypto crypto = WSTFactory.getInstance();
			byte[] tmp = crypto.generateRandom(strength, client);
			System.arraycopy(tmp, 0, newKey, 0, tmp.length);
		} catch (Exception e) {
			throw new RuntimeCryptoException("SM4 key generated: " + e.getMessage());
		} finally {
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return newKey;
	}
}
