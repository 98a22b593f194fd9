/*
 * Adapts an RSA signing engine to the JCA SignatureSpi contract. An init method turns a
 * JCERSAPublicKey or JCERSAPrivateKey into CipherParameters through RSAUtil, clears the digest and
 * initialises the RSASignatureEncoding for verifying or signing. Each update call feeds only the
 * digest. engineSign or engineVerify then finishes the digest into a buffer of the digest's size
 * and passes that hash to the encoding. The nested subclasses fix the digest and the digest OID
 * that the encoding is told about.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.Digest;
import cn.com.brineza.bouncycastle.crypto.digests.MD2Digest;
import cn.com.brineza.bouncycastle.crypto.digests.MD4Digest;
import cn.com.brineza.bouncycastle.crypto.digests.MD5Digest;
import cn.com.brineza.bouncycastle.crypto.digests.NullDigest;
import cn.com.brineza.bouncycastle.crypto.digests.RIPEMD128Digest;
import cn.com.brineza.bouncycastle.crypto.digests.RIPEMD160Digest;
import cn.com.brineza.bouncycastle.crypto.digests.RIPEMD256Digest;
import cn.com.brineza.bouncycastle.crypto.digests.SHA1Digest;
import cn.com.brineza.bouncycastle.crypto.digests.SHA224Digest;
import cn.com.brineza.bouncycastle.crypto.digests.SHA256Digest;
import cn.com.brineza.bouncycastle.crypto.digests.SHA384Digest;
import cn.com.brineza.bouncycastle.crypto.digests.SHA512Digest;
import cn.com.brineza.digest.SM3Digest;
import cn.com.brineza.encodeings.RSASignatureEncoding;
import cn.com.brineza.signature.RSASignEngine;
import cn.com.brineza.util.RSAUtil;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers must init before any update, because init resets the digest and discards any bytes fed
 * earlier. One instance holds one digest and one encoding, so it is not meant for concurrent use.
 */
public class JDKRSASignature extends SignatureSpi {

	private static final Logger logger = LoggerFactory
			.getLogger(JDKRSASignature.class);

	private static final byte[] ID = "1234567812345678".getBytes();

	/**
	 * Accumulates all data passed to engineUpdate between init and sign or verify. Its output size
	 * also sets the length of the hash buffer.
	 */
	private Digest digest;
	/**
	 * Initialised once per init call. The digest OID set by the constructor stays in place across
	 * re-inits.
	 */
	private RSASignatureEncoding cipher;
	private boolean isSM3WithKey = false;

	/**
	 * 不需要摘要算法的标识
	 *
	 * @param digest
	 * @param cipher
	 */
	protected JDKRSASignature(Digest digest, RSASignatureEncoding cipher) {
		// Leaves the encoding's digest OID at whatever the RSASignatureEncoding already holds,
		// because setDigestOid is not called here.
		this.digest = digest;
		this.cipher = cipher;
	}

	protected JDKRSASignature(DERObjectIdentifier digestOid, Digest digest,
							  RSASignatureEncoding cipher) {
		this.digest = digest;
		this.cipher = cipher;
		// The OID has to be set before any init or sign call so that the encoding knows which
		// digest produced the hash. The SM3 and raw variants pass null here.
		this.cipher.setDigestOid(digestOid);
	}

	protected JDKRSASignature(DERObjectIdentifier digestOid, Digest digest,
							  RSASignatureEncoding cipher, boolean isSM3WithKey) {
		this.digest = digest;
		this.cipher = cipher;
		this.cipher.setDigestOid(digestOid);
		this.isSM3WithKey = isSM3WithKey;
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		// Rejects every key that is not a JCERSAPublicKey before any state changes. A rejected key
		// leaves the digest and the encoding exactly as they were.
		if (!(publicKey instanceof JCERSAPublicKey)) {
			throw new InvalidKeyException("Supplied key ("
					+ getType(publicKey) + ") is not a ECPublicKey instance");
		}

		CipherParameters param = null;

		// 从外部传入的公钥密钥对参数
		if (publicKey instanceof JCERSAPublicKey) {

			param = RSAUtil
					.generatePublicKeyParameter((JCERSAPublicKey) publicKey);

			// Clears input left from an earlier sign or verify cycle that did not finish. The new
			// verification then covers only the data given after this call.
			digest.reset();
		} else {
			throw new InvalidKeyException("不是合法的RSA公钥");
		}

		BigInteger modulus = null;
		BigInteger publicExponent = null;
		// Get the modulus and public exponent from the public key
		if (publicKey instanceof JCERSAPublicKey) {
			modulus = ((JCERSAPublicKey) publicKey).getModulus();
			publicExponent = ((JCERSAPublicKey) publicKey).getPublicExponent();

		} else {
			throw new InvalidKeyException("不是合法的RSA公钥");
		}

		// Runs after the parameters are built but before the encoding is initialised. A key
		// without modulus or exponent therefore leaves the encoding in its previous mode.
		if (modulus == null || publicExponent == null) {
			throw new InvalidKeyException("没有包含公钥数据(modulus,publicExponent)");
		}

		// false selects verify mode, so a later engineSign call runs with verify parameters unless
		// engineInitSign is called first.
		cipher.init(false, param);
	}

	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		CipherParameters param = null;

		// Only JCERSAPrivateKey instances get past this point. The digest reset that follows
		// happens only for accepted keys.
		if (!(privateKey instanceof JCERSAPrivateKey)) {
			throw new InvalidKeyException("Supplied key ("
					+ getType(privateKey) + ") is not a ECPrivateKey instance");
		}

		digest.reset();
		BigInteger modulus = null;
		BigInteger privateExponent = null;
		// 从外部传入的私钥参数
		if (privateKey instanceof JCERSAPrivateKey) {
			param = RSAUtil
					.generatePrivateKeyParameter((JCERSAPrivateKey) privateKey);
			// Get the modulus and private exponent from the private key
			modulus = ((JCERSAPrivateKey) privateKey).getModulus();
			privateExponent = ((JCERSAPrivateKey) privateKey)
					.getPrivateExponent();
		} else if (privateKey instanceof ECPrivateKey) {
			/**
			 * 把私钥的PKCS#8编码转换为JCERSAPrivateKey
			 */
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA",
						BrinezaProvider.PROVIDER_NAME);
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
						privateKey.getEncoded());
				JCERSAPrivateKey rsaPrivateKey = (JCERSAPrivateKey) kf
						.generatePrivate(keySpec);
				privateKey = rsaPrivateKey;

				param = RSAUtil
						.generatePrivateKeyParameter((JCERSAPrivateKey) privateKey);
				// Get the modulus and private exponent from the private key
				modulus = ((JCERSAPrivateKey) privateKey).getModulus();
				privateExponent = ((JCERSAPrivateKey) privateKey)
						.getPrivateExponent();
			} catch (Exception e) {
				throw new InvalidKeyException("密钥转换错误：" + e.getMessage());
			}
		} else {
			throw new InvalidKeyException("不是合法的RSA私钥");
		}

		// Both values must be present. A key with a null modulus or a null private exponent fails
		// here, and the encoding is not initialised.
		if (modulus == null || privateExponent == null) {
			throw new InvalidKeyException("没有包含公钥数据");
		}

		// true selects sign mode with the private parameters built above.
		cipher.init(true, param);
	}

	/**
	 * Used only to build error messages. It returns null for a null key, so the message then
	 * contains the text "null" and no NPE is thrown.
	 */
	private String getType(Object o) {
		if (o == null) {
			return null;
		}

		return o.getClass().getName();
	}

	protected void engineUpdate(byte b) throws SignatureException {
		digest.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		digest.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		// The buffer length comes from the digest. For example, SHA256Digest gives 32 bytes.
		// NullDigest gives the number of bytes buffered so far, so the raw variant signs the input
		// exactly as it was given.
		byte[] hash = new byte[digest.getDigestSize()];

		try {
			// doFinal writes the hash and resets the digest, so the same instance can sign again
			// right away without re-init.
			digest.doFinal(hash, 0);
			return cipher.sign(hash, 0, hash.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			// The encoding can index past its block when the padded hash does not fit the modulus.
			// That case is reported as a key-size problem instead of a raw index error.
			throw new SignatureException("key too small for signature type");
		} catch (Exception e) {
			throw new SignatureException(e.toString());
		}

	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		// The hash is computed even if the signature turns out malformed. Either way the digest is
		// reset for the next use.
		byte[] hash = new byte[digest.getDigestSize()];

		try {
			digest.doFinal(hash, 0);
		} catch (Exception ex) {
			// Verification never throws for a bad digest state. It logs the error and reports the
			// signature as invalid.
			logger.error(ex.getMessage(), ex);
			return false;
		}
		try {
			// sigBytes.length is read inside the try, so a null signature array ends in the catch
			// below and returns false instead of throwing.
			return cipher.verify(sigBytes, 0, sigBytes.length, hash, 0,
					hash.length);
		} catch (Exception ex) {
			// Malformed, wrong-length or otherwise failing signatures are all logged and mapped to
			// false. The caller cannot tell these cases apart from a plain mismatch.
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}

	protected void engineSetParameter(String param, Object value) {
		// currently ignored
	}

	protected void engineSetParameter(AlgorithmParameterSpec params) {
		// Any attempt to pass a parameter spec fails, so each variant works only with the fixed
		// digest and encoding set in its constructor.
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	/**
	 * engineGetParameter is deprecated
	 */
	protected Object engineGetParameter(String param) {
		// Always returns null, whatever parameter name is asked for.
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		// No AlgorithmParameters are produced, because none of the variants take configurable
		// parameters.
		return null;
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class MD2WithRSAEncryption extends JDKRSASignature {
		public MD2WithRSAEncryption() {
			// Each hash variant follows the same pattern: a fresh digest, paired with its matching
			// OID, and a new encoding around a new RSASignEngine. No state is shared between
			// instances.
			super(PKCSObjectIdentifiers.md2, new MD2Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class MD4WithRSAEncryption extends JDKRSASignature {
		public MD4WithRSAEncryption() {
			super(PKCSObjectIdentifiers.md4, new MD4Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class MD5WithRSAEncryption extends JDKRSASignature {
		public MD5WithRSAEncryption() {
			super(PKCSObjectIdentifiers.md5, new MD5Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class RIPEMD128WithRSAEncryption extends JDKRSASignature {
		public RIPEMD128WithRSAEncryption() {
			super(TeleTrusTObjectIdentifiers.ripemd128,
					new RIPEMD128Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class RIPEMD160WithRSAEncryption extends JDKRSASignature {
		public RIPEMD160WithRSAEncryption() {
			super(TeleTrusTObjectIdentifiers.ripemd160,
					new RIPEMD160Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class RIPEMD256WithRSAEncryption extends JDKRSASignature {
		public RIPEMD256WithRSAEncryption() {
			super(TeleTrusTObjectIdentifiers.ripemd256,
					new RIPEMD256Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SHA1WithRSAEncryption extends JDKRSASignature {
		public SHA1WithRSAEncryption() {
			super(X509ObjectIdentifiers.id_SHA1, new SHA1Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SHA224WithRSAEncryption extends JDKRSASignature {
		public SHA224WithRSAEncryption() {
			super(NISTObjectIdentifiers.id_sha224, new SHA224Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SHA256WithRSAEncryption extends JDKRSASignature {
		public SHA256WithRSAEncryption() {
			super(NISTObjectIdentifiers.id_sha256, new SHA256Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SHA384WithRSAEncryption extends JDKRSASignature {
		public SHA384WithRSAEncryption() {
			super(NISTObjectIdentifiers.id_sha384, new SHA384Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * RSA Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SHA512WithRSAEncryption extends JDKRSASignature {
		public SHA512WithRSAEncryption() {
			super(NISTObjectIdentifiers.id_sha512, new SHA512Digest(),
					new RSASignatureEncoding(new RSASignEngine()));
		}
	}

	/*
	 * SM3 Signature Encoding class
	 * @see RSASignatureEncoding
	 */
	public static class SM3WithRSAEncryption extends JDKRSASignature {
		public SM3WithRSAEncryption() {
			// Passes a null OID and sets isSM3WithKey to true. This is the only variant that sets
			// the flag.
			super(null, new SM3Digest(), new RSASignatureEncoding(
					new RSASignEngine()), true);
		}
	}

	/**
	 * 不需要摘要算法的标识
	 */
	public static class SM3WithoutKeyWithRSAEncryption extends JDKRSASignature {
		public SM3WithoutKeyWithRSAEncryption() {
			// Same SM3 digest and null OID as above, but with isSM3WithKey set to false.
			super(null, new SM3Digest(), new RSASignatureEncoding(
					new RSASignEngine()), false);
		}
	}

	/*
	 * Raw RSA signature over the data as given (no digest)
	 */
	public static class RSAEncryption extends JDKRSASignature {
		public RSAEncryption() {
			// NullDigest hands the buffered input straight through to the encoding, so the caller
			// supplies the bytes to be signed, for example an already-computed hash.
			super(null, new NullDigest(), new RSASignatureEncoding(
					new RSASignEngine()), false);
		}
	}
}
