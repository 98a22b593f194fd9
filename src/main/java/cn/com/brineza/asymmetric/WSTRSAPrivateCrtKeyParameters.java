/*
 * Carries RSA CRT private key components plus a device key index and a size in bits, exposing both
 * through WSTRSAKeyParams. Constructors differ in whether and where bits is given. The first takes
 * it before the index, the one with trailing keyBits takes it last, and the rest leave it 0, which
 * callers of getBits must allow for.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * <p>
 * RSA私钥参数
 * </p>
 */
public class WSTRSAPrivateCrtKeyParameters extends
		RSAPrivateCrtKeyParameters  implements WSTRSAKeyParams 
{
	private int bits;// 以位为单位的模的大小
	private int keyIndex;// 密码机中的密钥索引

	@Override
	public int getKeyIndex() {
		return this.keyIndex;
	}

	@Override
	public int getBits() {

		return this.bits;
	}

	/**
	 * bits precedes keyIndex here. Both are ints, so swapping them compiles silently.
	 */
	public WSTRSAPrivateCrtKeyParameters(int bits, int keyIndex, BigInteger modulus,
			BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
		this.keyIndex = keyIndex;
		this.bits = bits;
	}
	
	public WSTRSAPrivateCrtKeyParameters(int keyIndex, BigInteger modulus,
			BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
		// bits is not assigned and stays 0.
		this.keyIndex = keyIndex;
	}

	public WSTRSAPrivateCrtKeyParameters(int keyIndex,BigInteger modulus,
			BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv,int keyBits) 
	{
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
		this.keyIndex = keyIndex;
		this.bits = keyBits;
	}

	public WSTRSAPrivateCrtKeyParameters(int keyIndex, RSAPrivateCrtKeyParameters priv) 
	{
		// Copies every component from priv but no size, so bits stays 0.
		this(keyIndex, priv.getModulus(), priv.getPublicExponent(), priv.getExponent(), priv.getP(), priv.getQ(), priv.getDP(), priv.getDQ(), priv.getQInv());
	}

	public WSTRSAPrivateCrtKeyParameters(int keyIndex, BigInteger modulus)
	{
		// Only the index and modulus are kept; every other component is null.
		this(keyIndex, modulus, null, null, null, null, null, null, null);
	}

	@Override
	public BigInteger getDP() 
	{
		return super.getDP();
	}

	@Override
	public BigInteger getDQ() 
	{
		return super.getDQ();
	}

	@Override
	public BigInteger getP() 
	{
		return super.getP();
	}

	@Override
	public BigInteger getPublicExponent() {
		return super.getPublicExponent();
	}

	@Override
	public BigInteger getExponent() {
		return super.getExponent();
	}

	@Override
	public BigInteger getQ()
	{
		return super.getQ();
	}

	@Override
	public BigInteger getQInv() 
	{
		return super.getQInv();
	}
}
