/*
 * Models an SM2 public key as SEQUENCE { AlgorithmIdentifier, BIT STRING }. toASN1Object writes
 * this layout, and the sequence constructor reads it back.
 */
package cn.com.brineza.ec;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SM2PublicKey extends ASN1Encodable  {

	private DERBitString pubKey;

	public SM2PublicKey(ASN1Sequence seq){
		// Position 1 skips the AlgorithmIdentifier at position 0 and takes the BIT STRING that
		// holds the point; a different element type there fails the cast.
		pubKey= (DERBitString) seq.getObjectAt(1);
	}
	public SM2PublicKey( byte[]pubKey){
		this.pubKey=new DERBitString(pubKey);
	}
	@Override
	public DERObject toASN1Object() {
		  ASN1EncodableVector v = new ASN1EncodableVector();
		  // id-ecPublicKey is the algorithm OID, and the second OID is passed as the algorithm's
		  // parameters to name the SM2 curve.
		  DERObjectIdentifier id = new DERObjectIdentifier("1.2.840.10045.2.1");
		  DERObjectIdentifier id2 = new DERObjectIdentifier("1.2.156.10197.1.301");
		  AlgorithmIdentifier ai = new AlgorithmIdentifier(id,id2);
		  v.add(ai);
		  v.add(pubKey);
		return new DERSequence(v);
	}

	public DERBitString getPubKey() {
		return pubKey;
	}


}
