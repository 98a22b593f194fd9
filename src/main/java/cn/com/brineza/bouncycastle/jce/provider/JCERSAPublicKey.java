/*
 * Holds an RSA public key as just a modulus and a public exponent, filled from engine parameters,
 * a JCA spec, another RSAPublicKey or a parsed SubjectPublicKeyInfo. Every other member is derived
 * from those two numbers: getEncoded rebuilds the X.509 structure on each call, and hashCode and
 * equals compare only the pair.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERNull;
import cn.com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.crypto.params.RSAKeyParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class JCERSAPublicKey
    implements RSAPublicKey
{
    /**
     * Fixed stream identifier for Java serialization; instances written with a different value
     * will not deserialize into this class.
     */
    static final long serialVersionUID = 2675817738516720772L;
    
    private BigInteger modulus;
    private BigInteger publicExponent;

    /**
     * Copies the two numbers out of the engine's parameter object; the key keeps no reference to
     * it.
     */
    protected JCERSAPublicKey(
        RSAKeyParameters key)
    {
        this.modulus = key.getModulus();
        this.publicExponent = key.getExponent();
    }

    protected JCERSAPublicKey(
        RSAPublicKeySpec spec)
    {
        this.modulus = spec.getModulus();
        this.publicExponent = spec.getPublicExponent();
    }

    protected JCERSAPublicKey(
        RSAPublicKey key)
    {
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
    }

    protected JCERSAPublicKey(
        SubjectPublicKeyInfo    info)
    {
        try
        {
            // getPublicKey parses the bit-string contents of the info; an IOException from that
            // parse becomes IllegalArgumentException, while a ClassCastException from the cast is
            // not converted.
            RSAPublicKeyStructure   pubKey = new RSAPublicKeyStructure((ASN1Sequence)info.getPublicKey());

            this.modulus = pubKey.getModulus();
            this.publicExponent = pubKey.getPublicExponent();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("invalid info structure in RSA public key");
        }
    }

    /**
     * return the modulus.
     *
     * @return the modulus.
     */
    public BigInteger getModulus()
    {
        return modulus;
    }

    /**
     * return the public exponent.
     *
     * @return the public exponent.
     */
    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }

    public String getAlgorithm()
    {
        return "RSA";
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        // Wraps the (modulus, exponent) structure under the rsaEncryption identifier with an
        // explicit NULL parameter, the usual X.509 form for RSA keys; a new byte array is built on
        // every call.
        SubjectPublicKeyInfo    info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()), new RSAPublicKeyStructure(getModulus(), getPublicExponent()).getDERObject());

        return info.getDEREncoded();
    }

    public int hashCode()
    {
        // XOR of the two component hashes, which stays consistent with equals because equals
        // compares exactly these two values.
        return this.getModulus().hashCode() ^ this.getPublicExponent().hashCode();
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        // Any RSAPublicKey implementation can compare equal, so a key from another provider with
        // the same modulus and exponent is equal to this one.
        if (!(o instanceof RSAPublicKey))
        {
            return false;
        }

        RSAPublicKey key = (RSAPublicKey)o;

        return getModulus().equals(key.getModulus())
            && getPublicExponent().equals(key.getPublicExponent());
    }

    public String toString()
    {
        StringBuffer    buf = new StringBuffer();
        String          nl = System.getProperty("line.separator");

        buf.append("RSA Public Key").append(nl);
        // Both numbers are printed in hexadecimal, e.g. an exponent of 65537 shows as 10001.
        buf.append("            modulus: ").append(this.getModulus().toString(16)).append(nl);
        buf.append("    public exponent: ").append(this.getPublicExponent().toString(16)).append(nl);

        return buf.toString();
    }
}
