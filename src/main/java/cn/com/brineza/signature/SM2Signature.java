/*
 * Adapts SM2 signing to the JCA SignatureSpi contract: data is hashed in software, and only the
 * final hash goes to an SM2SignatureEncoding built around an SM2SignEngine. Each init turns the
 * JCA key into CipherParameters through SM2Util and resets the digest. In the key-bound variant
 * with an SM3Digest, init also hands the digest the public point and a fixed ID before any data
 * arrives. Calls must follow init, then update, then sign or verify, and updates made before an
 * init are lost. The two nested classes fix the digest and whether the key-bound step runs.
 */
package cn.com.brineza.signature;

import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.Digest;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.digest.SM3Digest;
import cn.com.brineza.encodeings.SM2SignatureEncoding;
import cn.com.brineza.util.SM2Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SM2数字签名实现
 */
public class SM2Signature extends SignatureSpi {
    private static final Logger logger = LoggerFactory.getLogger(SM2Signature.class);

	/**
	 * Fixed 16-byte user ID passed with the public point to the SM3 digest in the key-bound
	 * variant; signer and verifier must use the same value.
	 */
	private static final byte[] ID = "1234567812345678".getBytes();
	
	/**
	 * Shared between init and the update calls: it accumulates the data and any key parameters
	 * added at init.
	 */
	private Digest digest;
	private SM2SignatureEncoding cipher;
	/**
	 * When true and the digest is an SM3Digest, init binds the public point and ID into the
	 * digest; otherwise the hash covers only the data.
	 */
	private boolean isSM3WithKey = false;
	
	/**
	 * Leaves isSM3WithKey false, so init never adds key parameters to the digest.
	 */
	protected SM2Signature(Digest digest, SM2SignatureEncoding cipher) {
		this.digest = digest;
		this.cipher = cipher;
	}
	
	protected SM2Signature(DERObjectIdentifier objId, Digest digest, SM2SignatureEncoding cipher) {
		this.digest = digest;
		this.cipher = cipher;
	}
	
	/**
	 * Only this constructor can turn on the key-bound digest.
	 */
	protected SM2Signature(DERObjectIdentifier objId, Digest digest, SM2SignatureEncoding cipher, boolean isSM3WithKey) {
		this.digest = digest;
		this.cipher = cipher;
		this.isSM3WithKey = isSM3WithKey;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		// Any ECPublicKey passes. A JCESM2PublicKey is converted with its own helper, and every
		// other EC key with the generic one.
		if (!(publicKey instanceof ECPublicKey)) {
			throw new InvalidKeyException("Supplied key ("
					+ getType(publicKey) + ") is not a ECPublicKey instance");
		}
		CipherParameters param = null;
		if (publicKey instanceof JCESM2PublicKey) {
			param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) publicKey);
		}else if(publicKey instanceof ECPublicKey){
			param = SM2Util.generateECPublicKeyParameter((ECPublicKey)publicKey);
		}else{
			throw new InvalidKeyException("不是合法的SM2公钥");
		}
		// The reset comes first, so data from an earlier sign or verify is dropped, and the key
		// parameters are added after it.
		digest.reset();
		if (digest instanceof SM3Digest && isSM3WithKey) {
			BigInteger x = null;
			BigInteger y = null;
			if (publicKey instanceof JCESM2PublicKey) {
				x = ((JCESM2PublicKey)publicKey).getW().getAffineX();
				y = ((JCESM2PublicKey)publicKey).getW().getAffineY();
			}else if(publicKey instanceof ECPublicKey){
				x = ((ECPublicKey)publicKey).getW().getAffineX();
				y = ((ECPublicKey)publicKey).getW().getAffineY();
			}else{
				throw new InvalidKeyException("不是合法的SM2公钥");
			}
			// A point without coordinates is refused rather than hashed with missing values.
			if (x == null || y == null) {
				throw new InvalidKeyException("没有包含公钥数据(x,y)");
			}
			((SM3Digest)digest).addDigestParameter(x, y, ID);
		}
		cipher.init(false, param);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		if (!(privateKey instanceof ECPrivateKey)) {
			throw new InvalidKeyException("Supplied key ("
					+ getType(privateKey) + ") is not a ECPrivateKey instance");
		}
		CipherParameters param = null;
		if (privateKey instanceof JCESM2PrivateKey) {
			param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
		}else if(privateKey instanceof ECPrivateKey){
			param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey)privateKey);
		}else{
			throw new InvalidKeyException("不是合法的SM2私钥");
		}
		digest.reset();
		if (digest instanceof SM3Digest && isSM3WithKey) {
			BigInteger x = null;
			BigInteger y = null;
			if (privateKey instanceof JCESM2PrivateKey) {
				param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
				// A JCESM2PrivateKey carries its public point, so x and y are read straight from
				// it.
				x = ((JCESM2PrivateKey)privateKey).getX();
				y = ((JCESM2PrivateKey)privateKey).getY();
			}else if(privateKey instanceof ECPrivateKey){
				// ECPrivateKey exposes no public point. The key is therefore re-read from its
				// PKCS#8 encoding through the SM2 KeyFactory of BrinezaProvider.PROVIDER_NAME to
				// get x and y. If that provider is not registered, or the conversion fails, this
				// throws InvalidKeyException.
				try {
					KeyFactory keyFactory = KeyFactory.getInstance("SM2",BrinezaProvider.PROVIDER_NAME);
					JCESM2PrivateKey sm2PrivateKey =(JCESM2PrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
					param =SM2Util.generatePrivateKeyParameter(sm2PrivateKey);
				x = sm2PrivateKey.getX();
				y = sm2PrivateKey.getY();
			} catch (Exception e) {
				throw new InvalidKeyException("密钥转换错误："+e.getMessage());
			}
			}else{
				throw new InvalidKeyException("不是合法的SM2私钥");
			}
			// Without the public point the key-bound hash cannot be formed, so signing is refused.
			if (x == null || y == null) {
				throw new InvalidKeyException("没有包含公钥数据");
			}
			((SM3Digest)digest).addDigestParameter(x, y, ID);
		}
		cipher.init(true, param);
	}
	
	/**
	 * Gives the class name for error messages, or null for a null key.
	 */
	private String getType(Object o) {
		if (o == null) {
			return null;
		}
		return o.getClass().getName();
	}
	
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		digest.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		// The buffer is sized from the digest, e.g. 32 bytes for SM3, and filled by doFinal; the
		// engine signs exactly these bytes.
		byte[] hash = new byte[digest.getDigestSize()];
		try{
			digest.doFinal(hash, 0);
			return cipher.sign(hash, 0, hash.length);
		}catch(ArrayIndexOutOfBoundsException e){
			throw new SignatureException("key too small for signature type");
		}catch(Exception e){
			throw new SignatureException(e.toString());
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] hash = new byte[digest.getDigestSize()];
		boolean flag;
		try {
			digest.doFinal(hash, 0);
			// Any exception from finishing the digest or from cipher.verify is logged and reported
			// as false, so a malformed signature looks the same to the caller as a failed check.
			flag = cipher.verify(sigBytes,0,sigBytes.length,hash,0,hash.length);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			flag = false;
		}
		return flag;
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) {
		// Parameter specs are refused, so the ID and the digest cannot be changed through this
		// API.
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}
	
	/**
	 * String-keyed parameters are accepted and ignored, and reads of them return null.
	 */
	@Override
	protected void engineSetParameter(String param, Object value) {
	}
	
	@Override
	protected Object engineGetParameter(String param) {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}
	
	/**
	 * sm3 摘要不附加公钥参数的数字签名算法
	 *
	 */
	public static class SM3WithoutKeyWithSM2Encryption extends SM2Signature{
		
		/**
		 * No key-bound step: the SM3 hash covers only the data passed to update, and each instance
		 * gets its own engine.
		 */
		public SM3WithoutKeyWithSM2Encryption() {
			super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
		}		
	} 

	/**
	 * 遵循国密标准的数字签名定义
	 *
	 */
	public static class  SM3WithSM2Encryption extends SM2Signature{
		
		/**
		 * 使用带认证的sm3，进行数字签名.
		 */
		public SM3WithSM2Encryption() {
			// Passes true for isSM3WithKey, so init feeds the public point and ID into SM3 before
			// any data.
			super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()), true);
		}		
	}
}
