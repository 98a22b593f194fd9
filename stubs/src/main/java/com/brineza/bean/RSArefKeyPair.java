// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

import com.brineza.bean.inf.IRSArefPrivateKey;

/** A generated RSA pair; the private key carries n and e as well. */
public class RSArefKeyPair {

	private final IRSArefPrivateKey privateKey;

	public RSArefKeyPair(IRSArefPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public IRSArefPrivateKey getPrivateKey() {
		return privateKey;
	}
}
