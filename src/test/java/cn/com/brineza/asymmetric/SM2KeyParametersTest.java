/*
 * Pins down the argument checks of the SM2 key parameter classes and the SM2 key pair generator. A
 * device key index must lie in 0..63, and the key size must be 256 bits. Each constructor form is
 * tried at and just past its limits, and a bad value must raise IllegalArgumentException.
 */
package cn.com.brineza.asymmetric;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

class SM2KeyParametersTest {

	@Test
	void keyIndexMustLieInZeroTo63() {
		// 0 and 63 are the inclusive ends of the index range. -1 and 64 are the first values
		// outside it on each side, and both constructors must refuse them.
		assertDoesNotThrow(() -> new SM2PublicKeyParameters(0, 256));
		assertDoesNotThrow(() -> new SM2PrivateKeyParameters(63, 256));
		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyParameters(-1, 256));
		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyParameters(64, 256));
		assertThrows(IllegalArgumentException.class, () -> new SM2PrivateKeyParameters(-1, 256));
		assertThrows(IllegalArgumentException.class, () -> new SM2PrivateKeyParameters(64, 256));
	}

	@Test
	void keysMustBe256Bits() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyParameters(1, 192));
		assertThrows(IllegalArgumentException.class, () -> new SM2PrivateKeyParameters(1, 512));
		// The forms that take coordinates or a scalar check the size as well, so 192 or 512 fails
		// whatever the key values are.
		assertThrows(IllegalArgumentException.class, () -> new SM2PublicKeyParameters(192, BigInteger.ONE, BigInteger.ONE));
		assertThrows(IllegalArgumentException.class, () -> new SM2PrivateKeyParameters(512, BigInteger.ONE));
		assertThrows(IllegalArgumentException.class, () -> new SM2KeyGenerationParameters(new SM2Point(), new SecureRandom(), 192, 0));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", new BrinezaProvider());
		// The size rule also reaches the JCA KeyPairGenerator, through initialize.
		assertThrows(IllegalArgumentException.class, () -> generator.initialize(192));
	}
}
