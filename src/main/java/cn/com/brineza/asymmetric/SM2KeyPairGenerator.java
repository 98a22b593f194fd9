/*
 * Generates SM2 key pairs on the device. init must be called first with
 * SM2KeyGenerationParameters; otherwise param is null and generateKeyPair fails. generateKeyPair
 * borrows a Client, asks the device for a pair of the configured strength, and always releases the
 * client. It then turns the returned byte arrays into BigIntegers and wraps them in public and
 * private key parameters.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cn.com.brineza.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.Debug;

import com.brineza.WSTFactory;
import com.brineza.bean.SM2refKeyPair;
import com.brineza.bean.SM2refPrivateKey;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the SM2 key pair generator.
 */
public class SM2KeyPairGenerator implements AsymmetricCipherKeyPairGenerator {
	
	private static final Logger logger = LoggerFactory.getLogger(SM2KeyPairGenerator.class);
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
    /**
     * Set only by init. Passing any other KeyGenerationParameters type throws ClassCastException
     * there.
     */
    private SM2KeyGenerationParameters param;
	
    @Override
    public AsymmetricCipherKeyPair generateKeyPair() {
    	int strength = param.getStrength();
    	
    	SM2refKeyPair sm2KeyPair;
    	Client client = null;
		try {
			client = service.getClient();
			IWSTCrypto crypto = WSTFactory.getInstance();
			sm2KeyPair = crypto.generateSM2KeyPair(strength, client);
		}catch (Exception e) {
			// Failures while borrowing the client, getting the device or generating the pair all
			// surface as RuntimeCryptoException carrying only the message.
			throw new RuntimeCryptoException(e.getMessage());
		}finally{
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		SM2refPrivateKey privateKey = sm2KeyPair.getPrivateKey();
		BigInteger d = BigIntegerUitl.toPositiveInteger(privateKey.getD());
		SM2refPublicKey publicKey = sm2KeyPair.getPublicKey();
		BigInteger x = BigIntegerUitl.toPositiveInteger(publicKey.getX());
		BigInteger y = BigIntegerUitl.toPositiveInteger(publicKey.getY());
		// The bit size comes from the device's public key, not from strength. Both parameter
		// constructors throw IllegalArgumentException unless it equals SM2Util.BITS.
		int bits = publicKey.getBits();
		Debug.println(Debug.DEBUG_LEVEL, "生成外部密钥 : "+"KeyBits "+strength);
		return new AsymmetricCipherKeyPair(new SM2PublicKeyParameters(
				bits, x, y), new SM2PrivateKeyParameters(bits, d));
    }

    @Override
    public void init(KeyGenerationParameters param) {
        this.param = (SM2KeyGenerationParameters) param;
    }

}
