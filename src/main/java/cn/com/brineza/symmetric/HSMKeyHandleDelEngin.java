/*
 * Uses the key-generator contract to delete a key held by the hardware module. init takes the key
 * handle from the parameters. generateKey asks the module to delete that handle and returns the
 * ASCII byte "1" if the module reports success, or "0" if not. Each call borrows a pooled client
 * from the shared service and hands it back in finally.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.KeyOptGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

public class HSMKeyHandleDelEngin extends CipherKeyGenerator {

	private String keyHandle;
	
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	public void init(
        KeyGenerationParameters    param) {
		super.init(param);
		// Any other parameter type leaves keyHandle unchanged, so generateKey then uses null or
		// the handle from an earlier init.
		if(param instanceof KeyOptGenerationParameters){
			KeyOptGenerationParameters optParam = (KeyOptGenerationParameters)param;
			keyHandle = optParam.getKeyHandle();
		}
	}

	
	public byte[] generateKey() {
		IWSTCrypto crypto = null;
		Client client = null;
		try {
			client = service.getClient();
			crypto = WSTFactory.getInstance();
			boolean ret = crypto.hsmKeyDel(keyHandle, client);
			if (ret) {
				return "1".getBytes();
			} else {
				return "0".getBytes();
			}
		} catch (Exception e) {
			// Any failure, including failing to get a client, is rethrown as an unchecked crypto
			// exception. The finally block still runs, so releaseClient may be given null.
			throw new RuntimeCryptoException("SM4 key generated: " + e.getMessage());
		}finally{
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
