package test;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.bouncycastle.util.test.SimpleTest;
import cn.com.brineza.ec.KeystoreSM2PrivateKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

public class P12KeyStoreTest extends SimpleTest {

	public void keyStoreTest(String storeName) throws Exception {

		// No provider name is given, so the type is looked up among registered providers; main
		// adds BrinezaProvider first.
		KeyStore keystore =

				KeyStore.getInstance("WestonePKCS12");

		String p12filepath = "D:\\testuser\\jce\\P12.p12";
		try (InputStream in = new FileInputStream(new File(p12filepath))) {
			// The same password opens the file and each stored private key below.
			keystore.load(in,"11111111".toCharArray());
		}
		Enumeration<String> aliases = keystore.aliases();

		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Each alias in the file must hold both a key and a certificate, or pk or cert is null
			// here.
			Certificate cert = keystore.getCertificate(alias);
			Key pk = keystore.getKey(alias,"11111111".toCharArray());
			System.out.println(pk.toString());
			System.out.println(cert.getPublicKey());
			System.out.println("KeyStore has alias:" + alias);
		}
		byte[] sm4cipher = new byte[0];

		/**
		 * 设置加密证书
		 */
		KeystoreSM2PrivateKey sm2key = new KeystoreSM2PrivateKey();
		sm2key.setKeyData(sm4cipher);
		// KeyStore.setKeyEntry refuses a private key without a chain: the file's first chain is taken.
		Certificate[] chain = keystore.getCertificateChain(keystore.aliases().nextElement());
		// The entry is stored with password "1" and is read back with that same password.
		keystore.setKeyEntry("test_12",sm2key,"1".toCharArray(),chain);

		keystore.getKey("test_12","1".toCharArray());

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
		runTest(new P12KeyStoreTest());
	}


}
