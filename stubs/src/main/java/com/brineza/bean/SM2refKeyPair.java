// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

public class SM2refKeyPair {

	private final SM2refPublicKey publicKey;
	private final SM2refPrivateKey privateKey;

	public SM2refKeyPair(SM2refPublicKey publicKey, SM2refPrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public SM2refPublicKey getPublicKey() {
		return publicKey;
	}

	public SM2refPrivateKey getPrivateKey() {
		return privateKey;
	}
}
