/*
 * Opens a key store through the provider registered by main and lists the aliases it already
 * holds. It then builds three SM4 keys from one 16-byte value, each with a different type code,
 * and stores them under five aliases. Last, it lists the aliases again so the new entries can be
 * checked by eye. SimpleTest.runTest calls performTest, which calls keyStoreTest.
 */
package test;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.bouncycastle.util.test.SimpleTest;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM4Parameters;

import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;

/**
 * 对称算法约定 keyIndex的不同值代表不同种类SM4 0 用于加解密 1 用于加解密KMC密钥 2 用于加解密ECC密钥
 */
public class KeyStoreTest extends SimpleTest {

	public void keyStoreTest(String storeName) throws Exception {

		// Needs a provider registered under the name "wstJCE"; main adds BrinezaProvider before
		// the test runs, or this lookup fails.
		KeyStore keystoreEnc =

		KeyStore.getInstance("BrinezaSig", "wstJCE");// 加解密密钥库
		// Any other KeyStore method throws KeyStoreException until load has been called. A null
		// stream makes the provider set up the store without reading any data.
		keystoreEnc.load(null, null); // 加解密密钥库

		Enumeration<String> aliases = keystoreEnc.aliases();
		while (aliases.hasMoreElements()) {// 加解密密钥库
			System.out.println("KeyStore has alias:"
					+ aliases.nextElement());
		}
		byte[] keyBytes =ByteArrayUtil.hexString2Bytes("552c200e484c36a6e4ecb8be3621233c");

		// The two-argument form passes type 0 with no index; the two keys below pass an index as
		// well.
		SM4Parameters para = new SM4Parameters(0,keyBytes);
		int kekindex=1; 
		SM4Parameters para_kek = new SM4Parameters(1, kekindex,keyBytes);
		int eccindex=1; 
		SM4Parameters para_enc = new SM4Parameters(2,eccindex,keyBytes);
		Key   sm4key = new JCESM4Key(para);
		Key  sm4key_kek = new JCESM4Key(para_kek);
		Key  sm4key_enc = new JCESM4Key(para_enc);

		// The same key goes under three aliases. Setting an alias that already exists replaces its
		// entry. A secret key needs no chain, so null is accepted here.
		keystoreEnc.setKeyEntry("sm41",sm4key, null, null);// 加解密密钥库
		keystoreEnc.setKeyEntry("sm4alias",sm4key, null, null);// 加解密密钥库
		keystoreEnc.setKeyEntry("sm4key_plain",sm4key, null, null);// 加解密密钥库
		keystoreEnc.setKeyEntry("sm4key_kek_enc",sm4key_kek, null, null);// 加解密密钥库
		keystoreEnc.setKeyEntry("sm4key_ecc_enc",sm4key_enc, null, null);// 加解密密钥库


		// This second listing should show the five aliases added above, on top of any from the
		// first listing.
		aliases = keystoreEnc.aliases();
		while (aliases.hasMoreElements()) {// 加解密密钥库
			System.out.println("KeyStore has alias:"
					+ aliases.nextElement());
		}


	}

	@Override
	public String getName() {
		return "KeyStore";
	}

	@Override
	public void performTest() throws Exception {
		String s="Brineza";
		keyStoreTest(s);


	}

	public static void main(String[] args){
		Security.addProvider(new BrinezaProvider());
		runTest(new KeyStoreTest());
	}
}
