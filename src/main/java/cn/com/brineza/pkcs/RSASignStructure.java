/*
 * Models an RSA signature value as the one-field ASN.1 structure SEQUENCE { INTEGER d }, holding d
 * as a BigInteger. Instances are built from a BigInteger, from a parsed sequence, or through
 * getInstance, and toASN1Object turns them back into a DER sequence for encoding.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.ASN1TaggedObject;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * 
 * eg:
 * RSASignatureValue ::= SEQUENCE { d INTEGER }
 * 
 *
 */
public class RSASignStructure extends ASN1Encodable
{
	private BigInteger d;

	public static RSASignStructure getInstance(ASN1TaggedObject asn1TaggedObject, boolean explicit)
	{
		// Unwraps the tagged object into a sequence, then hands it to the Object factory below.
		return getInstance(ASN1Sequence.getInstance(asn1TaggedObject, explicit));
	}

	public static RSASignStructure getInstance(Object obj)
	{
		if (obj instanceof RSASignStructure)
		{
			return (RSASignStructure) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new RSASignStructure((ASN1Sequence) obj);
		}

		throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
	}

	public RSASignStructure(BigInteger d)
	{
		this.d = d;
	}

	public RSASignStructure(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();

		// Only the first element is read, and it must be a DERInteger or a ClassCastException
		// results; any further elements are ignored.
		this.d = ((DERInteger) e.nextElement()).getValue();
	}

	public BigInteger getD()
	{
		return d;
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(new DERInteger(getD()));

		return new DERSequence(v);
	}
}
