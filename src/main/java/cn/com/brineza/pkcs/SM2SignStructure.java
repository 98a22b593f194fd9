/*
 * Holds an SM2 signature as the integers r and s, and converts it to and from a two-element DER
 * sequence.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

/**
 * SM2 signature (GM/T 0009):
 * <pre>
 * SM2Signature ::= SEQUENCE {
 *     R INTEGER,
 *     S INTEGER }
 * </pre>
 */
public class SM2SignStructure extends ASN1Encodable {

	private BigInteger r;
	private BigInteger s;

	public SM2SignStructure(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public SM2SignStructure(ASN1Sequence seq) {
		// Element 0 is read as r and element 1 as s. A sequence with fewer than two elements fails
		// here.
		this.r = DERInteger.getInstance(seq.getObjectAt(0)).getValue();
		this.s = DERInteger.getInstance(seq.getObjectAt(1)).getValue();
	}

	public BigInteger getR() {
		return r;
	}

	public BigInteger getS() {
		return s;
	}

	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// r is written before s, matching the order the sequence constructor reads them in.
		v.add(new DERInteger(r));
		v.add(new DERInteger(s));
		return new DERSequence(v);
	}
}
