/*
 * Checks that the SM2 KeyFactory rebuilds keys equal to freshly generated ones from every input
 * form it accepts, and that it rejects malformed encodings. One generated pair supplies the X.509
 * and PKCS#8 encodings, the bare public point and the bare private scalar. Each form goes back
 * through the factory, and the result is compared with equals against the original key.
 */
package cn.com.brineza.asymmetric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class JDKSM2KeyFactoryTest {

	@Test
	void encodingsAndSpecsGiveEqualKeys() throws Exception {
		BrinezaProvider provider = new BrinezaProvider();
		KeyPair pair = KeyPairGenerator.getInstance("SM2", provider).generateKeyPair();
		JCESM2PublicKey pub = (JCESM2PublicKey) pair.getPublic();
		JCESM2PrivateKey priv = (JCESM2PrivateKey) pair.getPrivate();
		KeyFactory factory = KeyFactory.getInstance("SM2", provider);

		// The rebuilt private key is kept in a variable so that both its equality and the public
		// point it carries can be checked below.
		JCESM2PrivateKey fromPkcs8 = (JCESM2PrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));

		assertEquals(pub, factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
		assertEquals(priv, fromPkcs8);
		// the PKCS#8 encoding carries the public point as well
		assertEquals(pub.getW(), new ECPoint(fromPkcs8.getX(), fromPkcs8.getY()));
		// Keys built from only the point W, or only the scalar S, must still equal the generated
		// keys.
		assertEquals(pub, factory.generatePublic(new SM2PublicKeySpec(pub.getW())));
		assertEquals(priv, factory.generatePrivate(new SM2PrivateKeySpec(priv.getS())));
	}

	@Test
	void refusesBrokenEncodings() throws Exception {
		KeyFactory factory = KeyFactory.getInstance("SM2", new BrinezaProvider());

		// 0x30 0x00 is an empty DER SEQUENCE, so the outer structure parses but holds no algorithm
		// or key. A lone 0x01 byte is not a SEQUENCE at all. Both must come out as
		// InvalidKeySpecException.
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(new byte[] { 0x30, 0x00 })));
		assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(new byte[] { 0x01 })));
	}
}
