/*
 * Generates an RSA key pair inside the cryptographic device and rebuilds the returned components
 * as key parameter objects. init must run before generateKeyPair, since it stores the parameters
 * whose strength sets the key size. Generation borrows a client from the shared service and
 * returns it in finally whether or not the device call succeeds. Both halves of the pair are
 * tagged with key index -1.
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

public class WSTRSACAKeyPairGenerator extends RSAKeyPairGenerator
{
	private RSAKeyGenerationParameters param;

	/**
	 * Static, so every instance of this generator shares one service for obtaining and releasing
	 * clients.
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
			keyPair = wrsaDevice.generateRSAKeyPair(keyBits, client);
		}
		catch (Exception ex)
		{
			// Only the message survives; the original exception is not attached as the cause.
			throw new RuntimeCryptoException(ex.getMessage());
		}
		finally
		{
			try
			{
				// A failure to release is printed and swallowed, so it cannot replace the
				// generated pair or an exception already being thrown.
				service.releaseClient(client);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		privateKey = keyPair.getPrivateKey();

		BigInteger e = BigIntegerUitl.toPositiveInteger(privateKey.getE());
		BigInteger n = BigIntegerUitl.toPositiveInteger(privateKey.getN());
		BigInteger d = BigIntegerUitl.toPositiveInteger(privateKey.getD());
		// By their positions in the private key constructor, p1 and p2 become the primes p and q,
		// q1 and q2 become dP and dQ, and coef becomes qInv.
		BigInteger p1 = BigIntegerUitl.toPositiveInteger(privateKey.getPrime1());
		BigInteger p2 = BigIntegerUitl.toPositiveInteger(privateKey.getPrime2());
		BigInteger q1 = BigIntegerUitl.toPositiveInteger(privateKey.getDPrime1());
		BigInteger q2 = BigIntegerUitl.toPositiveInteger(privateKey.getDPrime2());
		BigInteger coef = BigIntegerUitl.toPositiveInteger(privateKey.getCoef());


		AsymmetricKeyParameter publicKey = new WSTRSAKeyParameters(-1, false, n, e);
		// This constructor takes bits from keyBits, the requested strength, while the public half
		// derives its bits from the modulus length.
		AsymmetricKeyParameter privateKeyParam = new WSTRSAPrivateCrtKeyParameters(-1, n, e, d, p1, p2, q1, q2, coef, keyBits);

		return new AsymmetricCipherKeyPair(publicKey, privateKeyParam);
	}

	public void init(KeyGenerationParameters param)
	{
		super.init(param);
		this.param = (RSAKeyGenerationParameters) param;
	}
}
