/*
 * Wraps or builds the ASN.1 sequence of an SM2 private key and reads the private scalar and the
 * optional public key back out of it. Both constructors only set seq, which is the sole state. The
 * getters and toASN1Object all read from seq, so a parsed key and a built key are handled the same
 * way.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1OctetString;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.ASN1TaggedObject;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.DEREncodable;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DEROctetString;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.asn1.DERTaggedObject;
import cn.com.brineza.util.BigIntegerUitl;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * SM2 private key, in the layout of the SEC 1 elliptic curve private key:
 * <pre>
 * ECPrivateKey ::= SEQUENCE {
 *     version INTEGER { ecPrivkeyVer1(1) } (ecPrivkeyVer1),
 *     privateKey OCTET STRING,                 -- d, 32 bytes
 *     parameters [0] Parameters OPTIONAL,
 *     publicKey [1] BIT STRING OPTIONAL }      -- 04 || x || y
 * </pre>
 */
public class SM2PrivateKeyStructure extends ASN1Encodable {

	private ASN1Sequence seq;

	public SM2PrivateKeyStructure(ASN1Sequence seq) {
		this.seq = seq;
	}

	public SM2PrivateKeyStructure(BigInteger key, DERBitString publicKey, ASN1Encodable parameters) {
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(new DERInteger(1));
		// The scalar is stored as exactly 32 unsigned bytes with zeros in front, so even a small
		// key takes 32 bytes.
		v.add(new DEROctetString(BigIntegerUitl.asUnsigned32ByteArray(key)));

		if (parameters != null) {
			// Parameters are added before the public key, so the tagged elements keep the [0] then
			// [1] order of the layout.
			v.add(new DERTaggedObject(true, 0, parameters));
		}

		if (publicKey != null) {
			v.add(new DERTaggedObject(true, 1, publicKey));
		}

		seq = new DERSequence(v);
	}

	public BigInteger getKey() {
		// Assumes element 1 is the OCTET STRING. A sequence of another shape fails here with a
		// ClassCastException.
		ASN1OctetString octs = (ASN1OctetString) seq.getObjectAt(1);

		// Signum 1 reads the octets as unsigned, so a first byte of 0x80 or more still gives a
		// positive key.
		return new BigInteger(1, octs.getOctets());
	}

	public DERBitString getPublicKey() {
		// Returns null when the sequence has no [1] element.
		return (DERBitString) getObjectInTag(1);
	}

	private ASN1Object getObjectInTag(int tagNo) {
		Enumeration e = seq.getObjects();

		while (e.hasMoreElements()) {
			DEREncodable obj = (DEREncodable) e.nextElement();

			if (obj instanceof ASN1TaggedObject) {
				ASN1TaggedObject tag = (ASN1TaggedObject) obj;
				if (tag.getTagNo() == tagNo) {
					// Returns the content of the first element with a matching tag, converted to
					// its DER object.
					return (ASN1Object) ((DEREncodable) tag.getObject()).getDERObject();
				}
			}
		}
		return null;
	}

	public DERObject toASN1Object() {
		return seq;
	}
}
