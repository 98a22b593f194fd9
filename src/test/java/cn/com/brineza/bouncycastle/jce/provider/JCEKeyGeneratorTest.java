/*
 * Checks the provider's KeyGenerator services. Keys must have the byte length that matches the
 * requested bit size, an SM4 generator must work without init, and sizes an algorithm does not
 * allow must raise InvalidParameterException.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class JCEKeyGeneratorTest {

	private static final Provider PROVIDER = new BrinezaProvider();

	private static KeyGenerator generator(String algorithm) throws Exception {
		return KeyGenerator.getInstance(algorithm, PROVIDER);
	}

	@Test
	void generatesKeysOfTheAskedLengthFromTheDevice() throws Exception {
		KeyGenerator aes = generator("AES");
		aes.init(192);
		// 192 bits / 8 = 24 encoded bytes.
		assertEquals(24, aes.generateKey().getEncoded().length);
		KeyGenerator sm4 = generator("SM4");
		// With no init, the SM4 generator must still produce a 16-byte key, as the next assertion
		// checks.
		assertEquals("SM4", sm4.generateKey().getAlgorithm());
		assertEquals(16, sm4.generateKey().getEncoded().length);
	}

	@Test
	void keyLengthsAreChecked() throws Exception {
		// SM4 accepts 256 bits but refuses 100. SM1 refuses 256 even though SM4 takes it, so the
		// size rules differ per algorithm.
		generator("SM4").init(256);
		assertThrows(InvalidParameterException.class, () -> generator("SM4").init(100));
		assertThrows(InvalidParameterException.class, () -> generator("SM1").init(256));
	}
}
