/*
 * Builds a new symmetric key from random bytes that the HSM produces. A pooled client is borrowed
 * from the service and passed to the crypto instance's generateRandom. The result is copied into
 * an array of strength bytes, and the client is always handed back in finally. strength comes from
 * the inherited init, so init has to run before generateKey.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.CipherKeyGenerator;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymmetricKeyGenerator extends CipherKeyGenerator
{
    private static final Logger logger = LoggerFactory.getLogger(SymmetricKeyGenerator.class);
    /**
     * Each generator creates its own service object, and every generateKey call borrows a client
     * from it and returns that client.
     */
    private HSMJCEApiService service = new HSMJCEApiServiceImp();

    @Override
    public void init(KeyGenerationParameters param)
    {
        super.init(param);
    }

    @Override
    public byte[] generateKey()
    {
        byte[] newKey = new byte[strength];
        IWSTCrypto crypto = null;
        Client client = null;
        try
        {
            crypto = WSTFactory.getInstance();
            client = service.getClient();
            byte[] tmp = crypto.generateRandom(strength, client);
            // If the HSM returns more than strength bytes, this copy throws and the catch below
            // turns the error into a RuntimeCryptoException.
            System.arraycopy(tmp,0,newKey,0,tmp.length);

        }
        catch(Exception e)
        {
            // Any failure is reported as RuntimeCryptoException with only the message kept,
            // including a failure to get a client or a factory instance.
            throw new RuntimeCryptoException("sym key generated: " + e.getMessage());
        }
        finally
        {
            try
            {
                // This runs even when getClient failed and client is still null. Release errors
                // are only logged, so they never replace the result or the exception from the try.
                service.releaseClient(client);
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(),e);
            }
        }

        return newKey;
    }
}
