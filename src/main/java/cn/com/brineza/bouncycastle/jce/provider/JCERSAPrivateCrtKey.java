/*
 * Holds an RSA private key together with its Chinese Remainder Theorem values (public exponent,
 * primes p and q, their exponents and the CRT coefficient) and presents it through the JCA
 * RSAPrivateCrtKey interface. Constructors fill the fields from a crypto-layer parameters object,
 * a key spec, another RSAPrivateCrtKey or a decoded PKCS#8 structure; the modulus and private
 * exponent live in inherited fields. getEncoded rebuilds the ASN.1 RSAPrivateKey from the getters
 * and wraps it in a PrivateKeyInfo, so every construction path yields the same DER output. equals
 * and hashCode also go through the getters, which lets keys compare equal across implementations.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERNull;
import cn.com.brineza.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.brineza.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cn.com.brineza.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * A provider representation for a RSA private key, with CRT factors included.
 */
public class JCERSAPrivateCrtKey
    extends JCERSAPrivateKey
    implements RSAPrivateCrtKey
{
    /**
     * Fixed serial version so that serialized instances stay readable; changing it makes
     * previously serialized keys fail to deserialize.
     */
    static final long serialVersionUID = 7834723820638524718L;
    
    /**
     * These are the CRT components; each constructor sets all six, and nothing in this class
     * changes them afterwards.
     */
    private BigInteger  publicExponent;
    private BigInteger  primeP;
    private BigInteger  primeQ;
    private BigInteger  primeExponentP;
    private BigInteger  primeExponentQ;
    private BigInteger  crtCoefficient;

    /**
     * construct a private key from it's cn.com.brineza.bouncycastle.crypto equivalent.
     *
     * @param key the parameters object representing the private key.
     */
    protected JCERSAPrivateCrtKey(
        RSAPrivateCrtKeyParameters key)
    {
        // The superclass constructor receives the whole parameters object; this constructor then
        // takes only the CRT extras, with DP, DQ and QInv becoming the two prime exponents and the
        // coefficient.
        super(key);

        this.publicExponent = key.getPublicExponent();
        this.primeP = key.getP();
        this.primeQ = key.getQ();
        this.primeExponentP = key.getDP();
        this.primeExponentQ = key.getDQ();
        this.crtCoefficient = key.getQInv();
    }

    /**
     * construct a private key from an RSAPrivateCrtKeySpec
     *
     * @param spec the spec to be used in construction.
     */
    protected JCERSAPrivateCrtKey(
        RSAPrivateCrtKeySpec spec)
    {
        // The implicit no-argument superclass constructor runs first, so the inherited modulus and
        // privateExponent fields are assigned here directly.
        this.modulus = spec.getModulus();
        this.publicExponent = spec.getPublicExponent();
        this.privateExponent = spec.getPrivateExponent();
        this.primeP = spec.getPrimeP();
        this.primeQ = spec.getPrimeQ();
        this.primeExponentP = spec.getPrimeExponentP();
        this.primeExponentQ = spec.getPrimeExponentQ();
        this.crtCoefficient = spec.getCrtCoefficient();
    }

    /**
     * construct a private key from another RSAPrivateCrtKey.
     *
     * @param key the object implementing the RSAPrivateCrtKey interface.
     */
    protected JCERSAPrivateCrtKey(
        RSAPrivateCrtKey key)
    {
        // Accepts any RSAPrivateCrtKey implementation and produces a key of this class holding the
        // same values.
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
        this.privateExponent = key.getPrivateExponent();
        this.primeP = key.getPrimeP();
        this.primeQ = key.getPrimeQ();
        this.primeExponentP = key.getPrimeExponentP();
        this.primeExponentQ = key.getPrimeExponentQ();
        this.crtCoefficient = key.getCrtCoefficient();
    }

    /**
     * construct an RSA key from a private key info object.
     */
    protected JCERSAPrivateCrtKey(
        PrivateKeyInfo  info)
    {
        // The PKCS#8 private key field must hold an ASN.1 sequence; otherwise the cast throws
        // ClassCastException before RSAPrivateKeyStructure parses anything.
        this(new RSAPrivateKeyStructure((ASN1Sequence)info.getPrivateKey()));
    }

    /**
     * construct an RSA key from a ASN.1 RSA private key object.
     */
    protected JCERSAPrivateCrtKey(
        RSAPrivateKeyStructure  key)
    {
        this.modulus = key.getModulus();
        this.publicExponent = key.getPublicExponent();
        this.privateExponent = key.getPrivateExponent();
        // The ASN.1 field names map onto the JCA ones: prime1 and prime2 are p and q, exponent1
        // and exponent2 are their prime exponents, and coefficient is the CRT coefficient.
        this.primeP = key.getPrime1();
        this.primeQ = key.getPrime2();
        this.primeExponentP = key.getExponent1();
        this.primeExponentQ = key.getExponent2();
        this.crtCoefficient = key.getCoefficient();
    }

    /**
     * return the encoding format we produce in getEncoded().
     *
     * @return the encoding format we produce in getEncoded().
     */
    public String getFormat()
    {
        // Always matches getEncoded, which returns a DER-encoded PrivateKeyInfo.
        return "PKCS#8";
    }

    /**
     * Return a PKCS8 representation of the key. The sequence returned
     * represents a full PrivateKeyInfo object.
     *
     * @return a PKCS8 representation of the key.
     */
    public byte[] getEncoded()
    {
        // The algorithm identifier is rsaEncryption with an explicit NULL parameter. The inner
        // RSAPrivateKey is built from the getters in the order n, e, d, p, q, dP, dQ, qInv, so a
        // subclass that overrides a getter changes the encoding as well.
        PrivateKeyInfo          info = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull()), new RSAPrivateKeyStructure(getModulus(), getPublicExponent(), getPrivateExponent(), getPrimeP(), getPrimeQ(), getPrimeExponentP(), getPrimeExponentQ(), getCrtCoefficient()).getDERObject());

        // DER gives one fixed byte form for a given set of values, so two keys with equal fields
        // encode identically.
        return info.getDEREncoded();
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

    /**
     * return the prime P.
     *
     * @return the prime P.
     */
    public BigInteger getPrimeP()
    {
        return primeP;
    }

    /**
     * return the prime Q.
     *
     * @return the prime Q.
     */
    public BigInteger getPrimeQ()
    {
        return primeQ;
    }

    /**
     * return the prime exponent for P.
     *
     * @return the prime exponent for P.
     */
    public BigInteger getPrimeExponentP()
    {
        return primeExponentP;
    }

    /**
     * return the prime exponent for Q.
     *
     * @return the prime exponent for Q.
     */
    public BigInteger getPrimeExponentQ()
    {
        return primeExponentQ;
    }

    /**
     * return the CRT coefficient.
     *
     * @return the CRT coefficient.
     */
    public BigInteger getCrtCoefficient()
    {
        return crtCoefficient;
    }

    public int hashCode()
    {
        // Only n, e and d feed the hash; keys that are equal under equals always share these three
        // values, so equal keys get equal hash codes even though equals checks more fields.
        return this.getModulus().hashCode()
               ^ this.getPublicExponent().hashCode()
               ^ this.getPrivateExponent().hashCode();
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        // Any RSAPrivateCrtKey may match, not just this class, but an RSAPrivateKey without the
        // CRT interface never does.
        if (!(o instanceof RSAPrivateCrtKey))
        {
            return false;
        }

        RSAPrivateCrtKey key = (RSAPrivateCrtKey)o;

        // All eight values must match, and the && chain stops at the first difference.
        return this.getModulus().equals(key.getModulus())
         && this.getPublicExponent().equals(key.getPublicExponent())
         && this.getPrivateExponent().equals(key.getPrivateExponent())
         && this.getPrimeP().equals(key.getPrimeP())
         && this.getPrimeQ().equals(key.getPrimeQ())
         && this.getPrimeExponentP().equals(key.getPrimeExponentP())
         && this.getPrimeExponentQ().equals(key.getPrimeExponentQ())
         && this.getCrtCoefficient().equals(key.getCrtCoefficient());
    }

    public String toString()
    {
        StringBuffer    buf = new StringBuffer();
        // Lines end with the platform separator, so the text differs between systems; each value
        // is printed in lowercase hexadecimal through toString(16).
        String          nl = System.getProperty("line.separator");

        buf.append("RSA Private CRT Key").append(nl);
        buf.append("            modulus: ").append(this.getModulus().toString(16)).append(nl);
        buf.append("    public exponent: ").append(this.getPublicExponent().toString(16)).append(nl);
        buf.append("   private exponent: ").append(this.getPrivateExponent().toString(16)).append(nl);
        buf.append("             primeP: ").append(this.getPrimeP().toString(16)).append(nl);
        buf.append("             primeQ: ").append(this.getPrimeQ().toString(16)).append(nl);
        buf.append("     primeExponentP: ").append(this.getPrimeExponentP().toString(16)).append(nl);
        buf.append("     primeExponentQ: ").append(this.getPrimeExponentQ().toString(16)).append(nl);
        buf.append("     crtCoefficient: ").append(this.getCrtCoefficient().toString(16)).append(nl);

        return buf.toString();
    }
}
