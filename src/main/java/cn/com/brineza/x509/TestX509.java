/*
 * Command-line driver that issues two SM2 certificates through a hardware security module. It
 * registers the provider, opens the device and a session, and exports the signing public key at
 * index 1. WSTCertificate then creates a self-signed CA certificate, with the private key referred
 * to by that index, the user ID and a password. The driver generates a 256-bit key pair at index 6
 * and has the CA sign a client certificate for it. Both certificates are written in DER form to
 * files, and finally the streams, the session and the device are closed.
 */
package cn.com.brineza.x509;

import cn.com.brineza.HSMException;
import cn.com.brineza.IHSM;
import cn.com.brineza.bouncycastle.jce.provider.BrinezaProvider;
import cn.com.brineza.ec.CommonConstants;
import cn.com.brineza.ec.ECPrivateKey;
import cn.com.brineza.ec.ECPublicKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestX509 {
    
    private static final Logger logger = LoggerFactory.getLogger(TestX509.class);
    
    
    public static void testSM2Cert(){
        Security.addProvider(new BrinezaProvider());
        
        IHSM hsm = null;
        
        OutputStream caOut = null;
        OutputStream clientOut = null;
        try {
            // The device and then the session must be opened before any key call; the finally
            // block closes them in reverse order.
            hsm = IHSM.getInstance("hsm0901");
            hsm.openDevice();
            hsm.openSession();
        
            int index = 1;
            byte[] hsmUserID = CommonConstants.HSM_DIGEST_USERID;
            String hsmPass = "11111111";
            // The literal 1 equals index, so the exported public key and the private key handles
            // below refer to the same HSM key.
            byte[] caPublicKey = hsm.SDF_ExportSignPublicKey_ECC(1);
            
            
            X509Certificate caCert = WSTCertificate.createIssuerCert(new ECPublicKey(caPublicKey, index, hsmUserID), new ECPrivateKey(index, hsmPass,hsmUserID), "SM3WithSM2");
            File caCertFile = new File("D:/test/caCertFile.cer");
            caOut = new FileOutputStream(caCertFile);
            caOut.write(caCert.getEncoded());
            
            
            /**
             * client cert
             */
            int bits = 256;
            int keyIndex = 6;
            byte[][] keys = hsm.generateKeyPair_ECC(keyIndex, bits);
            // Only the first element of the generated pair is used, as the client's public key;
            // the client key signs nothing here.
            byte[] clientPublicKey = keys[0];
            
            // The client certificate is signed with the CA's HSM key and verified against
            // caPublicKey.
            X509Certificate clientCert =  WSTCertificate.createClientCert(new ECPublicKey(clientPublicKey), new ECPublicKey(caPublicKey, index, hsmUserID), new ECPrivateKey(index, hsmPass, hsmUserID), "SM3WithSM2", new WSTCertificateInfo());
            File clientCertFile = new File("D:/test/clientCertFile.cer");
            clientOut = new FileOutputStream(clientCertFile);
            clientOut.write(clientCert.getEncoded());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }finally{
            // Each stream is closed in its own try, so a failing close still lets the other stream
            // and the HSM session be closed.
            if (null != clientOut){
                try {
                    clientOut.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
            if (null != caOut){
                try {
                    caOut.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
            
            try {
                if(null != hsm){
                    hsm.closeSession();
                    hsm.closeDevice();
                }
            } catch (HSMException e) {
                logger.error(e.getMessage(),e);
            }
        }
    }
    
    public static void main(String[] args){
        testSM2Cert();
    }
    
}
