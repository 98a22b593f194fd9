/*
 * Produces 16-byte SM1 keys from random bytes supplied by the hardware module. init rejects any
 * strength other than 16 bytes. generateKey borrows a pooled client, asks for 16 random bytes,
 * copies them into a fresh array and releases the client in finally.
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

public class SM1KeyGenerator extends CipherKeyGenerator {
	private static final Logger logger = LoggerFactory.getLogger(SM1KeyGenerator.class);

	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public void init(KeyGenerationParameters param) {
		super.init(param);
		// strength is in bytes, as set by the superclass init, so 16 here means 128 bits.
		if (strength != 16) {
			throw new IllegalArgumentException("SM1 key must be 128 bits.");
		}
	}

	public byte[] generateKey() {
		byte[] newKey = new byte[16];
		Client client = null;
		try {
			client = service.getClient();
			IWSTCrypto crypto = WSTFactory.getInstance();
			byte[] tmp = crypto.generateRandom(16, client);
			// The copy uses the reply's length. A reply longer than 16 bytes throws, and a shorter
			// one leaves the remaining bytes zero.
			System.arraycopy(tmp, 0, newKey, 0, tmp.length);
		} catch (Exception e) {
			throw new RuntimeCryptoException("SM1 key generated: " + e.getMessage());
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
