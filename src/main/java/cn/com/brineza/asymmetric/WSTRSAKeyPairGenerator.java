/*
 * Produces an RSA key pair by having the cryptographic device generate it through a client from a
 * shared service, then rebuilding the components as a public parameter and a CRT private
 * parameter. init has to be called first, because generateKeyPair reads the key size from the
 * parameters it stores. The client is always handed back in finally. Every component returned by
 * the device is passed through toPositiveInteger before use, and both keys carry index -1.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import cn.com.brineza.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import cn.com.brineza.util.BigIntegerUitl;

import com.brineza.WSTFactory;
import com.brineza.bean.RSArefKeyPair;
import com.brineza.bean.inf.IRSArefPrivateKey;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.math.BigInteger;

/**
 * <p>
 * 产生密码机内密钥库中的RSA密钥对
 * </p>
 */
public class WSTRSAKeyPairGenerator extends RSAKeyPairGenerator
{
	private RSAKeyGenerationParameters param;
	
	/**
	 * One static service serves all instances of this generator, for getting and releasing clients
	 * alike.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public AsymmetricCipherKeyPair generateKeyPair()
	{
		int keyBits = param.getStrength();
		IWSTCrypto wrsaDevice = null;
		IRSArefPrivateKey privateKey = null;	
		RSArefKeyPair keyPair = null;
		Client client = null;
		try
		{
			client = service.getClient();
			wrsaDevice = WSTFactory.getInstance();
			keyPair = wrsaDevice.generateRSAKeyPair(keyBits,client);
		}
		catch (Exception ex)
		{
			// The device error is rethrown unchecked with just its message; the cause is dropped.
			throw new RuntimeCryptoException(ex.getMessage());
		}
		finally
		{
			try {
				// Runs even when generation failed. A release error is only printed, so the caller
				// still gets either the pair or the RuntimeCryptoException.
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		privateKey = keyPair.getPrivateKey();
		
		BigInteger e = BigIntegerUitl.toPositiveInteger(privateKey.getE());
		BigInteger n = BigIntegerUitl.toPositiveInteger(privateKey.getN());
		BigInteger d = BigIntegerUitl.toPositiveInteger(privateKey.getD());
		// p1 and p2 are the primes p and q; q1 and q2 are the CRT exponents dP and dQ; coef is
		// qInv, matching the constructor's parameter order.
		BigInteger p1 = BigIntegerUitl.toPositiveInteger(privateKey.getPrime1());
		BigInteger p2 = BigIntegerUitl.toPositiveInteger(privateKey.getPrime2());
		BigInteger q1 = BigIntegerUitl.toPositiveInteger(privateKey.getDPrime1());
		BigInteger q2 = BigIntegerUitl.toPositiveInteger(privateKey.getDPrime2());
		BigInteger coef = BigIntegerUitl.toPositiveInteger(privateKey.getCoef());

			
		// bits here comes from the modulus, so a 2048-bit modulus gives 2048.
		AsymmetricKeyParameter publicKey = new WSTRSAKeyParameters(-1, false, n, e);
		// The trailing keyBits sets bits to the requested strength rather than measuring the
		// modulus.
		AsymmetricKeyParameter privateKeyParam = new WSTRSAPrivateCrtKeyParameters(-1, n, e, d,
				p1, p2, q1, q2, coef,keyBits);

		return new AsymmetricCipherKeyPair(publicKey, privateKeyParam);
	}

	public void init(KeyGenerationParameters param)
	{
		super.init(param);
		this.param = (RSAKeyGenerationParameters) param;
	}
}
