/*
 * Turns JCE RSA keys into the parameter objects the device engines take, adding a key index and a
 * bit length. Both values are read from the WST key types where present. Otherwise they fall back
 * to 0 and the modulus size.
 */
package cn.com.brineza.util;

import cn.com.brineza.asymmetric.WSTJCERSAPrivateCtrKey;
import cn.com.brineza.asymmetric.WSTKeyParams;
import cn.com.brineza.asymmetric.WSTRSAKeyParameters;
import cn.com.brineza.asymmetric.WSTRSAPrivateCrtKeyParameters;
import cn.com.brineza.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import cn.com.brineza.bouncycastle.jce.provider.JCERSAPrivateKey;
import cn.com.brineza.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * JCE RSA keys to the engine parameters that carry the device key index and the key's bit length.
 */
public class RSAUtil {

	public static WSTRSAKeyParameters generatePublicKeyParameter(JCERSAPublicKey key) {
		// The false argument is passed unchanged for every public key.
		return new WSTRSAKeyParameters(keyIndex(key), false, key.getModulus(), key.getPublicExponent());
	}

	/**
	 * A CRT key keeps all its parts; a plain private key gives its modulus and private exponent.
	 */
	public static WSTRSAPrivateCrtKeyParameters generatePrivateKeyParameter(JCERSAPrivateKey key) {
		int bits = key.getModulus().bitLength();
		// A stored bit count of 0 means none was set, so the modulus length is kept.
		if (key instanceof WSTJCERSAPrivateCtrKey && ((WSTJCERSAPrivateCtrKey) key).getKeyBits() != 0) {
			bits = ((WSTJCERSAPrivateCtrKey) key).getKeyBits();
		}
		if (key instanceof JCERSAPrivateCrtKey) {
			JCERSAPrivateCrtKey crt = (JCERSAPrivateCrtKey) key;
			return new WSTRSAPrivateCrtKeyParameters(bits, keyIndex(key), crt.getModulus(),
					crt.getPublicExponent(), crt.getPrivateExponent(), crt.getPrimeP(), crt.getPrimeQ(),
					crt.getPrimeExponentP(), crt.getPrimeExponentQ(), crt.getCrtCoefficient());
		}
		// Without CRT parts, the public exponent, the primes and the CRT values are all passed as
		// null.
		return new WSTRSAPrivateCrtKeyParameters(bits, keyIndex(key), key.getModulus(), null,
				key.getPrivateExponent(), null, null, null, null, null);
	}

	private static int keyIndex(Object key) {
		// Keys that carry no index get 0.
		return key instanceof WSTKeyParams ? ((WSTKeyParams) key).getKeyIndex() : 0;
	}
}
