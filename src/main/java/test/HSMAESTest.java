/*
 * Exercises the HSMAES cipher of the Brineza provider through the standard javax.crypto API. main
 * registers the provider, which every getInstance call naming PROVIDER_NAME needs, then runs only
 * the ECB test. The ECB, CBC and OFB tests encrypt and decrypt the same two 16-byte inputs block
 * by block with update then doFinal, and joined in one doFinal, printing hex and a success line
 * when the one-shot round trip matches. The IV test prints the same data encrypted and decrypted
 * under two explicit IVs.
 */
package test;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.symmetric.JCEAESKey;

import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HSMAESTest {

	public static void main(String[] args) {
		try {
			Security.addProvider(new BrinezaProvider());
			
			// The other tests run only if this call is switched.
			testHSMAESECB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void testHSMAESGen() throws Exception {

		KeyGenerator gener = KeyGenerator.getInstance("AES",
				BrinezaProvider.PROVIDER_NAME);
		// 192 is the key size in bits, as KeyGenerator.init expects, not bytes.
		gener.init(192, new SecureRandom());
		SecretKey key = gener.generateKey();
		System.out.println("SecretKey:" + ByteArrayUtil.toHexString(key.getEncoded()));
	}

	public static void testHSMAESECB() throws Exception {
		// Both inputs are exactly one 16-byte block ("hello world11111" is 16 ASCII characters),
		// which NoPadding needs.
		byte[] input = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
				0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
		byte[] input1 = "hello world11111".getBytes();
		int keyIndex = 1;
		// The key object is built from index 1 only; no key bytes appear in this test.
		Key keyWithIndex = new JCEAESKey(keyIndex);
		Cipher cipher = Cipher.getInstance("HSMAES/ECB/NoPadding",
				BrinezaProvider.PROVIDER_NAME);
		// Each init resets the cipher, so encrypt and decrypt runs share no buffered state.
		cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
		byte[] out = cipher.doFinal(input);
		cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
		byte[] plainText = cipher.doFinal(out);
		System.out.println("aes decrypt once :" + ByteArrayUtil.toHexString(plainText
				));

		try {
			cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
			// Fed one whole block at a time, update returns output per call, leaving doFinal with
			// no input to add.
			byte[] result1 = cipher.update(input, 0, input.length);
			byte[] result2 = cipher.update(input1, 0, input1.length);
			System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1)
					+ " \n " + ByteArrayUtil.toHexString(result2));
			byte[] res = cipher.doFinal();
			System.out.println("aes encrypt separate :" + ByteArrayUtil.toHexString(res));
			cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] result1_1 = cipher.update(result1, 0, result1.length);
			byte[] result2_1 = cipher.update(result2, 0, result2.length);
			System.out.println("cipherText decrypt separate: "+ ByteArrayUtil.toHexString(result1_1)
					+ " \n " + ByteArrayUtil.toHexString(result2_1));
			byte[] res1 = cipher.doFinal();
			System.out.println("aes decrypt separate :" + ByteArrayUtil.toHexString(res1));

			cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] input2 = new byte[input.length + input1.length];
			System.arraycopy(input, 0, input2, 0, input.length);
			System.arraycopy(input1, 0, input2, input.length, input1.length);
			// The 32-byte concatenation is the reference for the final equality check; only this
			// round trip decides the success message.
			byte[] result = cipher.doFinal(input2, 0, input2.length);
			System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
			cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] result_1 = cipher.doFinal(result, 0, result.length);
			System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
			if (Arrays.equals(input2, result_1))
				System.out.println("HSMAES 加解密测试成功！");
		} catch (Exception e) {
			// Failures in the multi-part section are printed and the method returns normally.
			e.printStackTrace();
		}

	}

	public static void testHSMAESCBC() throws Exception {
		byte[] input = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
				0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
		byte[] input1 = "hello world11111".getBytes();

		int keyIndex = 1;
		Key keyWithIndex = new JCEAESKey(keyIndex);

		// The index-based key built above is replaced, so this test runs with a 16-byte raw key
		// spec labelled SM4 instead.
		byte[] keyBytes = ByteArrayUtil.hexString2Bytes("B00A1199A7504953E331726AD6D3880E");
		keyWithIndex = new SecretKeySpec(keyBytes, "SM4");
		Cipher cipher = Cipher.getInstance("HSMAES/CBC/PKCS5Padding",
				BrinezaProvider.PROVIDER_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
		// With PKCS5Padding the 32-byte message encrypts to 48 bytes, the last full block being
		// padding, which appears only at doFinal.
		byte[] result1 = cipher.update(input, 0, input.length);
		byte[] result2 = cipher.update(input1, 0, input1.length);
		System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1)
				+ " \n " + ByteArrayUtil.toHexString(result2));
		byte[] res = cipher.doFinal();
		System.out.println("aes encrypt separate :" + ByteArrayUtil.toHexString(res));
		// No IV is passed to this decrypt init, only a SecureRandom.
		cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
		
		// Only result1 and result2 are fed back; a padding decryptor may hold back the last block
		// it receives until doFinal.
		byte[] result1_1 = cipher.update(result1, 0, result1.length);
		byte[] result2_1 = cipher.update(result2, 0, result2.length);
		System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1)
				+ " \n " + ByteArrayUtil.toHexString(result2_1));
		byte[] res1 = cipher.doFinal();
		System.out.println("aes decrypt separate :" + ByteArrayUtil.toHexString(res1));

		cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
		byte[] input2 = new byte[input.length + input1.length];
		System.arraycopy(input, 0, input2, 0, input.length);
		System.arraycopy(input1, 0, input2, input.length, input1.length);
		byte[] result = cipher.doFinal(input2, 0, input2.length);
		System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
		cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
		byte[] result_1 = cipher.doFinal(result, 0, result.length);
		System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
		if (Arrays.equals(input2, result_1))
			System.out.println("HSMAES 加解密测试成功！");

	}
	public static void testHSMAESOFB() throws Exception {
		byte[] input = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
				0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
		byte[] input1 = "hello world11111".getBytes();
		
		int keyIndex = 1;
		Key keyWithIndex = new JCEAESKey(keyIndex);
		
		byte[] keyBytes = ByteArrayUtil.hexString2Bytes("B00A1199A7504953E331726AD6D3880E");
		keyWithIndex = new SecretKeySpec(keyBytes, "SM4");
		// Same flow as the CBC test but with OFB; failures here are printed instead of thrown.
		Cipher cipher = Cipher.getInstance("HSMAES/OFB/PKCS5Padding",
				BrinezaProvider.PROVIDER_NAME);
		try {
			cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] result1 = cipher.update(input, 0, input.length);
			byte[] result2 = cipher.update(input1, 0, input1.length);
			System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1)
					+ " \n " + ByteArrayUtil.toHexString(result2));
			byte[] res = cipher.doFinal();
			System.out.println("aes encrypt separate :" + ByteArrayUtil.toHexString(res));
			cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
			
			byte[] result1_1 = cipher.update(result1, 0, result1.length);
			byte[] result2_1 = cipher.update(result2, 0, result2.length);
			System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1)
					+ " \n " + ByteArrayUtil.toHexString(result2_1));
			byte[] res1 = cipher.doFinal();
			System.out.println("aes decrypt separate :" + ByteArrayUtil.toHexString(res1));
			
			cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] input2 = new byte[input.length + input1.length];
			System.arraycopy(input, 0, input2, 0, input.length);
			System.arraycopy(input1, 0, input2, input.length, input1.length);
			byte[] result = cipher.doFinal(input2, 0, input2.length);
			System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
			cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, new SecureRandom());
			byte[] result_1 = cipher.doFinal(result, 0, result.length);
			System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
			if (Arrays.equals(input2, result_1))
				System.out.println("HSMAES 加解密测试成功！");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public static void testHSMAESIV() throws Exception {
		// 15 bytes is not a block multiple; the test relies on OFB working as a stream mode with
		// NoPadding.
		byte[] data = new byte[15];
		Arrays.fill(data, (byte) 0x11);
		
		byte[] ivData = new byte[16];
		Arrays.fill(ivData, (byte) 0x01);
		int keyIndex = 1;
		Key keyWithIndex = new JCEAESKey(keyIndex);
		IvParameterSpec iv = new IvParameterSpec(ivData);
		Cipher cipher = Cipher.getInstance("HSMAES/OFB/NoPadding",
				BrinezaProvider.PROVIDER_NAME);
		// The same IvParameterSpec goes to encrypt and decrypt, so each pair round trips under one
		// IV.
		cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, iv,new SecureRandom());
		byte[] cipherText = cipher.doFinal(data);

		
		cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, iv,new SecureRandom());
		byte[] plainText = cipher.doFinal(cipherText);
		
		System.out.println("aes iv data 01 :" + ByteArrayUtil.toHexString(cipherText));
		System.out.println("aes iv data 01 :" + ByteArrayUtil.toHexString(plainText));
		
		Arrays.fill(ivData, (byte) 0x02);
		// IvParameterSpec keeps its own copy, so it has to be rebuilt
		iv = new IvParameterSpec(ivData);
		// Same key and data under an IV of all 0x02 bytes, so the printed ciphertexts can be
		// compared while both plaintexts read back as fifteen 0x11 bytes.
		cipher.init(Cipher.ENCRYPT_MODE, keyWithIndex, iv,new SecureRandom());
		byte[] cipherText2 = cipher.doFinal(data);
		
		cipher.init(Cipher.DECRYPT_MODE, keyWithIndex, iv,new SecureRandom());
		byte[] plainText2 = cipher.doFinal(cipherText2);
		
		System.out.println("aes iv data 02 :" + ByteArrayUtil.toHexString(cipherText2));
		System.out.println("aes iv data 02 :" + ByteArrayUtil.toHexString(plainText2));
	}
}
