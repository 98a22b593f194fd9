/*
 * Walks a provider's key-handle generator services in turn. KEYGEN creates keys from a
 * KeyOptGenerationParameters giving algorithm, size, token flag and alias; KEYSEARCH is then
 * initialised with those same parameters, and KEYDEL with one built from "0003". Each service is
 * looked up by type and name on a fresh BrinezaProvider, instantiated directly and driven through
 * engineInit and engineGenerateKey; only the returned key bytes are printed.
 */
package test;

import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.KeyOptGenerationParameters;
import cn.com.brineza.bouncycastle.jce.provider.HSMKeyHandleGenerator;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.common.array.ByteArrayUtil;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

public class KeyOptTestAll {

	public static void main(String[] args) {
		try {
			testKeyGen();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void testKeyGen() throws Exception {
		Provider provider = new BrinezaProvider();
		HSMKeyHandleGenerator gener = null;
		// getService returns null for an unknown name, which would make newInstance throw
		// NullPointerException.
		Provider.Service service = provider.getService("KeyGenerator",
				"KEYGEN");
		gener = (HSMKeyHandleGenerator) service.newInstance(null);

		String algName = "SM4";
		int keySize = 16;
		boolean isToken = false;
		String alias = "sm4#124";
		SecureRandom random = new SecureRandom();
		int strength = 16;
		KeyGenerationParameters param = new KeyOptGenerationParameters(algName,
				keySize, isToken, alias, random, strength);
		// The three calls below reuse this one init, all with alias "sm4#124".
		gener.engineInit(128, new SecureRandom(), param);
		SecretKey key = gener.engineGenerateKey();
		SecretKey key3 = gener.engineGenerateKey();
		SecretKey key4 = gener.engineGenerateKey();

		System.out.println("genaerateKey:" + ByteArrayUtil.toHexString(key.getEncoded())
				+" key3 "+ ByteArrayUtil.toHexString(key3.getEncoded())+" key4 "+ ByteArrayUtil.toHexString(key4.getEncoded()));

		Provider.Service serviceS = provider.getService("KeyGenerator",
				"KEYSEARCH");
		gener = (HSMKeyHandleGenerator) serviceS.newInstance(null);
		gener.engineInit(128, new SecureRandom(), param);
		SecretKey key1 = gener.engineGenerateKey();
		// Search and delete results are printed as text from getEncoded, not hex.
		System.out.println("searchKey:" + new String(key1.getEncoded()));

		Provider.Service serviceD = provider.getService("KeyGenerator",
				"KEYDEL");
		gener = (HSMKeyHandleGenerator) serviceD.newInstance(null);
		KeyGenerationParameters param1 = new KeyOptGenerationParameters("0003",random, strength);
		gener.engineInit(128, new SecureRandom(), param1);
		SecretKey key2 = gener.engineGenerateKey();
		System.out.println("searchKey:" + new String(key2.getEncoded()));
	}

}
