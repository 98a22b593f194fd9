/*
 * Holds RSA private key parameters for the lightweight API, either as a device key index or as the
 * full set of key components. Both constructors pass true to the superclass to mark the parameter
 * as private, and they accept only bits equal to 256. The setters change fields after construction
 * without repeating these checks.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;

import com.brineza.pboc.hsm.HSMConstant;

import java.math.BigInteger;

public class RSAPrivateKeyParameters extends AsymmetricKeyParameter implements WSTRSAKeyParams {


	private int keyIndex;
	private BigInteger n;
	private BigInteger e;
	private BigInteger d;
	private BigInteger p1;
	private BigInteger p2;
	private BigInteger q1;
	private BigInteger q2;
	private BigInteger coef;
	private int bits;

	/**
	 * Set true only by the index constructor; the component constructor sets it false and no
	 * setter changes it.
	 */
	private boolean useKeyIndex=false;
	public boolean isUseKeyIndex() {
		return useKeyIndex;
	}



	@Override
	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public BigInteger getN() {
		return n;
	}

	public void setN(BigInteger n) {
		this.n = n;
	}

	public BigInteger getE() {
		return e;
	}

	public void setE(BigInteger e) {
		this.e = e;
	}

	public BigInteger getD() {
		return d;
	}

	public void setD(BigInteger d) {
		this.d = d;
	}

	public BigInteger getP1() {
		return p1;
	}

	public void setP1(BigInteger p1) {
		this.p1 = p1;
	}

	public BigInteger getP2() {
		return p2;
	}

	public void setP2(BigInteger p2) {
		this.p2 = p2;
	}

	public BigInteger getQ1() {
		return q1;
	}

	public void setQ1(BigInteger q1) {
		this.q1 = q1;
	}

	public BigInteger getQ2() {
		return q2;
	}

	public void setQ2(BigInteger q2) {
		this.q2 = q2;
	}

	public BigInteger getCoef() {
		return coef;
	}

	public void setCoef(BigInteger coef) {
		this.coef = coef;
	}

	@Override
	public int getBits() {
		return bits;
	}

	/**
	 * Bypasses the 256-bit check that both constructors apply.
	 */
	public void setBits(int bits) {
		this.bits = bits;
	}

	/**
	 * 使用密钥索引创建RSA私钥参数
	 * 
	 * @param keyIndex 密钥索引值
	 * @param bits 密钥长度
	 */
	public RSAPrivateKeyParameters(int keyIndex, int bits) {
		super(true);
		// The accepted index range is 0 to HSMConstant.RSA_INDEX_MAX inclusive, so -1 or
		// RSA_INDEX_MAX + 1 throws.
		if (keyIndex < 0 || keyIndex > HSMConstant.RSA_INDEX_MAX) {
			throw new IllegalArgumentException("RSA private key keyindex error :" + keyIndex);
		}
		// Only 256 passes; any other value, such as 2048, throws.
		if (bits != 256) {
			throw new IllegalArgumentException("RSA private key bits error :" + bits);
		}
		this.bits = bits;
		this.keyIndex = keyIndex;
		useKeyIndex = true;
	}

	/**
	 * 使用私钥分量创建RSA私钥参数
	 * 
	 * @param bits 密钥长度
	 */
	public RSAPrivateKeyParameters(int bits,
								   BigInteger n,
								   BigInteger e,
								   BigInteger d,
								   BigInteger p1,
								   BigInteger p2,
								   BigInteger q1,
								   BigInteger q2,
								   BigInteger coef) {
		// The components are stored as given, with no null or consistency checks.
		super(true);
		useKeyIndex= false;
		if (bits != 256) {
			throw new IllegalArgumentException("RSA private key bits error :" + bits);
		}
		this.bits = bits;
		this.n = n;
		this.e = e;
		this.d = d;
		this.p1 = p1;
		this.p2 = p2;
		this.q1 = q1;
		this.q2 = q2;
		this.coef = coef;
	}

}
