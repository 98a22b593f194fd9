/*
 * Checks that an RSA key pair from the provider survives every KeyFactory round trip: the X.509
 * and PKCS#8 encodings, and the public and CRT private key specs. Every rebuilt key must equal its
 * original, and the private encoding must come back byte for byte.
 */
package cn.com.brineza.asymmetric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class JDKRSAKeyFactoryTest {

	@Test
	void generatedPairConvertsThroughTheFactoryAndBack() throws Exception {
		BrinezaProvider provider = new BrinezaProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		// Asks for 1024 bits, which is checked again on the private modulus below.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		KeyFactory factory = KeyFactory.getInstance("RSA", provider);

		PublicKey fromX509 = factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
		PrivateKey fromPkcs8 = factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
		// getKeySpec followed by generatePublic rebuilds the key from its numeric fields rather
		// than from an encoding.
		PublicKey fromSpec = factory.generatePublic(factory.getKeySpec(pair.getPublic(), RSAPublicKeySpec.class));
		PrivateKey fromCrtSpec = factory.generatePrivate(factory.getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class));

		// The generator must hand out the WST key types, not plain provider keys.
		assertInstanceOf(WSTJCERSAPublicKey.class, pair.getPublic());
		assertInstanceOf(WSTJCERSAPrivateCtrKey.class, pair.getPrivate());
		assertEquals(1024, ((WSTJCERSAPrivateCtrKey) pair.getPrivate()).getModulus().bitLength());
		// the rebuilt keys carry no key index (the generated ones carry -1), so they compare as
		// plain RSA keys
		assertEquals(fromX509, pair.getPublic());
		assertEquals(fromSpec, pair.getPublic());
		assertEquals(fromPkcs8, pair.getPrivate());
		assertEquals(fromCrtSpec, pair.getPrivate());
		// Equal keys could still encode differently, so the PKCS#8 bytes are compared as well.
		assertArrayEquals(pair.getPrivate().getEncoded(), fromPkcs8.getEncoded());
	}
}
