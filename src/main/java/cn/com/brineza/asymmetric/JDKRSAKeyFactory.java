/*
 * Turns RSA key specs and DER encodings into the package's RSA key objects for the KeyFactory
 * engine. Private keys come from a PKCS#8 PrivateKeyInfo, then from a bare RSAPrivateKey sequence
 * if that fails, or from CRT components. Public keys come from a modulus/exponent spec or a
 * SubjectPublicKeyInfo. Every parsing failure surfaces as InvalidKeySpecException carrying the
 * underlying exception's text.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.jce.provider.JDKKeyFactory;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactory "RSA": RSA specs, PKCS#8 and X.509 encodings to WSTJCERSAPrivateCtrKey /
 * WSTJCERSAPublicKey (whose constructors are visible from this package only).
 */
public class JDKRSAKeyFactory extends JDKKeyFactory {

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof PKCS8EncodedKeySpec) {
			byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
			try {
				// The bytes are tried as a PKCS#8 PrivateKeyInfo first. Any exception here falls
				// through to the second attempt, including a ClassCastException when the top-level
				// object is not a sequence.
				return new WSTJCERSAPrivateCtrKey(new PrivateKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(encoded)));
			} catch (Exception e) {
				// in case it's just a RSAPrivateKey object...
				try {
					// The fallback parses the same bytes as a bare RSAPrivateKey structure.
					return new WSTJCERSAPrivateCtrKey(new RSAPrivateKeyStructure((ASN1Sequence) ASN1Object.fromByteArray(encoded)));
				} catch (Exception ex) {
					// Only this second failure is reported, so the cause of the first attempt does
					// not appear in the message.
					throw new InvalidKeySpecException(ex.toString());
				}
			}
		} else if (keySpec instanceof RSAPrivateCrtKeySpec) {
			return new WSTJCERSAPrivateCtrKey((RSAPrivateCrtKeySpec) keySpec);
		}

		// Any other spec type ends here, e.g. an RSAPrivateKeySpec without CRT fields.
		throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof RSAPublicKeySpec) {
			return new WSTJCERSAPublicKey((RSAPublicKeySpec) keySpec);
		} else if (keySpec instanceof X509EncodedKeySpec) {
			try {
				return new WSTJCERSAPublicKey(new SubjectPublicKeyInfo(
						(ASN1Sequence) ASN1Object.fromByteArray(((X509EncodedKeySpec) keySpec).getEncoded())));
			} catch (Exception e) {
				throw new InvalidKeySpecException(e.toString());
			}
		}

		throw new InvalidKeySpecException("Unknown KeySpec type: " + keySpec.getClass().getName());
	}
}
