/*
 * Builds the package's SM2 key objects for the KeyFactory engine from SM2 specs, standard EC specs
 * or DER encodings. The specific spec classes are tested before the encoded forms. The encoded
 * paths parse the bytes into an ASN.1 sequence and hand a PrivateKeyInfo or SubjectPublicKeyInfo
 * to the key constructor. Any failure there becomes InvalidKeySpecException with the cause's text.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.jce.provider.JDKKeyFactory;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory "SM2": SM2 and EC specs, PKCS#8 and X.509 encodings to JCESM2PrivateKey /
 * JCESM2PublicKey.
 */
public class JDKSM2KeyFactory extends JDKKeyFactory {

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof SM2PrivateKeySpec) {
			return new JCESM2PrivateKey((SM2PrivateKeySpec) keySpec);
		} else if (keySpec instanceof ECPrivateKeySpec) {
			return new JCESM2PrivateKey((ECPrivateKeySpec) keySpec);
		} else if (keySpec instanceof PKCS8EncodedKeySpec) {
			try {
				// Unlike the RSA factory there is no fallback: the bytes must form a PKCS#8
				// PrivateKeyInfo. A non-sequence top level fails the cast inside the try.
				return new JCESM2PrivateKey(new PrivateKeyInfo(
						(ASN1Sequence) ASN1Object.fromByteArray(((PKCS8EncodedKeySpec) keySpec).getEncoded())));
			} catch (Exception e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}

		// Unmatched spec types end here, including an SM2PublicKeySpec passed to the private-key
		// method.
		throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof SM2PublicKeySpec) {
			return new JCESM2PublicKey((SM2PublicKeySpec) keySpec);
		} else if (keySpec instanceof ECPublicKeySpec) {
			return new JCESM2PublicKey((ECPublicKeySpec) keySpec);
		} else if (keySpec instanceof X509EncodedKeySpec) {
			try {
				// Requires an X.509 SubjectPublicKeyInfo. Exceptions from parsing and from the key
				// constructor are both reported through toString.
				return new JCESM2PublicKey(new SubjectPublicKeyInfo(
						(ASN1Sequence) ASN1Object.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded())));
			} catch (Exception e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}

		throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
	}
}
