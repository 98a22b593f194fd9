// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean;

import com.brineza.bean.inf.IRSArefPrivateKey;

/** RSA private key: n, e, d, p, q, d mod (p-1), d mod (q-1), q^-1 mod p. */
public class RSArefPrivateKey implements IRSArefPrivateKey {

	private final byte[] n;
	private final byte[] e;
	private final byte[] d;
	private final byte[] prime1;
	private final byte[] prime2;
	private final byte[] dPrime1;
	private final byte[] dPrime2;
	private final byte[] coef;

	public RSArefPrivateKey(int bits, byte[] n, byte[] e, byte[] d, byte[] prime1, byte[] prime2,
			byte[] dPrime1, byte[] dPrime2, byte[] coef) {
		this.n = n;
		this.e = e;
		this.d = d;
		this.prime1 = prime1;
		this.prime2 = prime2;
		this.dPrime1 = dPrime1;
		this.dPrime2 = dPrime2;
		this.coef = coef;
	}

	public byte[] getN() {
		return n;
	}

	public byte[] getE() {
		return e;
	}

	public byte[] getD() {
		return d;
	}

	public byte[] getPrime1() {
		return prime1;
	}

	public byte[] getPrime2() {
		return prime2;
	}

	public byte[] getDPrime1() {
		return dPrime1;
	}

	public byte[] getDPrime2() {
		return dPrime2;
	}

	public byte[] getCoef() {
		return coef;
	}
}
