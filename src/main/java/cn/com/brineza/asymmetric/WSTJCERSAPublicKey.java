/*
 * Wraps an RSA public key as a JCE key that also carries a key index, so keys held inside the
 * cryptographic device can be told apart from ordinary ones. The index is taken only from a
 * WSTRSAKeyParameters passed to the public constructor, and the other constructors leave it 0. A
 * zero index keeps the base class's equals and toString. Any other value, including the -1 the
 * generators set, switches both methods to versions that use the index.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import cn.com.brineza.bouncycastle.jce.provider.JCERSAPublicKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * <p>
 * RSA公钥封装
 * </p>
 */
public class WSTJCERSAPublicKey extends JCERSAPublicKey implements WSTKeyParams{

	private static final long serialVersionUID = 1L;
	
	private int keyIndex;

	@Override
	public int getKeyIndex()
	{
		return this.keyIndex;
	}

	public WSTJCERSAPublicKey(RSAKeyParameters key) {
		super(key);
		// Plain RSAKeyParameters carry no index, so keyIndex stays at its default 0 and the key
		// behaves as an ordinary one.
		if(key instanceof  WSTRSAKeyParameters)
			this.keyIndex = ((WSTRSAKeyParameters)key).getKeyIndex();
	}

	WSTJCERSAPublicKey(RSAPublicKeySpec spec)
	{
		super(spec);
	}

	WSTJCERSAPublicKey(RSAPublicKey key)
	{
		super(key);
	}

	WSTJCERSAPublicKey(SubjectPublicKeyInfo info) {
		super(info);
	}

	@Override
	public BigInteger getModulus() {
		return super.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return super.getPublicExponent();
	}

	@Override
	public String getAlgorithm() {
		return super.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return super.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return super.getEncoded();
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(0 == this.keyIndex)
		{
			return super.equals(o);
		}	
	    
	    if (o == this)
	    {
	        return true;
	    }

	    if (!(o instanceof WSTJCERSAPublicKey))
	    {
	        return false;
	    }

	    WSTJCERSAPublicKey key = (WSTJCERSAPublicKey)o;

	    // With a nonzero index, two keys with the same modulus and exponent are still unequal if
	    // their indexes differ.
	    return this.getModulus().equals(key.getModulus()) && this.getPublicExponent().equals(key.getPublicExponent()) && this.getKeyIndex() == key.getKeyIndex();
	}
	
	@Override
	public String toString() 
	{
		if(0 == this.keyIndex)
		{
			return super.toString();
		}
		
		return "密码机内部RSA公钥[ KeyIndex = " + this.keyIndex + " ]";
	}
}
