/*
 * Adapts SM2 signing and verification to the JCA SignatureSpi contract. A digest collects the
 * message bytes passed to update, and at sign or verify time its final hash goes to an
 * SM2SignatureEncoding built around an SM2SignEngine. Initialisation turns the JCA key into
 * CipherParameters through SM2Util and resets the digest. When the digest is an SM3Digest, it also
 * seeds the digest, either with the public point coordinates plus ID or with a key index plus ID,
 * as chosen by the shared isSM3WithKey flag. The nested classes fix the digest and mode for each
 * algorithm, and init must come before update, sign or verify.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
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
import cn.com.brineza.encodeings.SM2SignatureEncoding;
import cn.com.brineza.signature.SM2SignEngine;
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

public class JDKSM2Signature extends SignatureSpi
{
    private final static Logger logger = LoggerFactory.getLogger(JDKSM2Signature.class);

    /**
     * Fixed identifier passed to every SM3Digest seeding call, in both coordinate and key-index
     * mode; getBytes uses the platform default charset, which gives 16 bytes for these digits in
     * any ASCII-compatible charset.
     */
    private static final byte[] ID = "1234567812345678".getBytes();
    // 摘要数据
    private Digest digest;
    // 签名算法引擎
    private SM2SignatureEncoding cipher;
    // 是否采用密钥，若是则使用公钥混合运算
    private boolean isSM3WithKey = false;
    
    /**
     * Leaves isSM3WithKey false, so an SM3Digest given here is seeded by key index unless
     * engineInitSign later changes the flag.
     */
    protected JDKSM2Signature(
    		Digest digest,
    		SM2SignatureEncoding cipher)
    {
        this.digest = digest;
        this.cipher = cipher;
    }

    protected JDKSM2Signature(
    		DERObjectIdentifier objId, 
    		Digest digest,
            SM2SignatureEncoding cipher)
    {
        this.digest = digest;
        this.cipher = cipher;
    }
    
    /**
     * Only constructor that sets isSM3WithKey; the SM3 subclasses use it to choose coordinate
     * seeding (true) or key-index seeding (false).
     */
    protected JDKSM2Signature(
    		DERObjectIdentifier objId, 
    		Digest digest,
            SM2SignatureEncoding cipher,
            boolean isSM3WithKey)
    {
        this.digest = digest;
        this.cipher = cipher;
        this.isSM3WithKey = isSM3WithKey;
    }

    /**
     * Never changes isSM3WithKey, so a value set by an earlier engineInitSign on the same instance
     * carries over into verification.
     */
    protected void engineInitVerify(
        PublicKey publicKey)
        throws InvalidKeyException
    {
        // Keys that are not ECPublicKey are rejected first; a null key yields the message
        // "Supplied key (null) ..." because getType returns null.
        if (!(publicKey instanceof ECPublicKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(publicKey) + ") is not a ECPublicKey instance");
        }

        CipherParameters param = null;

        // JCESM2PublicKey is tested before the general ECPublicKey so the SM2-specific conversion
        // wins for keys that are both.
        if (publicKey instanceof JCESM2PublicKey) {
            param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) publicKey);
        } else if (publicKey instanceof ECPublicKey) {
            param = SM2Util.generateECPublicKeyParameter((ECPublicKey) publicKey);
        } else {
            throw new InvalidKeyException("不是合法的SM2公钥");
        }
        
        // Reset drops input left over from an earlier operation and must come before the SM3
        // seeding below.
        digest.reset();
        // Coordinate mode: the affine x and y of the public point W, together with ID, are added
        // to the digest.
        if (digest instanceof SM3Digest && isSM3WithKey) {
        	BigInteger x = null;
        	BigInteger y = null;
            if (publicKey instanceof JCESM2PublicKey) {
            	x = ((JCESM2PublicKey) publicKey).getW().getAffineX();
            	y = ((JCESM2PublicKey) publicKey).getW().getAffineY();
            } else if (publicKey instanceof ECPublicKey) {
            	x = ((ECPublicKey) publicKey).getW().getAffineX();
            	y = ((ECPublicKey) publicKey).getW().getAffineY();
            } else {
                throw new InvalidKeyException("不是合法的SM2公钥");
            }
            // Missing coordinates abort init before the digest is seeded or the encoding is
            // initialised.
            if (x == null || y == null) {
            	throw new InvalidKeyException("没有包含公钥数据(x,y)");
            }
        	((SM3Digest) digest).addDigestParameter(x, y, ID);
        } else if (digest instanceof SM3Digest && !isSM3WithKey) {
        	// Key-index mode: only a JCESM2PublicKey can supply an index; other EC keys keep -1
        	// and are rejected, as is a JCESM2PublicKey whose getKeyIndex returns -1.
        	int index = -1;
        	if (publicKey instanceof JCESM2PublicKey) {
        		index = ((JCESM2PublicKey) publicKey).getKeyIndex();
        	}
        	if (index == -1) {
        		throw new InvalidKeyException("没有包含密钥索引");
        	}
        	((SM3Digest) digest).addDigestParameter(index, ID);
        }
        
        // false puts the encoding into verification; for non-SM3 digests, reset and this call are
        // the whole setup.
        cipher.init(false, param);
    }

    /**
     * Derives isSM3WithKey from the key itself: a non-null private scalar S selects coordinate
     * mode, while a null S or an exception from getS selects key-index mode, overriding the
     * constructor's choice for this and later operations.
     */
    protected void engineInitSign(
        PrivateKey privateKey)
        throws InvalidKeyException
    {
        if (!(privateKey instanceof ECPrivateKey))
        {
            throw new InvalidKeyException("Supplied key (" + getType(privateKey) + ") is not a ECPrivateKey instance");
        }

        CipherParameters param = null;

        // JCESM2PrivateKey is tested before ECPrivateKey so SM2-specific keys use their own
        // parameter conversion.
        if (privateKey instanceof JCESM2PrivateKey) {
        	try {
	        	BigInteger s = ((JCESM2PrivateKey) privateKey).getS();
	        	if (null != s) {
	        		isSM3WithKey = true;
	        	} else {
	        		isSM3WithKey = false;
	        	}
        	} catch (Exception e) {
        		isSM3WithKey = false;
        	}
            param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) privateKey);
        } else if (privateKey instanceof ECPrivateKey) {
        	try {
	        	BigInteger s = ((ECPrivateKey) privateKey).getS();
	        	if (null != s) {
	        		isSM3WithKey = true;
	        	} else {
	        		isSM3WithKey = false;
	        	}
        	} catch (Exception e) {
        		isSM3WithKey = false;
        	}
        	param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey) privateKey);
        } else {
            throw new InvalidKeyException("不是合法的SM2私钥");
        }
        digest.reset();
        
        // Coordinate mode needs the public point; a JCESM2PrivateKey exposes it through getX and
        // getY, and param is rebuilt from the same key.
        if (digest instanceof SM3Digest && isSM3WithKey) {
        	BigInteger x = null;
        	BigInteger y = null;
            if (privateKey instanceof JCESM2PrivateKey) {
            	param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) privateKey);
            	x = ((JCESM2PrivateKey) privateKey).getX();
            	y = ((JCESM2PrivateKey) privateKey).getY();
            } else if (privateKey instanceof ECPrivateKey) {
            	try {
                	// A plain ECPrivateKey offers no public coordinates, so it is re-encoded as
                	// PKCS#8 and parsed by this provider's SM2 KeyFactory; any failure, such as a
                	// null getEncoded or a result of another class, becomes an InvalidKeyException
                	// carrying the cause's message.
                	KeyFactory keyFactory = KeyFactory.getInstance("SM2", BrinezaProvider.PROVIDER_NAME);
                	JCESM2PrivateKey sm2PrivateKey = (JCESM2PrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
                	// Replaces the param built by generateECPrivateKeyParameter with one from the
                	// converted key.
                	param = SM2Util.generatePrivateKeyParameter(sm2PrivateKey);
                	x = sm2PrivateKey.getX();
                	y = sm2PrivateKey.getY();
            	} catch (Exception e) {
            		throw new InvalidKeyException("密钥转换错误：" + e.getMessage());
            	}
            } else {
                throw new InvalidKeyException("不是合法的SM2私钥");
            }
            if (x == null || y == null) {
            	throw new InvalidKeyException("没有包含公钥数据");
            }
        	((SM3Digest) digest).addDigestParameter(x, y, ID);
        } else if (digest instanceof SM3Digest && !isSM3WithKey) {
        	// As in verify init, only a JCESM2PrivateKey can supply the index, and -1 means none.
        	int index = -1;
        	if (privateKey instanceof JCESM2PrivateKey) {
        		index = ((JCESM2PrivateKey) privateKey).getKeyIndex();
        	}
        	if (index == -1) {
        		throw new InvalidKeyException("没有包含密钥索引");
        	}
        	((SM3Digest) digest).addDigestParameter(index, ID);
        }
        // true puts the encoding into signing with the parameters chosen above.
        cipher.init(true, param);
    }

    /**
     * Used only in error messages; returns the runtime class name, or null for a null key.
     */
    private String getType(
        Object    o)
    {
        if (o == null)
        {
            return null;
        }

        return o.getClass().getName();
    }

    protected void engineUpdate(
        byte    b)
        throws SignatureException
    {
    	// Bytes go only into the digest; nothing reaches the SM2 engine until engineSign or
    	// engineVerify.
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
        // Buffer sized by the digest, for example 32 bytes for SHA256Digest; the hash, not the raw
        // message, is what gets signed.
        byte[] hash = new byte[digest.getDigestSize()];
        
        try
        {
            digest.doFinal(hash, 0);
            return cipher.sign(hash, 0, hash.length);
        }
        catch (ArrayIndexOutOfBoundsException e1)
        {
            // An out-of-range index while finishing or signing is reported as a key too small for
            // the signature type.
            throw new SignatureException("key too small for signature type");
        }
        catch (Exception e2)
        {
            // Every other failure is rethrown as a SignatureException holding only the exception's
            // toString.
            throw new SignatureException(e2.toString());
        } 
    }

    protected boolean engineVerify(
        byte[]  sigBytes)
        throws SignatureException
    {
       // Completes the digest exactly as signing does, so both sides compare the same hash bytes.
       byte[] hash = new byte[digest.getDigestSize()];
       boolean flag = false;
        try
        {
            digest.doFinal(hash, 0);
            flag = cipher.verify(sigBytes, 0, sigBytes.length, hash, 0, hash.length);
            return flag;
        } catch (Exception ex) {
        	logger.error(ex.getMessage(), ex);
        }
		return flag;
        
    }

    protected void engineSetParameter(
        AlgorithmParameterSpec params)
    {
        // Parameter specs are refused outright; named parameters below are silently ignored and
        // reads return null.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    protected void engineSetParameter(
        String    param,
        Object    value)
    {
        // do nothing
    }

    protected Object engineGetParameter(
        String    param)
    {
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }
    
    /**
     * Each nested class pairs one digest with a new SM2SignatureEncoding and SM2SignEngine;
     * non-SM3 digests skip seeding and hash only the message.
     */
    static public class MD2WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public MD2WithSM2Encryption()
	    {
	        super(PKCSObjectIdentifiers.md2, new MD2Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class MD4WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public MD4WithSM2Encryption()
	    {
	        super(PKCSObjectIdentifiers.md4, new MD4Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class MD5WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public MD5WithSM2Encryption()
	    {
	        super(PKCSObjectIdentifiers.md5, new MD5Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class RIPEMD128WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public RIPEMD128WithSM2Encryption()
	    {
	        super(TeleTrusTObjectIdentifiers.ripemd128, new RIPEMD128Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class RIPEMD160WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public RIPEMD160WithSM2Encryption()
	    {
	        super(TeleTrusTObjectIdentifiers.ripemd160, new RIPEMD160Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class RIPEMD256WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public RIPEMD256WithSM2Encryption()
	    {
	        super(TeleTrusTObjectIdentifiers.ripemd256, new RIPEMD256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class SHA1WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SHA1WithSM2Encryption()
	    {
	        super(X509ObjectIdentifiers.id_SHA1, new SHA1Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class SHA224WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SHA224WithSM2Encryption()
	    {
	        super(NISTObjectIdentifiers.id_sha224, new SHA224Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class SHA256WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SHA256WithSM2Encryption()
	    {
	        super(NISTObjectIdentifiers.id_sha256, new SHA256Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class SHA384WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SHA384WithSM2Encryption()
	    {
	        super(NISTObjectIdentifiers.id_sha384, new SHA384Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    static public class SHA512WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SHA512WithSM2Encryption()
	    {
	        super(NISTObjectIdentifiers.id_sha512, new SHA512Digest(), new SM2SignatureEncoding(new SM2SignEngine()));
	    }
	}
    
    /**
     * Starts in coordinate mode, so verification seeds from the public key; signing still resets
     * the mode from the private key's S.
     */
    static public class SM3WithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SM3WithSM2Encryption()
	    {
	        super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()), true);
	    }
	}
    
    /**
     * Verification requires a JCESM2PublicKey with a key index; signing again decides the mode
     * from the private key.
     */
    static public class SM3WithoutKeyWithSM2Encryption
	    extends JDKSM2Signature
	{
	    public SM3WithoutKeyWithSM2Encryption()
	    {
	        super(null, new SM3Digest(), new SM2SignatureEncoding(new SM2SignEngine()), false);
	    }
	}
    
    /**
     * NullDigest is not an SM3Digest, so no seeding happens and the encoding receives whatever
     * NullDigest yields from the bytes fed in.
     */
    static public class SM2Encryption
	    extends JDKSM2Signature
	{
	    public SM2Encryption()
	    {
	        super(null, new NullDigest(), new SM2SignatureEncoding(new SM2SignEngine()), false);
	    }
	}
}
