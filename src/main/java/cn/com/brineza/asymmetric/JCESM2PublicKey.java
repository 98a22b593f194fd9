/*
 * Represents an SM2 public key as a JCE ECPublicKey that always ends up holding the affine
 * coordinates x and y. In index mode the constructor fetches them from the device through a client
 * taken from, and returned to, a shared service. Other constructors read them from ref bytes,
 * specs or a SubjectPublicKeyInfo. getEncoded produces an X.509 SubjectPublicKeyInfo, and
 * getRefEncoded gives bit length followed by x and y. equals and hashCode combine the point with
 * keyIndex.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.pkcs.GBObjectIdentifiers;
import cn.com.brineza.pkcs.SM2PublicKeyStructure;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.SM2Util;

import com.brineza.WSTFactory;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;
import com.brineza.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCESM2PublicKey implements ECPublicKey, WSTKeyParams {

	private static final Logger logger = LoggerFactory.getLogger(JCESM2PublicKey.class);

	private static final long serialVersionUID = 1L;
	private boolean useKeyIndex = false;
	private int keyIndex;
	private BigInteger x;
	private BigInteger y;

	/**
	 * One service instance is shared by all keys and supplies the clients used for device lookups.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	/**
	 * 通过索引创建公钥，将从密码机中获取x、y
	 * 
	 * @param key SM2索引公钥对象
	 */
	public JCESM2PublicKey(SM2PublicKeyParameters key) {
		useKeyIndex = key.isUseKeyIndex();
		if (useKeyIndex) {
			// The finally block releases the client whatever happens; release failures are only
			// logged so they do not hide the lookup's own outcome.
			Client client = null;
			keyIndex = key.getKeyIndex();
			try {
				client = service.getClient(); // 申请client资源
				IWSTCrypto crypto = WSTFactory.getInstance();
				SM2refPublicKey sm2PublicKey = crypto.getSM2PublicKey(keyIndex, client);
				// Signum 1 reads the device bytes as unsigned big-endian, so a first byte of 0x80
				// or above does not make the coordinate negative.
				x = new BigInteger(1, sm2PublicKey.getX());
				y = new BigInteger(1, sm2PublicKey.getY());
			} catch (Exception e) {
				// Every lookup failure is rethrown as RuntimeCryptoException carrying only the
				// message text.
				throw new RuntimeCryptoException(e.getMessage());
			} finally {
				try {
					service.releaseClient(client); // 释放client资源
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else {
			x = key.getX();
			y = key.getY();
		}
	}

	/**
	 * 用ref格式公钥中的x、y值创建公钥
	 * 
	 * @param refkey ref格式的公钥对象
	 */
	public JCESM2PublicKey(SM2refPublicKey refkey) {
		useKeyIndex = false;
		x = new BigInteger(1, refkey.getX());
		y = new BigInteger(1, refkey.getY());
	}

	/**
	 * Spec constructors leave useKeyIndex false and keyIndex 0.
	 */
	public JCESM2PublicKey(SM2PublicKeySpec spec) {
		this.x = spec.getW().getAffineX();
		this.y = spec.getW().getAffineY();
	}

	public JCESM2PublicKey(ECPublicKeySpec spec) {
		this.x = spec.getW().getAffineX();
		this.y = spec.getW().getAffineY();
	}

	/**
	 * construct from an encoded subject public key info
	 * 
	 * @param info
	 */
	public JCESM2PublicKey(SubjectPublicKeyInfo info) {
		try {
			// Any parse or decode failure is turned into an IllegalArgumentException.
			SM2PublicKeyStructure bitpk = new SM2PublicKeyStructure(info.getPublicKeyData());
			this.x = bitpk.getQ().getAffineX();
			this.y = bitpk.getQ().getAffineY();
		}  catch (Exception e) {
			throw new IllegalArgumentException("invalid info structure in SM2 public key");
		}
	}

	@Override
	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * 生成ref格式byte[]：位长256后接32字节的x、y值
	 * 
	 * @return byte[]
	 */
	public byte[] getRefEncoded() {
		// Layout: bit length, then x and y each left-padded to 32 unsigned bytes; write errors are
		// logged and the bytes may be incomplete.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			buf.write(Bytes.int2bytes(SM2Util.BITS));
			buf.write(BigIntegerUitl.asUnsigned32ByteArray(x));
			buf.write(BigIntegerUitl.asUnsigned32ByteArray(y));
			buf.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return buf.toByteArray();
	}

	public byte[] getEncoded() {
		ECPoint w = new ECPoint(x, y);
		// The algorithm identifier uses id_ecPublicKey with the sm2 OID as its parameter, unlike
		// the private key, which uses the sm2 OID alone.
		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GBObjectIdentifiers.sm2), new SM2PublicKeyStructure(w).getPublicKey());
		return info.getDEREncoded();
	}

	public int hashCode() {
		// getW builds a fresh ECPoint on every call, so this relies on ECPoint hashing by value;
		// XOR with keyIndex keeps it consistent with equals.
		return this.getW().hashCode() ^ this.getKeyIndex();
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof JCESM2PublicKey)) {
			return false;
		}
		JCESM2PublicKey key = (JCESM2PublicKey) o;
		ECPoint w = new ECPoint(x, y);

		// A value key has keyIndex 0, so it equals an index key with the same point only when that
		// index is 0; index 2 with the same point is unequal.
		return key.getW().getAffineX().equals(w.getAffineX()) && key.getW().getAffineY().equals(w.getAffineY()) && this.getKeyIndex() == key.getKeyIndex();

	}

	public String toString() {
		String NL = System.getProperty("line.separator");
		String str = "";
		ECPoint w = new ECPoint(x, y);
		// An index key also shows the coordinates fetched from the device at construction.
		if (useKeyIndex) {
			str = "SM2 Public Key" + NL + "内部SM2公钥[ KeyIndex = " + keyIndex + " ]" + NL + "      AffineX: " + w.getAffineX().toString(16) + NL + "      AffineY: " + w.getAffineY().toString(16) + NL + "      keyIndex: " + keyIndex + NL;
		} else {
			str = "SM2 Public Key" + NL + "      AffineX: " + w.getAffineX().toString(16) + NL + "      AffineY: " + w.getAffineY().toString(16) + NL;

		}

		return str;
	}

	public ECPoint getW() {
		return new ECPoint(x, y);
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
