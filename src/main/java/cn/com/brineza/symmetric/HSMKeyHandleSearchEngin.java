/*
 * Checks whether the hardware module holds a key in the slot named by an alias. If it does, it
 * returns a two-byte big-endian marker; if not, an empty array. init only records the alias.
 * generateKey parses the slot number, queries the module through a pooled client and releases the
 * client in finally.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.KeyOptGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

public class HSMKeyHandleSearchEngin extends CipherKeyGenerator {

	private String alias;
	
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	public void init(KeyGenerationParameters param) {
		super.init(param);
		if(param instanceof KeyOptGenerationParameters){
			KeyOptGenerationParameters optParam = (KeyOptGenerationParameters)param;
			alias = optParam.getAlias();
		}
	}

	public byte[] generateKey() {
		int keyIndex = 0;
		// An alias without '#' returns an empty array without contacting the module. A null alias
		// throws here, outside the try.
		if (alias.contains("#")) {
			String indexStr = alias.split("#")[1];
			keyIndex = Integer.valueOf(indexStr);
		} else {
			return new byte[0];
		}
		Client client = null;
		IWSTCrypto crypto = null;
		try {
			client = service.getClient();
			crypto = WSTFactory.getInstance();
			int existKey = crypto.hsmKeySearch(keyIndex, client);
			if (existKey > 0) {
				// The marker is 10000 plus the index, written as two big-endian bytes. For
				// example, slot 5 gives 10005, which is the bytes 0x27 0x15.
				return ByteArrayUtil.BigEndian.toByteArray((10000 + keyIndex), 2);
			} else {
				return new byte[0];
			}
		} catch (Exception e) {
			throw new RuntimeCryptoException("alias:" + alias + " exception:" + e.getMessage());
		}finally{
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
