/*
 * Holds RSA public key parameters, either as a device key index or as modulus n and exponent e.
 * Both constructors pass false to the superclass to mark the parameter as public, accept only bits
 * equal to 256, and set useKeyIndex to match the form used.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;

import com.brineza.pboc.hsm.HSMConstant;

import java.math.BigInteger;

public class RSAPublicKeyParameters extends AsymmetricKeyParameter implements WSTRSAKeyParams {


	private int keyIndex;
	public int bits;
	private BigInteger n;
	private BigInteger e;
	private boolean useKeyIndex = false;

	public RSAPublicKeyParameters(int keyIndex, int bits) {
		super(false);
		// The index must lie from 0 to HSMConstant.RSA_INDEX_MAX inclusive.
		if (keyIndex < 0 || keyIndex > HSMConstant.RSA_INDEX_MAX) {
			throw new IllegalArgumentException("RSA public key keyindex error :" + keyIndex);
		}
		if (bits != 256) {
			throw new IllegalArgumentException("RSA public key bits error :" + bits);
		}

		this.bits = bits;
		this.keyIndex = keyIndex;
		useKeyIndex = true;
	}

	public RSAPublicKeyParameters(int bits, BigInteger n, BigInteger e) {
		super(false);
		if (bits != 256) {
			throw new IllegalArgumentException("RSA public key bits error :" + bits);
		}
		// In value mode keyIndex stays 0 and n, e are stored unchecked.
		useKeyIndex = false;
		this.bits = bits;
		this.n = n;
		this.e = e;
	}

	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	@Override
	public int getBits() {
		return bits;
	}

	public BigInteger getN() {
		return n;
	}

	public BigInteger getE() {
		return e;
	}

	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}
}
