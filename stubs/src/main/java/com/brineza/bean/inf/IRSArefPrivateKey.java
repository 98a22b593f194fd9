// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.bean.inf;

/** RSA private key with its CRT parts, each an unsigned big-endian array. */
public interface IRSArefPrivateKey {

	byte[] getN();

	byte[] getE();

	byte[] getD();

	byte[] getPrime1();

	byte[] getPrime2();

	byte[] getDPrime1();

	byte[] getDPrime2();

	byte[] getCoef();
}
