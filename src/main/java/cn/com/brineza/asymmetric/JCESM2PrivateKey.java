/*
 * Represents an SM2 private key as a JCE ECPrivateKey in one of two modes: a device key index, or
 * the scalar d with optional public coordinates x and y. Constructors fill these fields from
 * parameter objects, key specs, an SM2 private key ASN.1 structure or a PrivateKeyInfo. getEncoded
 * wraps d, and x, y when both are present, into an SM2 structure inside a PrivateKeyInfo tagged
 * with the sm2 OID. getRefEncoded gives a flat form of bit length followed by d. equals and
 * hashCode both use d and keyIndex.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.pkcs.GBObjectIdentifiers;
import cn.com.brineza.pkcs.SM2PrivateKeyStructure;
import cn.com.brineza.pkcs.SM2PublicKeyStructure;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.SM2Util;

import com.brineza.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCESM2PrivateKey implements ECPrivateKey, WSTKeyParams {

	private static final Logger logger = LoggerFactory.getLogger(JCESM2PrivateKey.class);
	private static final long serialVersionUID = 1L;
	/**
	 * True means the key is referred to by keyIndex and d stays null; only the parameter-object
	 * constructors can set it.
	 */
	private boolean useKeyIndex = false;
	private int keyIndex;
	private BigInteger d;
	private BigInteger x;
	private BigInteger y;
	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * Stores only d, so the spec and structure constructors leave useKeyIndex false and keyIndex
	 * at 0.
	 */
	private void setS(
			BigInteger d) {
		this.d = d;
	}

	/**
	 * 创建私钥对象 <br>
	 * 使用keyindex方式时只包含keyindex值，否则只包含d值
	 * 
	 * @param prikey
	 */
	public JCESM2PrivateKey(SM2PrivateKeyParameters prikey) {
		// Exactly one of keyIndex or d is filled, and x, y stay null, so getEncoded omits the
		// public key for keys built here.
		useKeyIndex = prikey.isUseKeyIndex();
		if (useKeyIndex)
			keyIndex = prikey.getKeyIndex();
		else {
			d = prikey.getD();
		}
	}

	/**
	 * 创建私钥对象 <br>
	 * 使用keyindex方式时校验公私钥索引一致，否则使用d、x、y三个值
	 * 
	 * @param prikey
	 * @param pubkey
	 */

	public JCESM2PrivateKey(SM2PrivateKeyParameters prikey, SM2PublicKeyParameters pubkey) {

		useKeyIndex = prikey.isUseKeyIndex();
		if (useKeyIndex) {
			keyIndex = prikey.getKeyIndex();
			// Both parameter objects must name the same index, e.g. private index 3 with public
			// index 5 throws; x and y are not copied in this mode.
			if (keyIndex != pubkey.getKeyIndex()) {
				throw new RuntimeCryptoException("公钥与私钥中的密钥索引不一致");
			}
		} else {
			// Keeping the public coordinates lets getEncoded embed the public key next to d.
			d = prikey.getD();
			x = pubkey.getX();
			y = pubkey.getY();
		}
	}

	public JCESM2PrivateKey(
			SM2PrivateKeySpec spec) {
		this.setS(spec.getS());
	}

	public JCESM2PrivateKey(
			ECPrivateKeySpec spec) {
		this.setS(spec.getS());
	}

	public JCESM2PrivateKey(
			SM2PrivateKeyStructure key) {
		this.setS(key.getKey());

		// 结构中带有公钥时取出x、y
		DERBitString pub = key.getPublicKey();
		// The public key is optional in the structure; without it x and y remain null.
		if (pub != null) {

			SM2PublicKeyStructure publicKey = new SM2PublicKeyStructure(pub);
			this.x = publicKey.getQ().getAffineX();
			this.y = publicKey.getQ().getAffineY();
		}

	}

	/**
	 * 静态私钥 pem 静态私钥对象转换
	 * 
	 * @param info private key info
	 */
	public JCESM2PrivateKey(
			PrivateKeyInfo info) {

		// Any failure here (the cast to ASN1Sequence, parsing, decoding the point) becomes an
		// IllegalArgumentException, and the original cause is not kept.
		try {

			SM2PrivateKeyStructure key = new SM2PrivateKeyStructure((ASN1Sequence) info.getPrivateKey());

			this.setS(key.getKey());

			DERBitString pub = key.getPublicKey();

			if (pub != null) {
				SM2PublicKeyStructure publicKey = new SM2PublicKeyStructure(pub);
				this.x = publicKey.getQ().getAffineX();
				this.y = publicKey.getQ().getAffineY();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid info structure in SM2 public key");
		}
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "GM";
	}

	/**
	 * 生成ref格式byte[]：位长256后接32字节的d值
	 * 
	 * @return byte[]
	 */
	public byte[] getRefEncoded() {
		// Writes the bit length from SM2Util.BITS, then d left-padded to 32 unsigned bytes; write
		// errors are only logged, so the returned bytes may be incomplete.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(Bytes.int2bytes(SM2Util.BITS));
			buf.write(BigIntegerUitl.asUnsigned32ByteArray(d));
			buf.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return buf.toByteArray();
	}

	/**
	 * 将d及公钥（如有）放入SM2私钥结构，生成PrivateKeyInfo的DER编码
	 * @return byte[]
	 */
	public byte[] getEncoded() {
		// The public key is included only when both coordinates are set, i.e. from the
		// two-argument value constructor or from a structure that carried one.
		DERBitString pubkey = null;
		if (x != null && y != null) {
			pubkey = new DERBitString((new SM2PublicKeyStructure(new ECPoint(x, y))).getPublicKey());
		}
		SM2PrivateKeyStructure sm2Structure = new SM2PrivateKeyStructure(
				d,
				pubkey,
				null);

		// The algorithm identifier holds the sm2 OID with no parameters.
		PrivateKeyInfo info = new PrivateKeyInfo(
				new AlgorithmIdentifier(GBObjectIdentifiers.sm2),
				sm2Structure.getDERObject());

		return info.getDEREncoded();
	}

	@Override
	public int hashCode() {
		// XOR of d's hash (0 when d is null) with keyIndex, using the same two fields that equals
		// compares.
		return (this.getS() == null ? 0 : this.getS().hashCode()) ^ this.getKeyIndex();
	}

	public boolean equals(
			Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof JCESM2PrivateKey)) {
			return false;
		}

		JCESM2PrivateKey key = (JCESM2PrivateKey) o;

		// A null d matches a null d, so two index-mode keys are equal exactly when their indexes
		// match.
		return (key.getS() == null ? d == null : key.getS().equals(d)) && this.getKeyIndex() == key.getKeyIndex();
	}

	@Override
	public String toString() {
		String str = "";
		String NL = System.getProperty("line.separator");
		// An index key prints only its index; a value key prints d in hexadecimal.
		if (useKeyIndex) {
			str = (new StringBuilder()).append("SM2 Private Key").append(NL).append("内部SM2私钥[ KeyIndex = " + keyIndex + " ]").append(NL).toString();
		} else {
			str = (new StringBuilder()).append("SM2 Private Key").append(NL).append("             D: ").append(d.toString(16)).append(NL).toString();
		}
		return str;
	}

	public BigInteger getS() {
		return d;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	@Override
	public ECParameterSpec getParams() {
		// No curve parameters are carried by this key.
		return null;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}
}
