/*
 * Registers the provider's services with the JCA by mapping type.algorithm keys to implementation
 * class names in the constructor. The JCA loads these classes by name, so each string must name an
 * existing class, with nested classes written after a dollar sign. Digest-with-SM2 and
 * digest-with-RSA signature names are generated from the digest lists. Alias entries redirect
 * alternate names to the canonical one.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import java.security.Provider;

/**
 * The wstJCE provider: SM1, SM2, SM3, SM4, ZUC, AES and RSA services whose work is done by the
 * hardware security module.
 */
public final class BrinezaProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/**
	 * The name callers pass to getInstance to select this provider.
	 */
	public static final String PROVIDER_NAME = "wstJCE";

	private static final String INFO = "Brineza Security Provider (SM1/SM2/SM3/SM4/ZUC/AES/RSA on HSM)";

	private static final String PROVIDER_PACKAGE = "cn.com.brineza.bouncycastle.jce.provider.";

	/**
	 * Each entry yields a DigestWithSM2 signature mapped to the JDKSM2Signature nested class of
	 * matching name.
	 */
	private static final String[] DIGESTS = { "MD2", "MD4", "MD5", "RIPEMD128", "RIPEMD160",
			"RIPEMD256", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

	/**
	 * Same list plus the two SM3 entries, used only to generate the RSA signature names.
	 */
	private static final String[] RSA_DIGESTS = { "MD2", "MD4", "MD5", "RIPEMD128", "RIPEMD160",
			"RIPEMD256", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SM3", "SM3WithoutKey" };

	public BrinezaProvider() {
		super(PROVIDER_NAME, 1.0, INFO);

		put("KeyPairGenerator.SM2", "cn.com.brineza.asymmetric.JDKSM2KeyPairGenerator");
		put("KeyPairGenerator.RSA", "cn.com.brineza.asymmetric.JDKRSAKeyPairGenerator");
		put("KeyFactory.SM2", "cn.com.brineza.asymmetric.JDKSM2KeyFactory");
		put("KeyFactory.RSA", "cn.com.brineza.asymmetric.JDKRSAKeyFactory");

		put("Cipher.SM2", "cn.com.brineza.asymmetric.JDKSM2Cipher");
		put("Cipher.SM4", PROVIDER_PACKAGE + "WSTJCEBlockCipher$SM4");
		put("Cipher.ZUC", PROVIDER_PACKAGE + "WSTJCEBlockCipher$ZUC");
		put("Cipher.HSMAES", PROVIDER_PACKAGE + "WSTJCEBlockCipher$HSMAES");
		put("Cipher.SM1", PROVIDER_PACKAGE + "JCEBlockCipher$SM1");
		put("Cipher.AESTRANS", PROVIDER_PACKAGE + "WSTJCEHSMKeyHandleCipher$AESTRANS");
		put("Cipher.SM4TRANS", PROVIDER_PACKAGE + "WSTJCEHSMKeyHandleCipher$SM4TRANS");
		put("Cipher.AESDEC", PROVIDER_PACKAGE + "WSTJCEHSMKeyHandleCipher$AESDEC");
		put("Cipher.SM4DEC", PROVIDER_PACKAGE + "WSTJCEHSMKeyHandleCipher$SM4DEC");

		put("KeyGenerator.SM4", PROVIDER_PACKAGE + "JCEKeyGenerator$SM4");
		put("KeyGenerator.SM1", PROVIDER_PACKAGE + "JCEKeyGenerator$SM1");
		put("KeyGenerator.AES", PROVIDER_PACKAGE + "JCEKeyGenerator$AES");
		put("KeyGenerator.KEYGEN", PROVIDER_PACKAGE + "HSMKeyHandleGenerator$KeyGen");
		put("KeyGenerator.KEYSEARCH", PROVIDER_PACKAGE + "HSMKeyHandleGenerator$KeySearch");
		put("KeyGenerator.KEYDEL", PROVIDER_PACKAGE + "HSMKeyHandleGenerator$KeyDel");

		put("Signature.SM3WithSM2", "cn.com.brineza.x509.WSTSM3Digest");
		// These aliases let the dotted OID string, bare or with an OID. prefix, resolve to
		// SM3WithSM2.
		put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WithSM2");
		put("Alg.Alias.Signature.OID.1.2.156.10197.1.501", "SM3WithSM2");
		put("Signature.SM3WithSM2Encryption", PROVIDER_PACKAGE + "JDKSM2Signature$SM3WithSM2Encryption");
		put("Signature.SM3WithoutKeyWithSM2", PROVIDER_PACKAGE + "JDKSM2Signature$SM3WithoutKeyWithSM2Encryption");
		put("Signature.SM2", PROVIDER_PACKAGE + "JDKSM2Signature$SM2Encryption");
		put("Signature.RSA", PROVIDER_PACKAGE + "JDKRSASignature$RSAEncryption");
		for (String digest : DIGESTS) {
			// E.g. SHA256 registers Signature.SHA256WithSM2 to
			// JDKSM2Signature$SHA256WithSM2Encryption.
			put("Signature." + digest + "WithSM2", PROVIDER_PACKAGE + "JDKSM2Signature$" + digest + "WithSM2Encryption");
		}
		for (String digest : RSA_DIGESTS) {
			// E.g. SM3 registers Signature.SM3WithRSA to JDKRSASignature$SM3WithRSAEncryption.
			put("Signature." + digest + "WithRSA", PROVIDER_PACKAGE + "JDKRSASignature$" + digest + "WithRSAEncryption");
			// Also maps the longer WithRSAEncryption spelling, e.g. SHA256WithRSAEncryption, onto
			// SHA256WithRSA.
			put("Alg.Alias.Signature." + digest + "WithRSAEncryption", digest + "WithRSA");
		}

		put("KeyStore.BrinezaSig", PROVIDER_PACKAGE + "JDKKeyStore1$BrinezaStoreSig");
		put("KeyStore.BrinezaEnc", PROVIDER_PACKAGE + "JDKKeyStore1$BrinezaStoreEnc");
		put("KeyStore.WestonePKCS12", PROVIDER_PACKAGE + "JDKPKCS12KeyStore$BCPKCS12KeyStore");

		put("SecureRandom.WSTRandom", PROVIDER_PACKAGE + "WSTRandom");
	}
}
