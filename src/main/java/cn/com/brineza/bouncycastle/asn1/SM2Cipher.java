/*
 * Holds the four fields of an SM2 ciphertext and converts between them and an ASN.1 SEQUENCE. One
 * constructor reads a parsed sequence and the other wraps raw coordinates and byte arrays.
 * toASN1Object rebuilds the DER sequence in the same field order.
 */
package cn.com.brineza.bouncycastle.asn1;

import java.math.BigInteger;

/**
 * SM2 ciphertext (GM/T 0009):
 * <pre>
 * SM2Cipher ::= SEQUENCE {
 *     XCoordinate INTEGER,
 *     YCoordinate INTEGER,
 *     HASH        OCTET STRING,
 *     CipherText  OCTET STRING }
 * </pre>
 */
public class SM2Cipher extends ASN1Encodable {

	private DERInteger xCoordinate;
	private DERInteger yCoordinate;
	private ASN1OctetString hash;
	private ASN1OctetString cipherText;

	public SM2Cipher(ASN1Sequence seq) {
		// Fields are read by position 0 to 3 with no size check, and any further elements are
		// ignored.
		xCoordinate = DERInteger.getInstance(seq.getObjectAt(0));
		yCoordinate = DERInteger.getInstance(seq.getObjectAt(1));
		hash = ASN1OctetString.getInstance(seq.getObjectAt(2));
		cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3));
	}

	public SM2Cipher(BigInteger x, BigInteger y, byte[] hash, byte[] cipherText) {
		this.xCoordinate = new DERInteger(x);
		this.yCoordinate = new DERInteger(y);
		this.hash = new DEROctetString(hash);
		this.cipherText = new DEROctetString(cipherText);
	}

	public DERInteger getXCoordinate() {
		return xCoordinate;
	}

	public DERInteger getYCoordinate() {
		return yCoordinate;
	}

	public ASN1OctetString getHash() {
		return hash;
	}

	public ASN1OctetString getCipherText() {
		return cipherText;
	}

	public DERObject toASN1Object() {
		// The add order must match the positions read by the sequence constructor, or an encoding
		// will not parse back into the same fields.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(xCoordinate);
		v.add(yCoordinate);
		v.add(hash);
		v.add(cipherText);
		return new DERSequence(v);
	}
}
