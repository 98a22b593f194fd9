/*
 * Holds an RSA modulus and exponent together with a device key index and the modulus size in bits,
 * measured from the modulus itself. Every constructor ends in the four-argument one.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.RSAKeyParameters;

import java.math.BigInteger;

/**
 * <p>
 * RSA密钥参数
 * </p>
 */
public class WSTRSAKeyParameters extends RSAKeyParameters implements WSTRSAKeyParams 
{
    private int bits;//以位为单位的模的大小
	private int keyIndex;//密码机中的密钥索引

	@Override
	public int getKeyIndex() 
	{
		return this.keyIndex;
	}

	public WSTRSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		// Without an index the key is tagged 0, the value WSTJCERSAPublicKey treats as an ordinary
		// key.
		this(0,isPrivate,modulus,exponent);
	}

	public WSTRSAKeyParameters(int keyIndex, boolean isPrivate, BigInteger modulus, BigInteger exponent) 
	{
		super(isPrivate, modulus,exponent);
		this.keyIndex = keyIndex;
		// For example, a 2048-bit modulus gives bits = 2048.
		this.bits = modulus.bitLength();
	}

	public WSTRSAKeyParameters(int keyIndex, boolean isPrivate, RSAKeyParameters pub) 
	{
		// isPrivate is given explicitly rather than read from pub.
		this(keyIndex, isPrivate, pub.getModulus(), pub.getExponent());
	}
	@Override
	public int getBits() {
		return bits;
	}

	@Override
	public BigInteger getExponent() {
		return super.getExponent();
	}

	@Override
	public BigInteger getModulus() {
		return super.getModulus();
	}

}
