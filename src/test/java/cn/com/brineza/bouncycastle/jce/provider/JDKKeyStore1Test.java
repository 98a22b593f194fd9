/*
 * Tests the provider's signing and encryption KeyStore types. They list device keys as aliases
 * made of an algorithm prefix and an index: 64 SM2, 20 RSA and 1024 SM4. Stores load with no
 * stream or password. SM2 entries come back as public keys whose certificates embed and are signed
 * by that same device key, and SM4 entries come back as JCESM4Key. setKeyEntry imports only SM4
 * keys, plain or wrapped, and the alias suffix chooses between a fixed index and a new alias. Each
 * store type must keep its own key usage bits.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.x509.X509CertificateStructure;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM4Parameters;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JDKKeyStore1Test {

	/**
	 * The fixed 16-byte SM4 key that every import case must reproduce.
	 */
	private static final byte[] SM4_KEY = new byte[] { 0x3C, 0x7c, 0x53, 0x4a, 0x0B, 0x71, 0x75, (byte) 0xe4,
			(byte) 0xf0, (byte) 0xbc, (byte) 0xad, (byte) 0xc4, 0x54, 0x20, 0x3B, 0x18 };
	private static final byte[] BLOCK = "0123456789abcdef".getBytes();
	/**
	 * Key usage flags in X509Certificate.getKeyUsage order; signing certificates set only
	 * digitalSignature and nonRepudiation.
	 */
	private static final boolean[] SIGNING = { true, true, false, false, false, false, false, false, false };
	/**
	 * Encryption certificates set keyEncipherment, dataEncipherment, keyAgreement and
	 * encipherOnly.
	 */
	private static final boolean[] ENCIPHERMENT = { false, false, true, true, true, false, false, true, false };

	/**
	 * Registered globally because the helpers look services up by provider name.
	 */
	@BeforeAll
	static void addProvider() {
		Security.addProvider(new BrinezaProvider());
	}

	static KeyStore load(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type, BrinezaProvider.PROVIDER_NAME);
		// A null stream and password still give the full set of device aliases, as
		// loadListsDeviceAliases shows.
		ks.load(null, null);
		return ks;
	}

	/**
	 * ECB without padding, so the data must be whole 16-byte blocks. BLOCK and SM4_KEY both are.
	 */
	static byte[] sm4(int mode, Key key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("SM4/ECB/NoPadding", BrinezaProvider.PROVIDER_NAME);
		c.init(mode, key);
		return c.doFinal(data);
	}

	/**
	 * Builds an SM2 public key from only a device index and the 256-bit size.
	 */
	static JCESM2PublicKey deviceKey(int index) {
		return new JCESM2PublicKey(new SM2PublicKeyParameters(index, 256));
	}

	@Test
	void loadListsDeviceAliases() throws Exception {
		KeyStore ks = load("BrinezaSig");
		// 64 SM2 + 20 RSA + 1024 SM4 = 1108 aliases.
		assertEquals(64 + 20 + 1024, ks.size());
		assertTrue(Collections.list(ks.aliases()).containsAll(Arrays.asList("SM20", "SM263", "RSA19", "SM41023")));
		// SM2 indexes stop at 63, so SM264 is not listed.
		assertFalse(ks.containsAlias("SM264"));
	}

	@Test
	void getKeyGivesSm2PublicKeysAndSm4Keys() throws Exception {
		KeyStore ks = load("BrinezaEnc");
		Key sm2 = ks.getKey("SM25", null);
		assertArrayEquals(deviceKey(5).getEncoded(), sm2.getEncoded());
		assertTrue(ks.getKey("SM47", null) instanceof JCESM4Key);
		// A non-numeric suffix, or an alias shorter than any prefix, gives null rather than an
		// exception.
		assertNull(ks.getKey("SM2x", null));
		assertNull(ks.getKey("S", null));
	}

	/** Plain, KEK-wrapped and SM2-wrapped SM4 keys import, each then encrypting as the plain key. */
	@Test
	void importsPlainKekAndSm2WrappedKeys() throws Exception {
		KeyStore ks = load("BrinezaEnc");
		// The reference ciphertext of BLOCK under the plain key; every imported key must give
		// exactly these bytes.
		byte[] expected = sm4(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters(SM4_KEY)), BLOCK);

		// SM4_KEY is encrypted under the key built from SM4Parameters(1), and the KEK-wrapped
		// import below passes 1 again.
		byte[] kekWrapped = sm4(Cipher.ENCRYPT_MODE, new JCESM4Key(new SM4Parameters(1)), SM4_KEY);
		Cipher sm2 = Cipher.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);
		// The SM2 wrapping uses device key 1, matching the 1 given to the SM2-wrapped import
		// below.
		sm2.init(Cipher.ENCRYPT_MODE, deviceKey(1));
		byte[] eccWrapped;
		do { // the store takes 122..124-byte SM2 ciphertexts (shorter x or y encodings are refused)
			eccWrapped = sm2.doFinal(SM4_KEY);
		} while (eccWrapped.length < 122);

		// The first argument, 0, 1 or 2, goes with the plain, KEK-wrapped and SM2-wrapped bytes in
		// that order.
		Key[] keys = { new JCESM4Key(new SM4Parameters(0, SM4_KEY)),
				new JCESM4Key(new SM4Parameters(1, 1, kekWrapped)),
				new JCESM4Key(new SM4Parameters(2, 1, eccWrapped)) };
		for (int i = 0; i < keys.length; i++) {
			// Each key is imported twice: first under an alias with a non-numeric suffix, then at
			// a fixed index 100..102. Both entries must encrypt exactly like the plain key.
			ks.setKeyEntry("SM4tmp" + i, keys[i], null, null);
			assertArrayEquals(expected, sm4(Cipher.ENCRYPT_MODE, ks.getKey("SM4tmp" + i, null), BLOCK));
			ks.setKeyEntry("SM4" + (100 + i), keys[i], null, null);
			assertArrayEquals(expected, sm4(Cipher.ENCRYPT_MODE, ks.getKey("SM4" + (100 + i), null), BLOCK));
		}
	}

	/** An alias suffix 0..1023 stores at that index; any other suffix imports under the alias. */
	@Test
	void aliasSuffixChoosesIndexOrTemporaryImport() throws Exception {
		KeyStore ks = load("BrinezaSig");
		int size = ks.size();
		Key key = new JCESM4Key(new SM4Parameters(SM4_KEY));
		ks.setKeyEntry("SM4200", key, null, null);
		// A suffix in 0..1023 overwrites an existing device slot, so the alias count does not
		// change.
		assertEquals(size, ks.size());
		ks.setKeyEntry("SM41024", key, null, null);
		ks.setKeyEntry("SM4-1", key, null, null);
		// 1024 and -1 fall outside the index range, so each adds a new alias and the count grows
		// by two.
		assertEquals(size + 2, ks.size());
		assertTrue(ks.containsAlias("SM41024") && ks.containsAlias("SM4-1"));
	}

	@Test
	void onlySm4KeysImportAndNothingIsDeleted() throws Exception {
		KeyStore ks = load("BrinezaSig");
		// An AES SecretKeySpec is refused even though its bytes are SM4-sized, and deleteEntry is
		// refused outright.
		assertThrows(KeyStoreException.class, () -> ks.setKeyEntry("SM41", new SecretKeySpec(SM4_KEY, "AES"), null, null));
		assertThrows(KeyStoreException.class, () -> ks.deleteEntry("SM41"));
	}

	@Test
	void sigStoreCertificateIsForSigning() throws Exception {
		X509Certificate cert = (X509Certificate) load("BrinezaSig").getCertificate("SM27");
		checkSignedByDeviceKey(cert, 7);
		// The whole array is compared, so no flag may be set beyond the signing ones.
		assertArrayEquals(SIGNING, cert.getKeyUsage());
	}

	@Test
	void encStoreCertificateIsForEncipherment() throws Exception {
		X509Certificate cert = (X509Certificate) load("BrinezaEnc").getCertificate("SM29");
		checkSignedByDeviceKey(cert, 9);
		assertArrayEquals(ENCIPHERMENT, cert.getKeyUsage());
	}

	/** Each store keeps its own key usage, whichever type was made last. */
	@Test
	void sigAndEncStoresMadeTogetherKeepTheirKeyUsage() throws Exception {
		// Loading a store of the other type in between must not change the key usage of
		// certificates from stores loaded before or after it.
		KeyStore sigBefore = load("BrinezaSig");
		KeyStore enc = load("BrinezaEnc");
		KeyStore sigAfter = load("BrinezaSig");
		assertArrayEquals(SIGNING, ((X509Certificate) sigBefore.getCertificate("SM23")).getKeyUsage());
		assertArrayEquals(ENCIPHERMENT, ((X509Certificate) enc.getCertificate("SM23")).getKeyUsage());
		assertArrayEquals(SIGNING, ((X509Certificate) sigAfter.getCertificate("SM23")).getKeyUsage());
	}

	/** A store certificate read by a provider that knows SM2 leads back to its alias. */
	@Test
	void certificateFindsItsAlias() throws Exception {
		KeyStore ks = load("BrinezaSig");
		// Bouncy Castle reparses the certificate, so getCertificateAlias has to match it by
		// content and not by object identity.
		Certificate read = CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
				.generateCertificate(new ByteArrayInputStream(ks.getCertificate("SM26").getEncoded()));
		assertEquals("SM26", ks.getCertificateAlias(read));
	}

	/**
	 * The certificate must carry the OID shown, embed the device public key at index as its
	 * subject key, verify under that key, and fail under the key at index + 1.
	 */
	private static void checkSignedByDeviceKey(X509Certificate cert, int index) throws Exception {
		PublicKey key = deviceKey(index);
		assertEquals("1.2.156.10197.1.501", cert.getSigAlgOID());
		// Comparing the SubjectPublicKeyInfo DER with the device key's encoding shows the
		// certificate holds exactly that key.
		assertArrayEquals(key.getEncoded(), X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded()))
				.getSubjectPublicKeyInfo().getDEREncoded());
		assertTrue(verify(key, cert));
		// Failure under the neighbouring key shows the result depends on which key is used.
		assertFalse(verify(deviceKey(index + 1), cert));
	}

	/**
	 * Verifies the TBS bytes as signed, using the provider's signature service that takes
	 * index-only SM2 keys.
	 */
	private static boolean verify(PublicKey key, X509Certificate cert) throws Exception {
		Signature s = Signature.getInstance("SM3WithoutKeyWithSM2", BrinezaProvider.PROVIDER_NAME);
		s.initVerify(key);
		s.update(cert.getTBSCertificate());
		return s.verify(cert.getSignature());
	}
}
