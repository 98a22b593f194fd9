/*
 * Assembles an X.509 v3 TBSCertificate from setter calls, signs its DER encoding through the
 * provider named by BrinezaProvider.PROVIDER_NAME with a key object built from an alias, and wraps
 * TBS, algorithm identifier and signature into a certificate object. The setters fill the shared
 * tbsGen and extGenerator. setSignatureAlgorithm must run before generate, which relies on the
 * sigOID, signatureAlgorithm and sigAlgId it stores. generate resolves the alias before building
 * the TBS, so a public key filled in for an SM2 alias reaches the certificate.
 */
package cn.com.brineza.bouncycastle.x509;

import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.asymmetric.WSTJCERSAPrivateCtrKey;
import cn.com.brineza.asymmetric.WSTRSAPrivateCrtKeyParameters;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1InputStream;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.DEREncodable;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.asn1.x509.TBSCertificateStructure;
import cn.com.brineza.bouncycastle.asn1.x509.Time;
import cn.com.brineza.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cn.com.brineza.bouncycastle.asn1.x509.X509CertificateStructure;
import cn.com.brineza.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import cn.com.brineza.bouncycastle.asn1.x509.X509Name;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.bouncycastle.jce.provider.X509CertificateObject;
import cn.com.brineza.util.SM2Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

/**
 * class to produce an X.509 Version 3 certificate signed by a key held in the HSM.
 * <p>
 * The signing key is named by its key store alias: "SM2n" is the device's SM2 key at index n,
 * "RSAn" the device's RSA key at index n. The signature is made by the wstJCE provider.
 */
public class WSTX509V3CertificateGenerator
{
    /**
     * Accumulates TBS fields across calls and is never reset, so a second generate reuses
     * everything set before.
     */
    private V3TBSCertificateGenerator   tbsGen;
    private DERObjectIdentifier         sigOID;
    /**
     * The same identifier goes both inside the TBS and into the outer certificate, so the two
     * always agree.
     */
    private AlgorithmIdentifier         sigAlgId;
    private String                      signatureAlgorithm;
    private X509ExtensionsGenerator     extGenerator;
    /**
     * Last key given to setPublicKey, including one set by getDeviceKey; its type decides whether
     * an RSA alias can be signed.
     */
    private PublicKey                   publicKey;

    public WSTX509V3CertificateGenerator()
    {
        tbsGen = new V3TBSCertificateGenerator();
        extGenerator = new X509ExtensionsGenerator();
    }

    /**
     * set the serial number for the certificate.
     */
    public void setSerialNumber(
        BigInteger      serialNumber)
    {
        // Zero and negative values are rejected: 0 throws, 1 is accepted.
        if (serialNumber.compareTo(BigInteger.ZERO) <= 0)
        {
            throw new IllegalArgumentException("serial number must be a positive integer");
        }

        tbsGen.setSerialNumber(new DERInteger(serialNumber));
    }

    /**
     * Set the issuer distinguished name - the issuer is the entity whose private key is used to sign the
     * certificate.
     */
    public void setIssuerDN(
        X509Name   issuer)
    {
        tbsGen.setIssuer(issuer);
    }

    public void setNotBefore(
        Date    date)
    {
        tbsGen.setStartDate(new Time(date));
    }

    public void setNotAfter(
        Date    date)
    {
        tbsGen.setEndDate(new Time(date));
    }

    /**
     * Set the subject distinguished name. The subject describes the entity associated with the public key.
     */
    public void setSubjectDN(
        X509Name   subject)
    {
        tbsGen.setSubject(subject);
    }

    /**
     * Set the subject public key. A null key is accepted: generate then takes the public key of
     * the device's SM2 key that the alias names.
     */
    public void setPublicKey(
        PublicKey       key)
        throws IllegalArgumentException
    {
        this.publicKey = key;
        // A null key leaves whatever SubjectPublicKeyInfo tbsGen already holds untouched.
        if (key == null)
        {
            return;
        }

        try
        {
            // The key's encoded form is parsed back as a SubjectPublicKeyInfo; if that fails, the
            // key has already been stored in publicKey before the exception is thrown.
            tbsGen.setSubjectPublicKeyInfo(
                       SubjectPublicKeyInfo.getInstance(new ASN1InputStream(key.getEncoded()).readObject()));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("unable to process key - " + e.toString());
        }
    }

    /**
     * Set the signature algorithm. This can be either a name or an OID, names
     * are treated as case insensitive.
     *
     * @param signatureAlgorithm string representation of the algorithm name.
     */
    public void setSignatureAlgorithm(
        String  signatureAlgorithm)
    {
        this.signatureAlgorithm = signatureAlgorithm;

        try
        {
            // Known names map to their OID; any other string is tried as dotted OID text, and text
            // that is not an OID fails here.
            sigOID = X509Util.getAlgorithmOID(signatureAlgorithm);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Unknown signature type requested: " + signatureAlgorithm);
        }

        // Parameters depend on both the OID and the name, e.g. an ECDSA OID gets no parameters and
        // a PSS name gets explicit PSS parameters.
        sigAlgId = X509Util.getSigAlgID(sigOID, signatureAlgorithm);

        tbsGen.setSignature(sigAlgId);
    }

    /**
     * add a given extension field for the standard extensions tag (tag 3)
     */
    public void addExtension(
        DERObjectIdentifier oid,
        boolean             critical,
        DEREncodable        value)
    {
        // Extensions are only collected here and are added to the TBS when generate runs, and only
        // if any exist.
        extGenerator.addExtension(oid, critical,  value);
    }

    /**
     * generate an X509 certificate, based on the current issuer and subject, signed through the
     * wstJCE provider with the device key that the alias names ("SM2n" or "RSAn").
     */
    public X509Certificate generate(
        String          alias)
        throws CertificateEncodingException, IllegalStateException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeyException
    {
        // Resolved before generateTbsCert so that a public key set for an SM2 alias is already in
        // tbsGen.
        PrivateKey key = getDeviceKey(alias);
        TBSCertificateStructure tbsCert = generateTbsCert();
        byte[] signature;

        try
        {
            // A null SecureRandom makes the Signature use its own source of randomness; an
            // IOException from DER encoding of the TBS is wrapped as a certificate encoding error.
            signature = X509Util.calculateSignature(sigOID, signatureAlgorithm, BrinezaProvider.PROVIDER_NAME, key, null, tbsCert);
        }
        catch (IOException e)
        {
            throw new ExtCertificateEncodingException("exception encoding TBS cert", e);
        }

        try
        {
            // Only a CertificateParsingException is expected from building the certificate object,
            // and it is wrapped the same way.
            return generateJcaObject(tbsCert, signature);
        }
        catch (CertificateParsingException e)
        {
            throw new ExtCertificateEncodingException("exception producing certificate object", e);
        }
    }

    /**
     * The private key standing for the device key of the alias; an SM2 alias without a public key
     * set also sets the device's public key of that index.
     */
    private PrivateKey getDeviceKey(
        String          alias)
    {
        if (alias.startsWith("SM2"))
        {
            // The text after the prefix is the index, e.g. "SM27" gives 7; text that is not a
            // number throws NumberFormatException out of generate.
            int index = Integer.parseInt(alias.substring(3));
            if (publicKey == null)
            {
                // Only runs when no key was set, so an explicitly set public key wins even if it
                // differs from the device key at that index.
                setPublicKey(new JCESM2PublicKey(new SM2PublicKeyParameters(index, SM2Util.BITS)));
            }
            return new JCESM2PrivateKey(new SM2PrivateKeyParameters(index, SM2Util.BITS));
        }
        else if (alias.startsWith("RSA"))
        {
            int index = Integer.parseInt(alias.substring(3));
            // An RSA alias needs an RSA public key from setPublicKey; a stored SM2 key fails this
            // check as well.
            if (!(publicKey instanceof RSAPublicKey))
            {
                throw new IllegalStateException("no RSA public key set for alias " + alias);
            }
            // the device signs with its own key at the index; only the modulus and public
            // exponent are known here
            RSAPublicKey rsaKey = (RSAPublicKey)publicKey;
            BigInteger zero = BigInteger.ZERO;
            // The key size is the modulus bit length, e.g. a 2048-bit modulus gives 2048.
            return new WSTJCERSAPrivateCtrKey(new WSTRSAPrivateCrtKeyParameters(rsaKey.getModulus().bitLength(), index,
                rsaKey.getModulus(), rsaKey.getPublicExponent(), zero, zero, zero, zero, zero, zero));
        }

        throw new IllegalArgumentException("unknown key alias: " + alias);
    }

    private TBSCertificateStructure generateTbsCert()
    {
        // With no extensions added, the TBS carries no extensions field at all.
        if (!extGenerator.isEmpty())
        {
            tbsGen.setExtensions(extGenerator.generate());
        }

        return tbsGen.generateTBSCertificate();
    }

    private X509Certificate generateJcaObject(TBSCertificateStructure tbsCert, byte[] signature)
        throws CertificateParsingException
    {
        // Outer certificate SEQUENCE order is fixed: TBS, signature algorithm identifier,
        // signature as a BIT STRING.
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(tbsCert);
        v.add(sigAlgId);
        v.add(new DERBitString(signature));

        return new X509CertificateObject(new X509CertificateStructure(new DERSequence(v)));
    }
}
