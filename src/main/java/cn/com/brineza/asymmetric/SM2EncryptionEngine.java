/*
 * Performs SM2 encryption and decryption behind the block-cipher interface by handing the actual
 * work to the device that WSTFactory returns. init stores the key and a direction flag.
 * processBlock then chooses the operation by the key's class: a private key decrypts DER-encoded
 * SM2Cipher input, and a public key encrypts and returns a DER-encoded SM2Cipher. Each path either
 * names a key held in the device by index or passes the raw key material. Each path borrows a
 * Client from the shared static service and returns it in a finally block.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.SM2Cipher;
import cn.com.brineza.bouncycastle.crypto.AsymmetricBlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.commom.Constants;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.Debug;

import com.brineza.WSTFactory;
import com.brineza.bean.GlobalData;
import com.brineza.bean.SM2refCipher;
import com.brineza.bean.SM2refPrivateKey;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.exception.CryptoException;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.IOException;
import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM2EncryptionEngine implements AsymmetricBlockCipher {

    private static final Logger logger = LoggerFactory.getLogger(SM2EncryptionEngine.class);
    /**
     * Set by init and null before it. processBlock refuses to run while it is null.
     */
    private WSTSM2KeyParams  key;
    /**
     * Read only by the two block-size getters. processBlock picks encrypt or decrypt from the
     * key's class, not from this flag.
     */
    private boolean          encrypt;
    /**
     * Static, so every engine instance borrows and releases clients through this one service.
     */
    private static HSMJCEApiService  service = new HSMJCEApiServiceImp();

    @Override
    public void init(boolean forEncryption, CipherParameters param) {

        // The random source inside ParametersWithRandom is dropped. The cast throws
        // ClassCastException when the wrapped or direct parameters are not a WSTSM2KeyParams.
        if (param instanceof ParametersWithRandom) {
            ParametersWithRandom rParam = (ParametersWithRandom) param;

            key = (WSTSM2KeyParams) rParam.getParameters();
        } else {
            key = (WSTSM2KeyParams) param;
        }

        this.encrypt = forEncryption;
    }

    @Override
    public int getInputBlockSize() {
        if (encrypt) {
            // The sizes swap between directions, so the output size of encryption (65536) is the
            // input size of decryption.
            return 64512;
        } else {
            return 65536;
        }
    }

    @Override
    public int getOutputBlockSize() {
        if (encrypt) {
            return 65536;
        } else {
            return 64512;
        }
    }

    @Override
    public byte[] processBlock(byte[] in, int inOff, int inLen) {
        if (key == null) {
            throw new IllegalStateException("SM2 engine not initialised");
        }
        in = ByteArrayUtil.getSubArray(in, inOff, inLen);

        IWSTCrypto device;
		try {
			device = WSTFactory.getInstance();
		} catch (Exception e) {
			// Any failure to obtain the device is rethrown with only its message kept.
			throw new RuntimeCryptoException(e.getMessage());
		}
        
        // Stays null until a branch borrows a client. Each branch releases it in finally and only
        // logs release errors, so a release failure never hides the result or the original
        // exception.
        Client client = null;
        int keyIndex = key.getKeyIndex();

        // Any key that is not a private key is cast to SM2PublicKeyParameters below. Another
        // WSTSM2KeyParams type would fail there with ClassCastException.
        if (key instanceof SM2PrivateKeyParameters) {
            SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters) key;
            SM2refCipher cipher;
            SM2Cipher sm2cipher = null;
            try {
                // The ciphertext must be a DER SEQUENCE in SM2Cipher form. An IOException while
                // parsing becomes RuntimeCryptoException, and a non-sequence object fails the
                // cast.
                sm2cipher = new SM2Cipher((ASN1Sequence) ASN1Object.fromByteArray(in));
            } catch (IOException e1) {
                throw new RuntimeCryptoException(e1.getMessage());
            }
            // getSM2RefCipher yields null if any field fails to convert. That null is passed on to
            // the device unchanged.
            cipher = getSM2RefCipher(sm2cipher);
            byte[] out = null;
            // Index mode makes the device decrypt with its stored key number keyIndex. Otherwise d
            // is converted and sent with the request.
            if (keyParam.isUseKeyIndex()) {
                try {
					client = service.getClient();
					out = device.sm2Decrypt(keyIndex, cipher,client);
				} catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
                    logger.error(String.valueOf(cipher));
                    logger.error(Constants.STAR_SEGMENTATION);
                    GlobalData.logger.severe("sm2PrivateKeyDecryption error:" + e.getMessage());
               		throw new RuntimeCryptoException(e.getMessage());
				}finally{
					try {
						service.releaseClient(client);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}

            } else {
                byte[] d = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD());
                SM2refPrivateKey privateKey = new SM2refPrivateKey(d);

                try {
					client = service.getClient();
					out = device.sm2Decrypt(privateKey, cipher,client);
				} catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PrivateKeyDecryption error");
                    logger.error(String.valueOf(cipher));
                    logger.error(Constants.STAR_SEGMENTATION);
                    GlobalData.logger.severe("sm2PrivateKeyDecryption error:" + e.getMessage());
                    throw new RuntimeCryptoException(e.getMessage());
				}finally{
					try {
						service.releaseClient(client);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
            }
            return out;
        } else {
            SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters) key;
            SM2refCipher cipher = null;
            if (keyParam.isUseKeyIndex()) {
                try {
                    client = service.getClient();
                    // Index mode first reads the stored public key from the device and then
                    // encrypts with it, using the same client for both calls. Only CryptoException
                    // is wrapped here; other exceptions pass through unwrapped, though the client
                    // is still released.
                    SM2refPublicKey pk = device.getSM2PublicKey(keyIndex,client);
                    cipher = device.sm2Encrypt(pk, in,client);
                } catch (CryptoException e) {
                    Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
                    logger.error(Constants.STAR_SEGMENTATION);
                    GlobalData.logger.severe("sm2PublicKeyEncryption error:" + e.getMessage());
                    throw new RuntimeCryptoException(e.getMessage());
				}finally{
					try {
						service.releaseClient(client);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
            } else {
                // Raw-key mode sends both coordinates, each converted with asUnsigned32ByteArray.
                byte[] x = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX());
                byte[] y = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY());
                SM2refPublicKey publicKey = new SM2refPublicKey(x, y);

                try {
					client = service.getClient();
					cipher = device.sm2Encrypt(publicKey, in, client);
				} catch (Exception e) {
                    Debug.println(Debug.ERROR, "sm2PublicKeyEncryption error");
                    logger.error(publicKey.toString());
                    logger.error(Constants.STAR_SEGMENTATION);
                    GlobalData.logger.severe("sm2PublicKeyEncryption error:" + e.getMessage());
                    throw new RuntimeCryptoException(e.getMessage());
				}finally{
					try {
						service.releaseClient(client);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
            }

            Debug.println(Debug.DEBUG_LEVEL, "cipher info");

            // The device's result is re-encoded as DER; change2asn1 returns null if that encoding
            // fails.
            return change2asn1(cipher);
        }
    }

 

    /**
     * Turns a parsed ASN.1 SM2Cipher into the device's cipher bean. A null argument, or any
     * exception while reading fields, gives null; the exception is only logged.
     */
    private SM2refCipher getSM2RefCipher(SM2Cipher sm2cipher) {
        byte[] y;
        byte[] x;
        byte[] hash;
        byte[] cipherText;

        SM2refCipher cipher = null;
        if (null != sm2cipher) {
            try {
                y = BigIntegerUitl.asUnsigned32ByteArray(sm2cipher.getYCoordinate().getValue());
                x = BigIntegerUitl.asUnsigned32ByteArray(sm2cipher.getXCoordinate().getValue());
                hash = sm2cipher.getHash().getOctets();
                cipherText = sm2cipher.getCipherText().getOctets();

                // The bean constructor takes ciphertext before hash, while the SM2Cipher
                // constructor in change2asn1 takes hash before ciphertext, so the order of the
                // arguments must match each constructor.
                cipher = new SM2refCipher(x, y, cipherText, hash);
            } catch (Exception e) {
                logger.error("Change cipher bytes to sm2 ref cipher error:" + e.getMessage());
            }
        }
        return cipher;
    }

    /**
     * The reverse of getSM2RefCipher: the x and y byte arrays become BigIntegers via
     * toPositiveInteger, getM supplies the hash and getC the ciphertext.
     */
    private byte[] change2asn1(SM2refCipher cipher) {
        BigInteger xCoordinate = BigIntegerUitl.toPositiveInteger(cipher.getX());
        BigInteger yCoordinate = BigIntegerUitl.toPositiveInteger(cipher.getY());
        byte[] hash = cipher.getM();
        byte[] cipherText = cipher.getC();

        SM2Cipher asn1Cipher = new SM2Cipher(xCoordinate, yCoordinate, hash, cipherText);
        try {
            return asn1Cipher.getEncoded();
        } catch (IOException e) {
            logger.error("Change ref cipher to bytes error:{}", e.getMessage());
        }
        // Reached only after the IOException is logged, so callers of processBlock may receive
        // null.
        return null;
    }
}
