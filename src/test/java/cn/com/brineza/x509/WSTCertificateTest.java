/*
 * Builds X.509 certificates with WSTCertificate from device SM2 keys on "hsm0901" and from an RSA
 * pair, then checks them as an outside verifier would. devicePublicKey and sm2Root are
 * package-visible so WSTCertificateUtilTest can reuse the same root.
 */
package cn.com.brineza.x509;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.IHSM;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.ec.CommonConstants;
import cn.com.brineza.ec.ECPrivateKey;
import cn.com.brineza.ec.ECPublicKey;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WSTCertificateTest {

	/**
	 * Every device key here is built with this user ID.
	 */
	static final byte[] USER_ID = CommonConstants.HSM_DIGEST_USERID;

	@BeforeAll
	static void addProvider() {
		// Registered globally because Signature lookups below use the provider's name.
		Security.addProvider(new BrinezaProvider());
	}

	static ECPublicKey devicePublicKey(int index) throws Exception {
		// Exports the signing public key at the given device index and wraps it with that index
		// and the user ID.
		return new ECPublicKey(IHSM.getInstance("hsm0901").SDF_ExportSignPublicKey_ECC(index), index, USER_ID);
	}

	static X509Certificate sm2Root() throws Exception {
		// Self-signed: the public and private halves both belong to device key 1.
		return WSTCertificate.createIssuerCert(devicePublicKey(1), new ECPrivateKey(1, "11111111", USER_ID), "SM3WithSM2");
	}

	/** As TestX509: a root self-signed by device key 1 and a client certificate it signs. */
	@Test
	void sm2CertificatesAreSignedByDeviceKey() throws Exception {
		X509Certificate root = sm2Root();
		// The first element of the generated pair is taken as the client's public key.
		byte[] clientKey = IHSM.getInstance("hsm0901").generateKeyPair_ECC(11, 256)[0];
		X509Certificate client = WSTCertificate.createClientCert(new ECPublicKey(clientKey), devicePublicKey(1),
				new ECPrivateKey(1, "11111111", USER_ID), "SM3WithSM2", new WSTCertificateInfo());

		// The OID of the SM3withSM2 signature.
		assertEquals("1.2.156.10197.1.501", client.getSigAlgOID());
		// The client names the root as its issuer.
		assertEquals(root.getSubjectX500Principal(), client.getIssuerX500Principal());
		// The subject comes from a default WSTCertificateInfo.
		assertTrue(client.getSubjectX500Principal().getName().contains("CN=client"));
		// Verifying against device key 2 throws InvalidKeyException rather than returning.
		assertThrows(InvalidKeyException.class, () -> client.verify(devicePublicKey(2)));

		// a standard SM2 signature with the default user ID, as any verifier sees it
		byte[] pk = devicePublicKey(1).getPk();
		JCESM2PublicKey key = new JCESM2PublicKey(new SM2PublicKeyParameters(256,
				new BigInteger(1, Arrays.copyOfRange(pk, 4, 36)), new BigInteger(1, Arrays.copyOfRange(pk, 36, 68))));
		for (X509Certificate cert : new X509Certificate[] { root, client }) {
			Signature s = Signature.getInstance("SM3WithSM2Encryption", BrinezaProvider.PROVIDER_NAME);
			s.initVerify(key);
			// Checks the signature over the raw TBS bytes, as any standard verifier would.
			s.update(cert.getTBSCertificate());
			assertTrue(s.verify(cert.getSignature()));
		}
	}

	/** Client certificates of one issuer each get a serial number of their own. */
	@Test
	void clientCertificatesHaveTheirOwnSerialNumbers() throws Exception {
		BigInteger[] serials = new BigInteger[2];
		for (int i = 0; i < 2; i++) {
			serials[i] = WSTCertificate.createClientCert(devicePublicKey(2), devicePublicKey(1),
					new ECPrivateKey(1, "11111111", USER_ID), "SM3WithSM2", new WSTCertificateInfo()).getSerialNumber();
		}
		// The same issuer and subject twice must still give different serial numbers.
		assertNotEquals(serials[0], serials[1]);
	}

	/** As WSTCertificate.main: an RSA root whose signature the JDK checks. */
	@Test
	void rsaRootVerifiesWithJdk() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", BrinezaProvider.PROVIDER_NAME);
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509Certificate cert = WSTCertificate.createIssuerCert(kp.getPublic(), kp.getPrivate(), "SHA1WithRSAEncryption");

		// Re-parsed by the JDK's CertificateFactory, so the check below runs JDK code, not
		// provider code.
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		jdk.verify(jdk.getPublicKey());
		// The JDK's own name for the signature algorithm.
		assertEquals("SHA1withRSA", jdk.getSigAlgName());
	}
}
