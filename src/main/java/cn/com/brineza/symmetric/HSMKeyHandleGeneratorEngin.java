/*
 * Asks the hardware module to create an AES or SM4 key and returns the key's handle as bytes. init
 * copies the algorithm name, key size, storage flag and alias from the parameters. generateKey
 * maps the name to a type code and decides whether the key is stored and in which slot. It then
 * calls the module through a pooled client, which is released in finally.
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

public class HSMKeyHandleGeneratorEngin extends CipherKeyGenerator {

	private String algName;
	private int keySize;

	private boolean isToken;

	private String alias;
	
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	public void init(KeyGenerationParameters param) {
		super.init(param);
		if(param instanceof KeyOptGenerationParameters){
			KeyOptGenerationParameters optParam = (KeyOptGenerationParameters)param;
			algName = optParam.getAlgName();
			keySize = optParam.getKeySize();
			isToken = optParam.isToken();
			alias = optParam.getAlias();
		}
	}

	public byte[] generateKey() {
		int keyIndex = 0;
		int isStore = 0;
		int keyType = 0;
		// The name match ignores case: AES becomes type 1 and SM4 type 2. Any other name,
		// including null, fails before a client is taken.
		if ("aes".equalsIgnoreCase(algName)) {
			keyType = 1;
		} else if ("sm4".equalsIgnoreCase(algName)) {
			keyType = 2;
		} else {
			throw new RuntimeCryptoException("Unsupport algorithm: " + algName);
		}
		Client client = null;
		IWSTCrypto crypto = null;
		try {
			if (isToken) {
				// A stored key takes its slot from the text after the first '#' in the alias, so
				// "k#12" gives slot 12. An alias with no '#', or with no number after it, ends in
				// the catch below as a wrapped exception.
				String indexStr = alias.split("#")[1];
				isStore = 1;
				keyIndex = Integer.valueOf(indexStr);
				if (keyIndex < 0 || keyIndex > 1023) {
					throw new RuntimeCryptoException(algName.toUpperCase() + " key generated: 密钥索引必须在[0-1023]");
				}
			} else {
				isStore = 0;
			}

			client = service.getClient();
			crypto = WSTFactory.getInstance();
			String keyHandle = crypto.hsmKeyGenerateSymKey(keyType, isStore, keyIndex, keySize, client);
			// The handle string returned by the module is turned into bytes with the hex-string
			// helper.
			return ByteArrayUtil.hexString2Bytes(keyHandle);
		} catch (Exception e) {
			throw new RuntimeCryptoException(algName.toUpperCase() + " key generated: " + e.getMessage());
		}finally{
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
