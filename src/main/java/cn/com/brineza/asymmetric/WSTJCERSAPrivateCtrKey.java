package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.DERNull;
import cn.com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cn.com.brineza.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import cn.com.brineza.util.KeyIndexUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA CRT private key that may stand for a key held on the device by keyIndex. A keyIndex of 0
 * means hashCode, equals and toString behave as the plain software key.
 */
public class WSTJCERSAPrivateCtrKey extends JCERSAPrivateCrtKey implements WSTKeyParams {
	private static  final Logger logger = LoggerFactory
			.getLogger(WSTJCERSAPrivateCtrKey.class);
	private static final long serialVersionUID = 1L;
	private int keyIndex;
	private int keyBits;

	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	public int getKeyBits() {
		return keyBits;
	}

	public WSTJCERSAPrivateCtrKey(RSAPrivateCrtKeyParameters key) {
		super(key);
		// The index and bits are copied only from WSTRSAPrivateCrtKeyParameters; for any other key
		// both stay 0.
		if (key instanceof WSTRSAPrivateCrtKeyParameters) {
			keyIndex = ((WSTRSAPrivateCrtKeyParameters) key).getKeyIndex();
			keyBits = ((WSTRSAPrivateCrtKeyParameters) key).getBits();
		}
	}

	/**
	 * construct a private key from the equivalent JCE one.
	 * 
	 * @param spec
	 *            the JCE spec.
	 */
	WSTJCERSAPrivateCtrKey(RSAPrivateCrtKeySpec spec) {
		super(spec);
	}

	/**
	 * construct a private key from the equivalent JCE one.
	 * 
	 * @param key
	 *            the JCE key.
	 */
	WSTJCERSAPrivateCtrKey(RSAPrivateCrtKey key) {
		super(key);
	}

	/**
	 * construct a private key from the passed in info object.
	 * 
	 * @param info
	 *            the private key info object containing the key material.
	 */
	WSTJCERSAPrivateCtrKey(PrivateKeyInfo info) {
		super(info);
		// A private exponent shorter than 32 bits is read as an encoded key index. intValue keeps
		// only the low 32 bits, so the parsed index is used only when bitLength is below 32 and
		// the index is in 0..100. A parse error is logged, and keyIndex then stays 0.
		BigInteger d = super.getPrivateExponent();
		try {
			KeyIndexUtil.KeyIndexStruct struct = KeyIndexUtil
					.parse2KeyIndex(d.intValue());
			if (d.bitLength() < 32
					&& struct.keyIndex >= 0 && struct.keyIndex <= 100) {
				keyIndex = struct.keyIndex;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * construct a private key from the passed in private key structure object.
	 * 
	 * @param key
	 *            the private key structure object containing the key material.
	 */
	WSTJCERSAPrivateCtrKey(RSAPrivateKeyStructure key) {
		super(key);
	}

	/**
	 * return the encoding format we produce in getEncoding().
	 * 
	 * @return the string "GM"
	 */
	public String getFormat() {
		return "GM";
	}

	public String getAlgorithm() {
		return "RSA";
	}

	/**
	 * return the a PKCS8 representation of the key. The sequence returned
	 * represents a full PrivateKeyInfo object.
	 * 
	 * @return a PKCS8 representation of the key.
	 */
	public byte[] getEncoded() {
		// Whatever the fields hold is encoded. For an index key the private exponent is the small
		// index-carrying value, not real key material.
		PrivateKeyInfo info = new PrivateKeyInfo(new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull()),
				new RSAPrivateKeyStructure(getModulus(), getPublicExponent(),
						getPrivateExponent(), getPrimeP(), getPrimeQ(),
						getPrimeExponentP(), getPrimeExponentQ(),
						getCrtCoefficient()).getDERObject());

		return info.getDEREncoded();
	}

	@Override
	public BigInteger getModulus() {
		return super.getModulus();
	}

	@Override
	public BigInteger getPrivateExponent() {
		return super.getPrivateExponent();
	}

	@Override
	public BigInteger getPublicExponent() {
		return super.getPublicExponent();
	}

	@Override
	public BigInteger getPrimeP() {
		return super.getPrimeP();
	}

	@Override
	public BigInteger getPrimeQ() {
		return super.getPrimeQ();
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return super.getPrimeExponentP();
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return super.getPrimeExponentQ();
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return super.getCrtCoefficient();
	}

	@Override
	public int hashCode() {
		// For an index key the hash uses only the modulus and the public exponent. Equal keys
		// compare these same fields, so their hashes match.
		if (keyIndex == 0)
			return super.hashCode();
		return getModulus().hashCode() ^ getPublicExponent().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (keyIndex == 0)
			return super.equals(o);
		if (o == this) {
			return true;
		}
		if (!(o instanceof WSTJCERSAPrivateCtrKey)) {
			return false;
		}
		WSTJCERSAPrivateCtrKey key = (WSTJCERSAPrivateCtrKey) o;
		return getModulus().equals(key.getModulus())
				&& getPublicExponent().equals(key.getPublicExponent())
				&& getKeyIndex() == key.getKeyIndex();
	}

	@Override
	public String toString() {
		if (keyIndex == 0)
			return super.toString();
		// For an index key only the index is shown, with no key values.
		return "密码机内部RSA私钥[ KeyIndex = " + keyIndex + " ]";
	}


}
