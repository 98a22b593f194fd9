/*
 * Round-trips fixed data through the Brineza provider's SM4 cipher in ECB, CBC and OFB modes, and
 * through its ZUC cipher, printing keys and results as hex. Each test draws a fresh 128-bit key
 * from the SM4 key generator and rewraps its encoded bytes in a JCESM4Key. It then runs one
 * sequence on a single cipher SPI: encrypt with two engineUpdate calls, re-init and encrypt the
 * joined input with one engineDoFinal, then decrypt both ways, each after its own engineInit. A
 * success line prints only when the one-shot decryption equals the joined input, and a mismatch
 * prints nothing.
 */
package test;

import cn.com.brineza.bouncycastle.jce.provider.JCEKeyGenerator;
import cn.com.brineza.bouncycastle.jce.provider.WSTJCEBlockCipher;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM4Parameters;

import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Hand-run checks of the Brineza provider's SM4 and ZUC ciphers. Each test gets the SPI classes
 * from the provider's services and calls their engine methods directly, not through
 * Cipher.getInstance.
 */
public class SM4Test {

	/**
	 * Runs the CBC test only, so the other tests run only if this call is changed.
	 */
	public static void main(String[] args) {
		try {
			testSM4CBC();
		} catch (Exception e) {
			// Any exception from provider lookup, key generation or the cipher ends up here as a
			// printed stack trace, and main then returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * The plaintext is 26 bytes of counting data plus the 11 bytes of "hello world", 37 bytes in
	 * all. With SM4's 16-byte block and PKCS5 padding, 37 rounds up to three blocks, so the
	 * one-shot ciphertext is 48 bytes ending in 11 pad bytes of value 0x0B.
	 */
	public static void testSM4ECB() throws Exception {
		byte[] input = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
				13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		byte[] input1 = "hello world".getBytes();
		Provider provider = new BrinezaProvider();
		JCEKeyGenerator gener = null;
		// Provider.Service.newInstance takes null as its constructor parameter for KeyGenerator
		// and Cipher services. The cast holds only if this provider backs "SM4" with
		// JCEKeyGenerator.
		Provider.Service service = provider.getService("KeyGenerator", "SM4");
		gener = (JCEKeyGenerator) service.newInstance(null);
		// A 128-bit request gives a 16-byte key, so the printed hex key is 32 characters long.
		gener.engineInit(128, new SecureRandom());
		Key sm4Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm4Key.getEncoded()));

		WSTJCEBlockCipher cipherSpi = null;
		Provider.Service cipherService = provider.getService("Cipher", "SM4");
		cipherSpi = (WSTJCEBlockCipher) cipherService.newInstance(null);
		// Mode and padding are set on the SPI before engineInit, the same order Cipher.getInstance
		// follows when it applies a transformation string.
		cipherSpi.engineSetMode("ECB");
		// 37 bytes are no whole number of blocks, so ECB takes the padding too.
		cipherSpi.engineSetPadding("PKCS5Padding");
		
		int keyIndex = 0x01;
		SM4Parameters keyparamwithkeyindex = new SM4Parameters(keyIndex);
		JCESM4Key sm4keyIndex = new JCESM4Key(keyparamwithkeyindex);
		String keyAlias = "test";
		SM4Parameters keyparamwithkeyAlias = new SM4Parameters(keyAlias);
		JCESM4Key sm4keyAlias = new JCESM4Key(keyparamwithkeyAlias);
		
		SM4Parameters keyparamwithkeyplain = new SM4Parameters(sm4Key.getEncoded());
		// The cipher is keyed with a JCESM4Key rebuilt from the generator key's encoded bytes, not
		// with the generated Key object itself.
		Key sm4keyplain = new JCESM4Key(keyparamwithkeyplain);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		// No engineDoFinal follows these two updates, so any bytes the SPI still holds back are in
		// neither result1 nor result2.
		byte[] result1 = cipherSpi.engineUpdate(input, 0, input.length);
		byte[] result2 = cipherSpi.engineUpdate(input1, 0, input1.length);
		System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1) + " \n " + ByteArrayUtil.toHexString(result2));
		// input2 is input followed by input1, the same 37 bytes the two updates saw, so the
		// one-shot ciphertext can be set beside the split one.
		byte[] input2 = new byte[input.length + input1.length];
		System.arraycopy(input,0,input2,0,input.length);
		System.arraycopy(input1,0,input2,input.length,input1.length);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result = cipherSpi.engineDoFinal(input2, 0, input2.length);
		System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
		
		
		// The split ciphertexts are decrypted in the order they were produced, under the same key
		// object and a fresh DECRYPT_MODE init.
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1_1 = cipherSpi.engineUpdate(result1, 0, result1.length);
		byte[] result2_1 = cipherSpi.engineUpdate(result2, 0, result2.length);
		System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1) + " \n " + ByteArrayUtil.toHexString(result2_1));
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		// engineDoFinal strips the PKCS5 padding here, so a correct result is 37 bytes long and
		// matches input2 byte for byte.
		byte[] result_1 =  cipherSpi.engineDoFinal(result, 0, result.length);
		System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
		// Only the one-shot path is checked; the split decryption is printed for comparison by
		// eye.
		if (Arrays.equals(input2, result_1)) {
			System.out.println("SM4 加解密测试成功！");
		}
	}

	public static void testSM4CBC() throws Exception {
		byte[] input = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
				13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		// This input1 is 16 bytes, one whole block, so input2 is 26 + 16 = 42 bytes, and PKCS5
		// padding takes it to 48 with six bytes of value 0x06.
		byte[] input1 = "hello world12345".getBytes();
		Provider provider = new BrinezaProvider();
		JCEKeyGenerator gener = null;
		Provider.Service service = provider.getService("KeyGenerator", "SM4");
		gener = (JCEKeyGenerator) service.newInstance(null);
		gener.engineInit(128, new SecureRandom());
		Key sm4Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm4Key.getEncoded()));

		WSTJCEBlockCipher cipherSpi = null;
		Provider.Service cipherService = provider.getService("Cipher", "SM4");
		cipherSpi = (WSTJCEBlockCipher) cipherService.newInstance(null);
		// In CBC each block is chained to the previous ciphertext block, so the split and one-shot
		// outputs line up only if chaining carries across updates and both runs start from the
		// same IV.
		cipherSpi.engineSetMode("CBC");
		cipherSpi.engineSetPadding("PKCS5Padding");
		
		int keyIndex = 0x01;
		SM4Parameters keyparamwithkeyindex = new SM4Parameters(keyIndex);
		JCESM4Key sm4keyIndex = new JCESM4Key(keyparamwithkeyindex);
		String keyAlias = "test";
		SM4Parameters keyparamwithkeyAlias = new SM4Parameters(keyAlias);
		JCESM4Key sm4keyAlias = new JCESM4Key(keyparamwithkeyAlias);
		
		SM4Parameters keyparamwithkeyplain = new SM4Parameters(sm4Key.getEncoded());
		// The same rewrapped 16-byte key serves every init below, for both encryption and
		// decryption.
		Key sm4keyplain = new JCESM4Key(keyparamwithkeyplain);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1 = cipherSpi.engineUpdate(input, 0, input.length);
		byte[] result2 = cipherSpi.engineUpdate(input1, 0, input1.length);
		System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1) + " \n " + ByteArrayUtil.toHexString(result2));
		byte[] input2 = new byte[input.length + input1.length];
		System.arraycopy(input,0,input2,0,input.length);
		System.arraycopy(input1,0,input2,input.length,input1.length);
		// A fresh init first: engineDoFinal would also take the bytes still buffered from the two
		// updates above.
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result = cipherSpi.engineDoFinal(input2, 0, input2.length);
		System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
		
		
		// The split ciphertexts are fed back in the order they were produced, which CBC needs so
		// that each block is chained to the right predecessor.
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1_1 = cipherSpi.engineUpdate(result1, 0, result1.length);
		byte[] result2_1 = cipherSpi.engineUpdate(result2, 0, result2.length);
		System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1) + " \n " + ByteArrayUtil.toHexString(result2_1));
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result_1 =  cipherSpi.engineDoFinal(result, 0, result.length);
		System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
		// Success here means the 42 joined bytes survived encryption and decryption in one
		// engineDoFinal each.
		if (Arrays.equals(input2, result_1)) {
			System.out.println("SM4 加解密测试成功！");
		}
	}
	
	/**
	 * The steps and the 37 bytes of data are the same as in the ECB test; only the mode changes,
	 * to OFB, with PKCS5Padding still set.
	 */
	public static void testSM4OFB() throws Exception {
		byte[] input = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
				13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		byte[] input1 = "hello world".getBytes();
		Provider provider = new BrinezaProvider();
		JCEKeyGenerator gener = null;
		Provider.Service service = provider.getService("KeyGenerator", "SM4");
		gener = (JCEKeyGenerator) service.newInstance(null);
		gener.engineInit(128, new SecureRandom());
		Key sm4Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm4Key.getEncoded()));

		WSTJCEBlockCipher cipherSpi = null;
		Provider.Service cipherService = provider.getService("Cipher", "SM4");
		cipherSpi = (WSTJCEBlockCipher) cipherService.newInstance(null);
		// OFB derives a keystream from repeated SM4 encryption and XORs it with the data, so the
		// decrypt step runs the same keystream again.
		cipherSpi.engineSetMode("OFB");
		cipherSpi.engineSetPadding("PKCS5Padding");
		
		int keyIndex = 0x01;
		SM4Parameters keyparamwithkeyindex = new SM4Parameters(keyIndex);
		JCESM4Key sm4keyIndex = new JCESM4Key(keyparamwithkeyindex);
		String keyAlias = "test";
		SM4Parameters keyparamwithkeyAlias = new SM4Parameters(keyAlias);
		JCESM4Key sm4keyAlias = new JCESM4Key(keyparamwithkeyAlias);
		
		SM4Parameters keyparamwithkeyplain = new SM4Parameters(sm4Key.getEncoded());
		Key sm4keyplain = new JCESM4Key(keyparamwithkeyplain);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1 = cipherSpi.engineUpdate(input, 0, input.length);
		byte[] result2 = cipherSpi.engineUpdate(input1, 0, input1.length);
		System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1) + " \n " + ByteArrayUtil.toHexString(result2));
		byte[] input2 = new byte[input.length + input1.length];
		System.arraycopy(input,0,input2,0,input.length);
		System.arraycopy(input1,0,input2,input.length,input1.length);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		// The one-shot encryption of all 37 bytes, after a fresh init, is the ciphertext the final
		// check decrypts.
		byte[] result = cipherSpi.engineDoFinal(input2, 0, input2.length);
		System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
		
		
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1_1 = cipherSpi.engineUpdate(result1, 0, result1.length);
		byte[] result2_1 = cipherSpi.engineUpdate(result2, 0, result2.length);
		System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1) + " \n " + ByteArrayUtil.toHexString(result2_1));
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result_1 =  cipherSpi.engineDoFinal(result, 0, result.length);
		System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
		// The success line depends only on the one-shot round trip, as in the other tests.
		if (Arrays.equals(input2, result_1)) {
			System.out.println("SM4 加解密测试成功！");
		}
	}
	
	/**
	 * The same round trip against the provider's "ZUC" cipher service, keyed with a 16-byte key
	 * from the SM4 generator wrapped as a JCESM4Key.
	 */
	public static void testZUC() throws Exception {
		byte[] input = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
				13, 14, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		byte[] input1 = "hello world".getBytes();
		Provider provider = new BrinezaProvider();
		JCEKeyGenerator gener = null;
		// The key still comes from the SM4 key generator service, since that is the only generator
		// this test looks up.
		Provider.Service service = provider.getService("KeyGenerator", "SM4");
		gener = (JCEKeyGenerator) service.newInstance(null);
		gener.engineInit(128, new SecureRandom());
		Key sm4Key = gener.engineGenerateKey();
		System.out.println("key : " + ByteArrayUtil.toHexString(sm4Key.getEncoded()));

		WSTJCEBlockCipher cipherSpi = null;
		Provider.Service cipherService = provider.getService("Cipher", "ZUC");
		// No engineSetMode or engineSetPadding call follows, so the SPI's own defaults decide how
		// the 37 bytes are processed.
		cipherSpi = (WSTJCEBlockCipher) cipherService.newInstance(null);
		
		int keyIndex = 0x01;
		SM4Parameters keyparamwithkeyindex = new SM4Parameters(keyIndex);
		JCESM4Key sm4keyIndex = new JCESM4Key(keyparamwithkeyindex);
		String keyAlias = "test";
		SM4Parameters keyparamwithkeyAlias = new SM4Parameters(keyAlias);
		JCESM4Key sm4keyAlias = new JCESM4Key(keyparamwithkeyAlias);
		
		SM4Parameters keyparamwithkeyplain = new SM4Parameters(sm4Key.getEncoded());
		Key sm4keyplain = new JCESM4Key(keyparamwithkeyplain);
		// Encryption starts from a fresh init with the rewrapped key, as in the SM4 tests.
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1 = cipherSpi.engineUpdate(input, 0, input.length);
		byte[] result2 = cipherSpi.engineUpdate(input1, 0, input1.length);
		System.out.println("cipherText encrypt separate: " + ByteArrayUtil.toHexString(result1) + " \n " + ByteArrayUtil.toHexString(result2));
		byte[] input2 = new byte[input.length + input1.length];
		System.arraycopy(input,0,input2,0,input.length);
		System.arraycopy(input1,0,input2,input.length,input1.length);
		cipherSpi.engineInit(Cipher.ENCRYPT_MODE, sm4keyplain ,new SecureRandom());
		// The one-shot output is the only ciphertext the final comparison decrypts.
		byte[] result = cipherSpi.engineDoFinal(input2, 0, input2.length);
		System.out.println("cipherText encrypt once: " + ByteArrayUtil.toHexString(result));
		
		
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result1_1 = cipherSpi.engineUpdate(result1, 0, result1.length);
		byte[] result2_1 = cipherSpi.engineUpdate(result2, 0, result2.length);
		System.out.println("cipherText decrypt separate: " + ByteArrayUtil.toHexString(result1_1) + " \n " + ByteArrayUtil.toHexString(result2_1));
		cipherSpi.engineInit(Cipher.DECRYPT_MODE, sm4keyplain ,new SecureRandom());
		byte[] result_1 =  cipherSpi.engineDoFinal(result, 0, result.length);
		System.out.println("cipherText decrypt once: " + ByteArrayUtil.toHexString(result_1));
		// On a match the line printed names ZUC, not SM4.
		if (Arrays.equals(input2, result_1)) {
			System.out.println("ZUC 加解密测试成功！");
		}
	}
}
