/*
 * Generates an SM2 key pair through the provider's SPI and rebuilds both keys with KeyFactory,
 * from the raw private scalar and the public point. A 3-byte input then goes through three encrypt
 * and decrypt rounds: with the rebuilt keys, with the original keys, and with keys given only by
 * an index and size. All rounds reuse one cipher instance, and each engineInit sets the direction
 * and key anew. Results are only printed, not compared.
 */
package test;

import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.JDKSM2Cipher;
import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PrivateKeySpec;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeySpec;
import cn.com.brineza.bouncycastle.jce.provider.JDKKeyPairGenerator;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.common.array.ByteArrayUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Provider.Service;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECPoint;

import javax.crypto.Cipher;

public class SM2Test {

	public static void main(String[] args) {
		try {
			Security.addProvider(new BrinezaProvider());
			testSM2();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void testSM2() throws Exception {
		// The leading 0x00 byte shows in the output whether a leading zero survives the round
		// trip.
		byte input[] = {(byte) 0x00,(byte) 0xbe,(byte) 0xef};

		Provider provider = new BrinezaProvider();

		JDKKeyPairGenerator gener = null;

		// 获取密钥生成器
		Service service = provider.getService("KeyPairGenerator", "SM2");
		gener = (JDKKeyPairGenerator) service.newInstance(null);
		// A 256-bit key size; the keys built from an index below use the same size.
		gener.initialize(256);

		// 生成密钥
		KeyPair pair = gener.generateKeyPair();
		Key pubKey = pair.getPublic();
		Key privKey = pair.getPrivate();

		System.out.println("input : " + ByteArrayUtil.toHexString(input));
		System.out.println("pubKey : "+ ByteArrayUtil.toHexString(pubKey.getEncoded()));
		System.out.println("privKey : "+	ByteArrayUtil.toHexString(privKey.getEncoded()));
		
		// Lookup by provider name needs BrinezaProvider registered in Security, which main does;
		// calling testSM2 without that throws NoSuchProviderException.
		KeyFactory keyFactory = KeyFactory.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);

		// These casts need the generator and KeyFactory to return the provider's own key classes.
		// Any other class throws ClassCastException.
		JCESM2PrivateKey _sk = (JCESM2PrivateKey)privKey;
		// Only the private scalar S goes into the spec, so the rebuilt key depends on nothing else
		// from the generated key.
		SM2PrivateKeySpec privKeySpec = new SM2PrivateKeySpec(_sk.getS());
		JCESM2PrivateKey _privKey = (JCESM2PrivateKey)keyFactory.generatePrivate(privKeySpec);

		JCESM2PublicKey _pk = (JCESM2PublicKey)pubKey;
		ECPoint  point = _pk.getW();
		SM2PublicKeySpec pubKeySpec = new SM2PublicKeySpec(point);
		// The public key is rebuilt from its point W alone.
		JCESM2PublicKey _pubKey = (JCESM2PublicKey) keyFactory.generatePublic(pubKeySpec);

		JDKSM2Cipher cipherSpi = null;
		// 获取加密器
		Service cipherService = provider.getService("Cipher", "SM2");
		// This one SPI object serves all three rounds below.
		cipherSpi = (JDKSM2Cipher) cipherService.newInstance(null);

		// 设置mode，padding
		cipherSpi.engineSetMode("None");
		cipherSpi.engineSetPadding("NoPadding"); 

		// 设置密钥
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, _pubKey,  new SecureRandom());
		// The whole input is encrypted in a single engineDoFinal call, with no engineUpdate before
		// it.
		byte[] _cipherText = cipherSpi.engineDoFinal(input, 0, input.length);
		System.out.println("_cipher: "+ ByteArrayUtil.toHexString(_cipherText));

		// Decrypting with the rebuilt private key shows that both KeyFactory keys still match each
		// other.
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, _privKey, new SecureRandom());
		byte[] _plainText = cipherSpi.engineDoFinal(_cipherText, 0, _cipherText.length);
		System.out.println("_plain : "	+ ByteArrayUtil.toHexString(_plainText));

		
		// 设置密钥
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, pubKey,  new SecureRandom());
		byte[] cipherText = cipherSpi.engineDoFinal(input, 0, input.length);
		System.out.println("cipher: "+ ByteArrayUtil.toHexString(cipherText));

		// The original generated keys should give back the same plaintext as the rebuilt ones.
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, privKey, new SecureRandom());
		byte[] plainText = cipherSpi.engineDoFinal(cipherText, 0, cipherText.length);
		System.out.println("plain : "	+ ByteArrayUtil.toHexString(plainText));

		//设置密钥索引
		int keyIndex=1;
		// This key carries only an index and a size, no key material; the private key below uses
		// the same index so it can decrypt cipherText1.
		SM2PublicKeyParameters keyparam = new SM2PublicKeyParameters(keyIndex, 256);
		// The public key is made from the index parameters alone, with no point.
		JCESM2PublicKey pk =new JCESM2PublicKey(keyparam);
		// 设置密钥
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, pk,  new SecureRandom());
		byte[] cipherText1 = cipherSpi.engineDoFinal(input, 0, input.length);
		System.out.println("keyIndex cipher: "+ ByteArrayUtil.toHexString(cipherText1));

		// The private key uses the same keyIndex and size as pk, so it can decrypt cipherText1.
		SM2PrivateKeyParameters skParam = new SM2PrivateKeyParameters(keyIndex, 256);
		JCESM2PrivateKey sk =new JCESM2PrivateKey(skParam);
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sk, new SecureRandom());
		byte[] plainText1 = cipherSpi.engineDoFinal(cipherText1, 0, cipherText1.length);
		// As in the other rounds, correctness is checked only by comparing this printout with the
		// input line.
		System.out.println("keyIndex plain : "+ ByteArrayUtil.toHexString(plainText1));

	}

}
