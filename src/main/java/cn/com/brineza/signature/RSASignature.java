/*
 * Provides a JCA Signature engine for SM2 signatures over an SM3 digest, despite the class name.
 * Init converts the JCA key through SM2Util, resets the digest and initialises the
 * SM2SignatureEncoding for signing or verifying. When isSM3WithKey is set and the digest is an
 * SM3Digest, the public point and a fixed ID are added to the digest first. Update calls feed the
 * digest, and sign or verify finalises it and passes the hash to the encoding. The two nested
 * classes choose between the key-bound and the plain digest.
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

public class RSASignature
	extends SignatureSpi {

    private static final Logger logger = LoggerFactory.getLogger(RSASignature.class);

	/**
	 * Fixed identifier mixed into the key-bound digest. getBytes() uses the platform default
	 * charset, so signer and verifier must share it.
	 */
	private static final byte[] ID = "1234567812345678".getBytes();

	/**
	 * Accumulates the message between init and sign/verify; both init methods reset it.
	 */
	private Digest							digest;
	private SM2SignatureEncoding			cipher;
	private boolean							isSM3WithKey = false;

	protected RSASignature(
			Digest digest, SM2SignatureEncoding cipher) {
		this.digest = digest;
		this.cipher = cipher;
	}

	protected RSASignature(
			DERObjectIdentifier objId,
			Digest digest, SM2SignatureEncoding cipher) {
		this.digest = digest;
		this.cipher = cipher;
	}

	/**
	 * The only constructor that can turn on key-bound preprocessing; the other two leave it false.
	 */
	protected RSASignature(
			DERObjectIdentifier objId,
			Digest digest, SM2SignatureEncoding cipher,
			boolean isSM3WithKey) {
		this.digest = digest;
		this.cipher = cipher;
		this.isSM3WithKey = isSM3WithKey;
	}

	protected void engineInitVerify(
	    PublicKey  publicKey)
		throws InvalidKeyException
    {
        // JCESM2PublicKey is tested before the generic ECPublicKey branch, so SM2 keys get their
        // own parameter conversion.
        if (!(publicKey instanceof ECPublicKey))
        {
            throw new InvalidKeyException("Supplied key (" + this.getType(publicKey) + ") is not a ECPublicKey instance");
        }
        CipherParameters param = null;
        if (publicKey instanceof JCESM2PublicKey) {
			param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey)publicKey);
		} else if ((publicKey instanceof ECPublicKey)) {
			param = SM2Util.generateECPublicKeyParameter((ECPublicKey)publicKey);
		} else {
			throw new InvalidKeyException("不是合法的SM2公钥");
		}
		// Reset discards data from any earlier use, so update calls made before init are lost.
		digest.reset();
		// The flag has no effect unless the digest is an SM3Digest; then x, y and ID are added
		// after the reset.
		if (digest instanceof SM3Digest && isSM3WithKey) {
			BigInteger x = null;
			BigInteger y = null;
			if (publicKey instanceof JCESM2PublicKey) {
				x = ((JCESM2PublicKey)publicKey).getW().getAffineX();
				y = ((JCESM2PublicKey)publicKey).getW().getAffineY();
			} else if ((publicKey instanceof ECPublicKey)) {
				x = ((ECPublicKey)publicKey).getW().getAffineX();
				y = ((ECPublicKey)publicKey).getW().getAffineY();
			} else {
				throw new InvalidKeyException("不是合法的SM2公钥");
			}
			if (x == null || y == null) {
				throw new InvalidKeyException("没有包含公钥数据(x,y)");
			}
			((SM3Digest)digest).addDigestParameter(x, y, ID);
		}
		// false selects verification mode.
		cipher.init(false, param);
    }

	/**
	 * Same flow as engineInitVerify, except that the public point must be recovered from the
	 * private key.
	 */
	protected void engineInitSign(
        PrivateKey            privateKey)
		throws InvalidKeyException
    {
        if (!(privateKey instanceof ECPrivateKey))
        {
        	throw new InvalidKeyException("Supplied key (" + this.getType(privateKey) + ") is not a ECPrivateKey instance");
        }
        CipherParameters param = null;
        if (privateKey instanceof JCESM2PrivateKey) {
			param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
		} else if ((privateKey instanceof ECPrivateKey)) {
			param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey)privateKey);
		} else {
			throw new InvalidKeyException("不是合法的SM2私钥");
		}
		digest.reset();
		if (digest instanceof SM3Digest && isSM3WithKey) {
			BigInteger x = null;
			BigInteger y = null;
			if (privateKey instanceof JCESM2PrivateKey) {
				param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey)privateKey);
				x = ((JCESM2PrivateKey)privateKey).getX();
				y = ((JCESM2PrivateKey)privateKey).getY();
			} else if ((privateKey instanceof ECPrivateKey)) {
				try {
					KeyFactory keyFactory = KeyFactory.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);
					// A generic EC private key has no public point, so it is re-read as an SM2 key
					// through the Brineza provider to obtain x and y. The provider must be
					// registered under PROVIDER_NAME.
					JCESM2PrivateKey sm2PrivateKey = (JCESM2PrivateKey)keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
					param = SM2Util.generatePrivateKeyParameter(sm2PrivateKey);
					x = sm2PrivateKey.getX();
					y = sm2PrivateKey.getY();
				} catch (Exception e) {
					throw new InvalidKeyException("密钥转换错误：" + e.getMessage());
				}				
			} else {
				throw new InvalidKeyException("不是合法的SM2私钥");
			}
			// The key-bound digest cannot be built without the public point, so signing is
			// refused.
			if (x == null || y == null) {
				throw new InvalidKeyException("没有包含公钥数据");
			}
			// 计算用于SM2的杂凑值
			((SM3Digest)digest).addDigestParameter(x, y, ID);
		}
		// true selects signing mode.
		cipher.init(true, param);
    }
	
    /**
     * Returns the class name for error messages, or null for a null key.
     */
    private String getType(
        Object    obj)
    {
        if (obj == null)
        {
            return null;
        }

        return obj.getClass().getName();
    }
	
	protected void engineUpdate(
        byte    b)
        throws SignatureException
    {
        // Bytes go straight into the digest, so init must come first.
        digest.update(b);
    }
    
    protected void engineUpdate(
        byte[]  b,
        int     off,
        int     len)
        throws SignatureException
    {
        digest.update(b, off, len);
    }
    
	protected byte[] engineSign()
        throws SignatureException
    {
        // The buffer is sized by the digest, for example 32 bytes for SM3's 256-bit output.
        byte[]  hash = new byte[digest.getDigestSize()];

        try {
			digest.doFinal(hash, 0);
			return cipher.sign(hash, 0, hash.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SignatureException("key too small for signature type");
		} catch (Exception e) {
			throw new SignatureException(e.toString());
		}
    }

	/**
	 * Any exception, including from a malformed or null signature, is logged and reported as false
	 * rather than thrown.
	 */
	protected boolean engineVerify(
        byte[]  sigBytes)
        throws SignatureException
    {
        byte[] hash = new byte[digest.getDigestSize()];
        boolean flag = false;
        try {
        	digest.doFinal(hash, 0);
        	flag = cipher.verify(sigBytes, 0, sigBytes.length, hash, 0 , hash.length);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			flag = false;
		}
        return flag;
    }

	protected void engineSetParameter(
        AlgorithmParameterSpec params)
    {
        // No parameter specs are accepted; the ID is fixed.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

	/**
     * @deprecated
     */
    protected void engineSetParameter(
        String    param,
        Object    value)
    {
    }

	/**
     * @deprecated
     */
    protected Object engineGetParameter(
        String    param)
    {
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // No algorithm parameters are exposed.
        return null;
    }
	
	/**
	 * SM3 digest with the public point and ID mixed in.
	 */
	public static class SM3WithSM2Encryption
		extends RSASignature
	{
		public SM3WithSM2Encryption()
		{
			super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()), true);
		}
	}

	/**
	 * SM3 digest over the message alone.
	 */
	public static class SM3WithoutKeyWithSM2Encryption
		extends RSASignature
	{
		public SM3WithoutKeyWithSM2Encryption()
		{
			super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
		}
	}
}
