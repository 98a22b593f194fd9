/*
 * Issues X.509 version 3 certificates in two forms. One is a self-signed root built from a key
 * pair. The other is a client certificate signed by a CA key, with a subject built from a
 * WSTCertificateInfo. Both creators configure the single static v3CertGen, so calls share its
 * state and should not overlap; createClientCert resets it first. Each certificate is checked for
 * current validity and its signature is verified before it is returned. main builds a fixed RSA
 * key pair from hex specs, issues a root with it and writes the DER bytes to a file.
 */
package cn.com.brineza.x509;

import cn.com.brineza.bouncycastle.jce.X509Principal;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.bouncycastle.x509.X509V1CertificateGenerator;
import cn.com.brineza.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSTCertificate {
    
    private static final Logger logger = LoggerFactory.getLogger(WSTCertificate.class);
    /*
     * create the certificate - version 1
     */
    static X509V1CertificateGenerator  v1CertGen = new X509V1CertificateGenerator();

    /*
     * create the certificate - version 3
     */
    static X509V3CertificateGenerator  v3CertGen = new X509V3CertificateGenerator();
    
    /**
     * 创建根证书
     * @param pubKey
     * @param privKey
     * @param signatureAlgorithm      "SHA1WithRSAEncryption"
     * @return
     * @throws Exception
     */
    public static X509Certificate createIssuerCert(PublicKey  pubKey, PrivateKey privKey, String signatureAlgorithm) throws Exception
    {
        // Issuer and subject are the same fixed DN, which makes the certificate self-signed.
        String issuer = "C=china, L=chengdu, O=wst, OU=dev, CN=uksmp";
        String subject = "C=china, L=chengdu, O=wst, OU=dev, CN=uksmp";
        
        Calendar notBefore = Calendar.getInstance();

        Calendar notAfter = Calendar.getInstance();
        // Validity runs from the moment of the call to the same instant ten years later.
        notAfter.add(Calendar.YEAR, 10);
        
        // The root always gets serial number 1, which the client serials, kept at 2 or above,
        // never repeat.
        v3CertGen.setSerialNumber(BigInteger.ONE);
        v3CertGen.setIssuerDN(new X509Principal(issuer));
        v3CertGen.setNotBefore(notBefore.getTime());
        v3CertGen.setNotAfter(notAfter.getTime());
        v3CertGen.setSubjectDN(new X509Principal(subject));
        v3CertGen.setPublicKey(pubKey);
        v3CertGen.setSignatureAlgorithm(signatureAlgorithm);

        // Signed with privKey under signatureAlgorithm, which must be a name the registered
        // provider knows, such as "SM3WithSM2" or "SHA1WithRSAEncryption".
        X509Certificate cert = v3CertGen.generate(privKey);
        
        // checkValidity throws if the current date falls outside the window, and verify throws if
        // privKey is not the partner of pubKey, so a mismatched pair fails here instead of
        // yielding a certificate.
        cert.checkValidity(new Date());
        cert.verify(pubKey);
        
        return cert;
    }
    
    /**
     * 创建 client cert
     * @param pubKey
     * @param caPubKey
     * @param caPrivKey
     * @param signatureAlgorithm
     * @param certInfo
     * @return
     * @throws Exception
     */
    public static X509Certificate createClientCert(PublicKey  pubKey, PublicKey  caPubKey, PrivateKey caPrivKey, String signatureAlgorithm, WSTCertificateInfo certInfo) throws Exception
    {
        // Matches the subject DN that createIssuerCert uses, which ties client certificates to
        // that root by name.
        String issuer = "C=china, L=chengdu, O=wst, OU=dev, CN=uksmp";
        
        // Hashtable rejects null values, so every certInfo field read below must be non-null or
        // put throws NullPointerException.
        Hashtable attrs = new Hashtable();
        Vector order = new Vector();
        attrs.put(X509Principal.C, certInfo.getC());
        attrs.put(X509Principal.O, certInfo.getO());
        attrs.put(X509Principal.L, certInfo.getL());
        attrs.put(X509Principal.CN, certInfo.getCn());
        attrs.put(X509Principal.EmailAddress, certInfo.getEmail());
        
        // The Vector fixes the order of the subject's name parts (C, O, L, CN, then email)
        // regardless of the Hashtable's iteration order.
        order.addElement(X509Principal.C);
        order.addElement(X509Principal.O);
        order.addElement(X509Principal.L);
        order.addElement(X509Principal.CN);
        order.addElement(X509Principal.EmailAddress);
        
        Calendar notBefore = Calendar.getInstance();

        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 10);
        
        // Clears whatever the previous call left in the shared generator before every field is set
        // again.
        v3CertGen.reset();
        // Each client cert gets a random 64-bit serial plus 2, so never the root's serial 1.
        v3CertGen.setSerialNumber(new BigInteger(64, new SecureRandom()).add(BigInteger.TWO));
        v3CertGen.setIssuerDN(new X509Principal(issuer));
        v3CertGen.setNotBefore(notBefore.getTime());
        v3CertGen.setNotAfter(notAfter.getTime());
        // The subject comes from certInfo, while the key being certified is pubKey, not the CA
        // key.
        v3CertGen.setSubjectDN(new X509Principal(order, attrs));
        v3CertGen.setPublicKey(pubKey);
        v3CertGen.setSignatureAlgorithm(signatureAlgorithm);

        // Signed by the CA key, so the verify that follows must use caPubKey; the client key would
        // make it throw.
        X509Certificate cert = v3CertGen.generate(caPrivKey);
        
        cert.checkValidity(new Date());
        cert.verify(caPubKey);
     
        return cert;
    }
    
    /**
     * Demonstration entry point that registers the provider and then builds an RSA root
     * certificate from the fixed key below.
     */
    public static void main(String[] args){
        Security.addProvider(new BrinezaProvider());
        
        // The public and private specs share the same modulus and public exponent. The CRT spec
        // takes, in order, the modulus, public exponent, private exponent, the two primes, the two
        // prime exponents and the CRT coefficient.
        RSAPublicKeySpec       caPubKeySpec = new RSAPublicKeySpec(
                        new BigInteger("b259d2d6e627a768c94be36164c2d9fc79d97aab9253140e5bf17751197731d6f7540d2509e7b9ffee0a70a6e26d56e92d2edd7f85aba85600b69089f35f6bdbf3c298e05842535d9f064e6b0391cb7d306e0a2d20c4dfb4e7b49a9640bdea26c10ad69c3f05007ce2513cee44cfe01998e62b6c3637d3fc0391079b26ee36d5", 16), 
                        new BigInteger("11", 16));
        RSAPrivateCrtKeySpec   caPrivKeySpec = new RSAPrivateCrtKeySpec(
                        new BigInteger("b259d2d6e627a768c94be36164c2d9fc79d97aab9253140e5bf17751197731d6f7540d2509e7b9ffee0a70a6e26d56e92d2edd7f85aba85600b69089f35f6bdbf3c298e05842535d9f064e6b0391cb7d306e0a2d20c4dfb4e7b49a9640bdea26c10ad69c3f05007ce2513cee44cfe01998e62b6c3637d3fc0391079b26ee36d5", 16),
                        new BigInteger("11",16), 
                        new BigInteger("92e08f83cc9920746989ca5034dcb384a094fb9c5a6288fcc4304424ab8f56388f72652d8fafc65a4b9020896f2cde297080f2a540e7b7ce5af0b3446e1258d1dd7f245cf54124b4c6e17da21b90a0ebd22605e6f45c9f136d7a13eaac1c0f7487de8bd6d924972408ebb58af71e76fd7b012a8d0e165f3ae2e5077a8648e619",16),
                        new BigInteger("f75e80839b9b9379f1cf1128f321639757dba514642c206bbbd99f9a4846208b3e93fbbe5e0527cc59b1d4b929d9555853004c7c8b30ee6a213c3d1bb7415d03",16),
                        new BigInteger("b892d9ebdbfc37e397256dd8a5d3123534d1f03726284743ddc6be3a709edb696fc40c7d902ed804c6eee730eee3d5b20bf6bd8d87a296813c87d3b3cc9d7947",16),
                        new BigInteger("1d1a2d3ca8e52068b3094d501c9a842fec37f54db16e9a67070a8b3f53cc03d4257ad252a1a640eadd603724d7bf3737914b544ae332eedf4f34436cac25ceb5",16),
                        new BigInteger("6c929e4e81672fef49d9c825163fec97c4b7ba7acb26c0824638ac22605d7201c94625770984f78a56e6e25904fe7db407099cad9b14588841b94f5ab498dded",16),
                        new BigInteger("dae7651ee69ad1d081ec5e7188ae126f6004ff39556bde90e0b870962fa7b926d070686d8244fe5a9aa709a95686a104614834b0ada4b10f53197a5cb4c97339",16));
        
        OutputStream os = null;
        try {
            // The KeyFactory is requested from the provider by name, so the addProvider call above
            // must run first or NoSuchProviderException is thrown.
            KeyFactory fact = KeyFactory.getInstance("RSA", BrinezaProvider.PROVIDER_NAME);
            PrivateKey caPrivKey = fact.generatePrivate(caPrivKeySpec);
            PublicKey caPubKey = fact.generatePublic(caPubKeySpec);
            X509Certificate caCert = WSTCertificate.createIssuerCert(caPubKey, caPrivKey, "SHA1WithRSAEncryption");
            
            File caCertFile = new File("E:/test/caCertFile.cer");
            os = new FileOutputStream(caCertFile);
            os.write(caCert.getEncoded());
            
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            logger.error(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }finally{
            // The stream is closed only if it was opened, and a failure to close is logged, not
            // rethrown.
            if (null != os){
                try {
                    os.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
    }
}
