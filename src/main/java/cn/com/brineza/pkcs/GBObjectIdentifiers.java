package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the Chinese national (GM) algorithms.
 */
public interface GBObjectIdentifiers {

	/** SM2 public key algorithm */
	static final ASN1ObjectIdentifier sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
}
