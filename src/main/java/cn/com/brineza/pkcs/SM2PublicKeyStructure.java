/*
 * Converts an SM2 public key between a java.security ECPoint and the 65-byte uncompressed point
 * held in a DER BIT STRING. Parsing checks the length and the prefix. getPublicKey and
 * toASN1Object rebuild the bytes from the point on every call.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.bouncycastle.asn1.ASN1Encodable;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.util.BigIntegerUitl;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * SM2 public key as the uncompressed point 04 || x || y (x and y 32 bytes each), the contents of
 * the BIT STRING in a SubjectPublicKeyInfo.
 */
public class SM2PublicKeyStructure extends ASN1Encodable {

	private ECPoint q;

	public SM2PublicKeyStructure(ECPoint q) {
		this.q = q;
	}

	public SM2PublicKeyStructure(DERBitString publicKey) {
		byte[] point = publicKey.getBytes();
		// Only the uncompressed form with 32-byte coordinates is accepted. Any other length or
		// first byte is refused.
		if (point.length != 65 || point[0] != 0x04) {
			throw new IllegalArgumentException("invalid SM2 public key point");
		}
		byte[] x = new byte[32];
		byte[] y = new byte[32];
		System.arraycopy(point, 1, x, 0, 32);
		System.arraycopy(point, 33, y, 0, 32);
		// Signum 1 keeps each coordinate positive whatever its top bit is.
		this.q = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
	}

	public ECPoint getQ() {
		return q;
	}

	/**
	 * @return 04 || x || y, 65 bytes
	 */
	public byte[] getPublicKey() {
		byte[] point = new byte[65];
		point[0] = 0x04;
		// Each coordinate is padded to 32 bytes, so x always starts at offset 1 and y at offset
		// 33.
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineX()), 0, point, 1, 32);
		System.arraycopy(BigIntegerUitl.asUnsigned32ByteArray(q.getAffineY()), 0, point, 33, 32);
		return point;
	}

	public DERObject toASN1Object() {
		return new DERBitString(getPublicKey());
	}
}
