/*
 * Encrypts fixed data with SM1 and decrypts it again, once in CBC and once in ECB. Both methods
 * take the cipher and key-generator SPIs straight from a new BrinezaProvider instance, so neither
 * needs the provider to be registered. Each method generates a random key and prints it, then
 * replaces it with a fixed key, so the printed ciphertext is the same on every run. A mismatch
 * prints nothing and throws nothing. main runs CBC before ECB, so an exception in CBC means ECB
 * never runs.
 */
package test;

import cn.com.brineza.bouncycastle.jce.provider.JCEBlockCipher;
import cn.com.brineza.bouncycastle.jce.provider.JCEKeyGenerator;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.common.array.ByteArrayUtil;

import java.security.Key;
import java.security.Provider;
import java.security.Provider.Service;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SM1Test {
	
	public static void main(String[] args) {
		try {
			testSM1CBC();
			testSM1ECB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在SM1-CBC模式下，先初始化密钥，然后加密明文数据，在使用对应的密钥解密密文数据
	 * 
	 * @throws Exception
	 */
	public static void testSM1CBC() throws Exception {
		// 16 bytes is exactly one block, which NOPADDING below needs because it cannot fill a
		// partial block.
		byte input[] = { (byte) 0x00, (byte) 0x01, (byte) 0x02,
				(byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06,
				(byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0a,
				(byte) 0x0b, (byte) 0x0c, (byte) 0x0d, (byte) 0x0e,
				(byte) 0x0f };
		// The IV is 16 bytes, one SM1 block, and CBC needs it that long. Decryption must use the
		// same IV, which is why ivSpec is passed again below.
		byte[] ivBytes ={0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};

		Provider provider = new BrinezaProvider();

		JCEKeyGenerator gener = null;

		// 获取密钥生成器
		Service service = provider.getService("KeyGenerator", "SM1");
		// The service takes no constructor parameter, so null is passed. The cast gives access to
		// the engine methods called below.
		gener = (JCEKeyGenerator) service.newInstance(null);
		// A 128-bit key size matches the 16-byte fixed key that replaces the generated one.
		gener.engineInit(128, new SecureRandom());

		// 生成密钥
		Key sm1Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm1Key.getEncoded()));
		//给定密钥
		byte [] keyBytes = ByteArrayUtil.hexString2Bytes("552c200e484c36a6e4ecb8be3621233c");
		// The randomly generated key is dropped here; only this fixed key is used for encryption.
		sm1Key = new SecretKeySpec(keyBytes, "SM1");
		
		
		System.out.println("input : " + ByteArrayUtil.toHexString(input));

		JCEBlockCipher cipherSpi = null;
		// 获取加密器
		Service cipherService = provider.getService("Cipher", "SM1");
		cipherSpi = (JCEBlockCipher) cipherService.newInstance(null);

		// 设置mode，padding
		cipherSpi.engineSetMode("CBC");
		// NOPADDING works only because the input is exactly one 16-byte block. Any other length
		// fails at doFinal.
		cipherSpi.engineSetPadding("NOPADDING"); 

		// 设置密钥
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm1Key,
				ivSpec, new SecureRandom());

		
		// CBC 用加密初始化 向量初始状态
		// 加密

		int outputSize = cipherSpi.engineGetOutputSize(input.length);
		// For 16 bytes with no padding, the output size is 16.
		byte[] cipherText = new byte[outputSize];

		// engineUpdate writes whole blocks. engineDoFinal, called with no input, flushes what is
		// left at offset ctLength, so the sum is the full ciphertext length.
		int ctLength = cipherSpi.engineUpdate(input, 0, input.length, cipherText, 0);
		ctLength += cipherSpi.engineDoFinal(null, 0, 0, cipherText, ctLength);

		System.out.println("cipherText : "+ ByteArrayUtil.toHexString(cipherText) + " bytes: " + ctLength);

		// CBC 用加密初始化 向量初始状态
		
		// 设置解密密钥
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm1Key, ivSpec,new SecureRandom());

		
		// 解密
		outputSize = cipherSpi.engineGetOutputSize(ctLength);
		byte[] plainText = new byte[outputSize];
		
		int ptLength = cipherSpi.engineUpdate(cipherText, 0, cipherText.length, plainText, 0);
		ptLength += cipherSpi.engineDoFinal(null, 0, 0, plainText, ptLength);
		
		// The buffer size comes from an estimate and can be larger than the real output. Only the
		// first ptLength bytes are copied, so the compare below sees just the plaintext.
		byte re[] = new byte[ptLength];
		System.arraycopy(plainText, 0, re, 0, re.length);
		System.out.println("plainText : "+ ByteArrayUtil.toHexString(re)+ " bytes: " + ptLength);
		
		if(Arrays.equals(input, re)){//比较原始明文数据和解密后的数据
			System.out.println("SM1 加解密测试成功！");
		}

		
	}

	
	/**
	 * 在SM1-ECB模式下，先初始化密钥，然后加密明文数据，在使用对应的密钥解密密文数据
	 * 
	 * @throws Exception
	 */
	public static void testSM1ECB() throws Exception {
		// 26 bytes are one full block plus 10. PKCS5Padding adds 6 bytes, each 0x06, giving 32
		// bytes of ciphertext.
		byte input[] = { (byte) 0x00, (byte) 0x01, (byte) 0x02,(byte) 0x03, 
				(byte) 0x04, (byte) 0x05, (byte) 0x06,(byte) 0x07,
				(byte) 0x08, (byte) 0x09, (byte) 0x0a,(byte) 0x0b, 
				(byte) 0x0c, (byte) 0x0d, (byte) 0x0e,(byte) 0x0f,
				(byte) 0x00, (byte) 0x01, (byte) 0x02,(byte) 0x03, 
				(byte) 0x04, (byte) 0x05, (byte) 0x06,(byte) 0x07, 
				(byte) 0x08, (byte) 0x09 }; 

		
		Provider provider = new BrinezaProvider();

		JCEKeyGenerator gener = null;

		// 获取密钥生成器
		Service service = provider.getService("KeyGenerator", "SM1");
		gener = (JCEKeyGenerator) service.newInstance(null);
		gener.engineInit(128, new SecureRandom());

		// 生成密钥
		Key sm1Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm1Key.getEncoded()));
		//给定密钥
		byte [] keyBytes = ByteArrayUtil.hexString2Bytes("552c200e484c36a6e4ecb8be3621233c");
		sm1Key = new SecretKeySpec(keyBytes, "SM1");
		
		
		System.out.println("input : " + ByteArrayUtil.toHexString(input));

		JCEBlockCipher cipherSpi = null;
		// 获取加密器
		Service cipherService = provider.getService("Cipher", "SM1");
		cipherSpi = (JCEBlockCipher) cipherService.newInstance(null);

		// 设置mode，padding
		cipherSpi.engineSetMode("ECB");
		// ECB takes no IV, so the key is set below without parameters.
		cipherSpi.engineSetPadding("PKCS5Padding"); 

		// 设置密钥
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm1Key, new SecureRandom());

		
		// 加密

		int outputSize = cipherSpi.engineGetOutputSize(input.length);
		byte[] cipherText = new byte[outputSize];

		int ctLength = cipherSpi.engineUpdate(input, 0, input.length, cipherText, 0);
		ctLength += cipherSpi.engineDoFinal(null, 0, 0, cipherText, ctLength);

		System.out.println("cipherText : "+ ByteArrayUtil.toHexString(cipherText) + " bytes: " + ctLength);

		
		// 设置解密密钥
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm1Key, new SecureRandom());

		
		// 解密
		outputSize = cipherSpi.engineGetOutputSize(ctLength);
		// Decryption strips the 6 padding bytes: 32 ciphertext bytes become 26 plaintext bytes.
		// The buffer may still be sized for 32.
		byte[] plainText = new byte[outputSize];
		
		int ptLength = cipherSpi.engineUpdate(cipherText, 0, cipherText.length, plainText, 0);
		ptLength += cipherSpi.engineDoFinal(null, 0, 0, plainText, ptLength);
		
		byte re[] = new byte[ptLength];
		System.arraycopy(plainText, 0, re, 0, re.length);
		System.out.println("plainText : "+ ByteArrayUtil.toHexString(re)+ " bytes: " + ptLength);
		
		// A failed compare prints nothing, so success is shown only by this message appearing.
		if(Arrays.equals(input, re)){//比较原始明文数据和解密后的数据
			System.out.println("SM1 加解密测试成功！");
		}

		
	}

}
