/*
 * Holds an SM2 ciphertext with the point coordinates as integers and encodes it as a DER sequence.
 * Values are set once in the constructor and read back through the getters or toASN1Object.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DEROctetString;
import cn.com.brineza.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * SM2 ciphertext with the point as integers: C is the ciphertext, M the SM3 hash. Encoded in the
 * GM/T 0009 order SEQUENCE { x INTEGER, y INTEGER, M OCTET STRING, C OCTET STRING }.
 */
public class SM2CipherStructure extends ASN1Encodable {

	private BigInteger x;
	private BigInteger y;
	private byte[] c;
	private byte[] m;

	/**
	 * The arguments come in the order c then m, which differs from the encoding order, where M
	 * precedes C.
	 */
	public SM2CipherStructure(BigInteger x, BigInteger y, byte[] c, byte[] m) {
		this.x = x;
		this.y = y;
		this.c = c;
		this.m = m;
	}

	public BigInteger getX() {
		return x;
	}

	public BigInteger getY() {
		return y;
	}

	public byte[] getC() {
		return c;
	}

	public byte[] getM() {
		return m;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(x));
		v.add(new DERInteger(y));
		// M is written before C whatever the constructor order is. Swapping these two lines would
		// change the bytes other parties parse.
		v.add(new DEROctetString(m));
		v.add(new DEROctetString(c));
		return new DERSequence(v);
	}
}
