/*
 * Models an SM2 private key as the ASN.1 structure SEQUENCE { INTEGER }. It can be built from a
 * BigInteger, from unsigned big-endian bytes, or from an already parsed sequence, and it is
 * serialized through toASN1Object.
 */
package cn.com.brineza.ec;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERSequence;

import java.math.BigInteger;

public class SM2PrivateKey  extends ASN1Encodable  {
	
	private DERInteger priKey;
	
	public SM2PrivateKey(ASN1Sequence seq){
		// Expects the INTEGER at position 0, which mirrors toASN1Object; any other element type
		// there makes the cast throw ClassCastException.
		priKey= (DERInteger) seq.getObjectAt(0);
	}
	public SM2PrivateKey(BigInteger priKey){
		this.priKey=new DERInteger(priKey);
	}
	public SM2PrivateKey(byte[]priKey){
		// Signum 1 keeps the value positive even when the first byte is 0x80 or higher.
		this.priKey=new DERInteger(new BigInteger(1, priKey));
	}
	@Override
	public DERObject toASN1Object() {
		 ASN1EncodableVector v = new ASN1EncodableVector();
		 v.add(priKey);
		return new DERSequence(v);
	}
	
	public DERInteger getPriKey() {
		return priKey;
	}

}
