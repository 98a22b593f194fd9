/*
 * Supplies random bytes from the hardware security module. Each request borrows a client from a
 * static service, asks the crypto facade for exactly the requested count and copies the reply into
 * the caller's array. Seeding does nothing, and engineGenerateSeed fills a new array through the
 * same path.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.security.SecureRandomSpi;

public class WSTRandom extends SecureRandomSpi {
	private static final long serialVersionUID = 1L;
	private static HSMJCEApiService service =new HSMJCEApiServiceImp();

	protected void engineSetSeed(byte[] seed) {
	}

	// 通过加密机生成随机数
	protected void engineNextBytes(byte[] bytes) {
		Client client = null;
		IWSTCrypto crypto = null;
		try {
			client = service.getClient();
			crypto = WSTFactory.getInstance();
			byte[] tmp = crypto.generateRandom(bytes.length, client);
			// Copies as many bytes as the device returned; a reply longer than the array makes
			// arraycopy throw, and that is wrapped below.
			System.arraycopy(tmp, 0, bytes, 0, tmp.length);
		} catch (Exception e) {
			throw new RuntimeCryptoException("Generate random error : " + e.getMessage());
		} finally {
			try {
				// Runs on every path, even when getClient failed and client is still null.
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected byte[] engineGenerateSeed(int numBytes) {
		byte[] random = new byte[numBytes];
		engineNextBytes(random);
		return random;
	}
}
