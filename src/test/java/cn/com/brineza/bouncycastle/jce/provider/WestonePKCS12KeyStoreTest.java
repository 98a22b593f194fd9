/*
 * Builds a PKCS#12 file with the JDK's own PKCS12 keystore, switched to legacy algorithms through
 * system properties for the duration of one store call. It then loads the file with the provider's
 * WestonePKCS12 keystore and compares the key and certificate with the originals.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.com.brineza.x509.WSTCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * As P12KeyStoreTest: the store reads a PKCS#12 file of the legacy kind (3DES keys, RC2-40
 * certificates, SHA-1 MAC), without a "BC" provider registered.
 */
class WestonePKCS12KeyStoreTest {

	/**
	 * Protects both the file as a whole and the key entry.
	 */
	private static final char[] PASSWORD = "11111111".toCharArray();

	@Test
	void readsKeysAndCertificatesOfLegacyFile() throws Exception {
		// KeyStore.getInstance by type alone searches only registered providers, so the provider
		// is added globally here.
		Security.addProvider(new BrinezaProvider());
		// The RSA pair comes from the JDK's SunRsaSign, so the key under test is made
		// independently of the store that reads it.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		Certificate cert = WSTCertificate.createIssuerCert(kp.getPublic(), kp.getPrivate(), "SHA256WithRSA");

		KeyStore ks = KeyStore.getInstance("WestonePKCS12");
		ks.load(new ByteArrayInputStream(legacyPkcs12(kp, cert)), PASSWORD);
		// Loading must not have registered a "BC" provider as a side effect.
		assertNull(Security.getProvider("BC"));
		assertEquals(Collections.singletonList("user1"), Collections.list(ks.aliases()));
		Key key = ks.getKey("user1", PASSWORD);
		// Equal encodings show the key was decrypted to the original.
		assertArrayEquals(kp.getPrivate().getEncoded(), key.getEncoded());
		assertArrayEquals(cert.getEncoded(), ks.getCertificate("user1").getEncoded());
	}

	/** The file keytool -J-Dkeystore.pkcs12.legacy writes. */
	private static byte[] legacyPkcs12(KeyPair kp, Certificate cert) throws Exception {
		// System properties the JDK PKCS12 keystore reads when storing, choosing its protection
		// and MAC algorithms.
		String[][] legacy = { { "keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40" },
				{ "keystore.pkcs12.keyProtectionAlgorithm", "PBEWithSHA1AndDESede" },
				{ "keystore.pkcs12.macAlgorithm", "HmacPBESHA1" } };
		try {
			for (String[] p : legacy) {
				System.setProperty(p[0], p[1]);
			}
			// The SUN provider is named so the JDK writes the file, not the provider under test.
			KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
			// Loading from null creates an empty store.
			jdk.load(null, null);
			jdk.setKeyEntry("user1", kp.getPrivate(), PASSWORD, new Certificate[] { cert });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			jdk.store(out, PASSWORD);
			return out.toByteArray();
		} finally {
			// Cleared in finally, so later tests in the same JVM get the JDK's default algorithms
			// even if storing fails.
			for (String[] p : legacy) {
				System.clearProperty(p[0]);
			}
		}
	}
}
