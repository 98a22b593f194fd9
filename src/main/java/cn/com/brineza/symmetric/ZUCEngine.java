/*
 * Implements the BlockCipher interface for SM4, reporting "SM4" as its name, by sending each
 * 16-byte block to the HSM instead of computing it locally. init records the direction and the key
 * source from either SM4Parameters (index, alias or raw bytes) or a plain KeyParameter (raw
 * bytes). processBlock checks that init has run and that the buffers can hold one block. It then
 * calls desFunc, which borrows a client from a static service shared by all instances, calls
 * hsmSymmetric with algorithm id 40, and releases the client. No state carries from one block to
 * the next, so each block is handled independently.
 */
package cn.com.brineza.symmetric;

import cn.com.brineza.bouncycastle.crypto.BlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.DataLengthException;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.crypto.params.KeyParameter;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZUCEngine implements BlockCipher
{
	private static final Logger logger = LoggerFactory.getLogger(ZUCEngine.class);

	protected static final int      BLOCK_SIZE = 16;
	
    private byte[]      key = null;
    private boolean     encrypt = false;    
    
    /**
     * -1 is the "no index" marker that processBlock tests to tell whether init has run.
     */
    private int         keyIndex = -1;   //when key is unused,default is -1
    private String      keyAlias = "";
    private boolean     useKeyIndex = false;
    private boolean     useKeyAlias = false;
    
    private static HSMJCEApiService	service = new HSMJCEApiServiceImp();
    
    public void init(
        boolean            encrypting,
        CipherParameters   params)
    {
        if (params instanceof SM4Parameters)
        {
        	SM4Parameters para = (SM4Parameters)params;
            this.encrypt = encrypting;
            this.useKeyIndex = para.isUseKeyIndex(); // when key index is used ,should use the index to encrypt or decrypt 
            this.useKeyAlias = para.isUseKeyAlias(); // when key alias is used ,should use the alias to encrypt or decrypt
            
        	// The index takes precedence over the alias, and the alias over raw bytes, if more
        	// than one flag is set.
        	if( useKeyIndex )
            	this.keyIndex = para.getKeyIndex();
            else if( useKeyAlias )
            	this.keyAlias = para.getKeyAlias();
            else // use the value of key
            {
            	// Only a plain key can be sent as bytes; KEK- or ECC-encrypted key bytes are
            	// rejected here.
            	if( para.getCipherType() != SM4Parameters.PLAIN_CIPHER )
                    throw new IllegalArgumentException("SM4 key material - type error.");
            	
            	int   keyLength = para.getKey().length;
                if ( keyLength != SM4Parameters.SM4_KEY_LENGTH)
                    throw new IllegalArgumentException("SM4 key material - should be 16 bytes.");
            	
                // Keeps a reference to the parameter's key array, not a copy.
                this.key = para.getKey();
            }         
        }
        else if (params instanceof KeyParameter)
        {
            // A bare KeyParameter is always taken as 16 raw SM4 key bytes.
            int   keyLength = ((KeyParameter)params).getKey().length;
            if (keyLength != SM4Parameters.SM4_KEY_LENGTH)
                throw new IllegalArgumentException("SM4 key material - should be 16 bytes.");
            
            this.encrypt = encrypting;
            // Both flags are cleared so that an earlier init with an index or alias does not
            // change where this key is read from.
            this.useKeyIndex = false;
            this.useKeyAlias = false;
            this.key = ((KeyParameter)params).getKey();
        }
        else
        {
            // A null params reaches this branch and throws NullPointerException at getClass.
            throw new IllegalArgumentException("invalid parameter passed to SM4 init - " + params.getClass().getName());
        }
    }

    public String getAlgorithmName()
    {
        return "SM4";
    }
    
    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    public int processBlock(
        byte[] in,
        int inOff,
        byte[] out,
        int outOff)
    {
        // The engine counts as uninitialised only when there is no raw key, keyIndex is still -1,
        // and the alias flag is off.
        if (key == null && -1 == keyIndex && !useKeyAlias )
        {
            throw new IllegalStateException("SM4 engine not initialised");
        }

        // For example, inOff 8 with a 20-byte input needs bytes 8 to 23 and fails here.
        if ((inOff + BLOCK_SIZE) > in.length)
        {
            throw new DataLengthException("input buffer too short");
        }

        if ((outOff + BLOCK_SIZE) > out.length)
        {
            throw new DataLengthException("output buffer too short");
        }

        desFunc(in, inOff, out, outOff);

        // Each call consumes and produces exactly one 16-byte block.
        return BLOCK_SIZE;
    }

    /**
     * No chaining or buffered data is kept between blocks, so there is nothing to clear.
     */
    public void reset()
    {
    }

    /**
     * Runs one block through the HSM with the configured key.
     */
    protected void desFunc(
        byte[]  in,
        int     inOff,
        byte[]  out,
        int     outOff)
    {
    	// output is assigned in only one branch of the dispatch below, once the HSM replies.
    	byte[] output = null;
        Client client;
        try
        {
    		 // The client is obtained outside the main try because finally uses it: Java requires
    		 // it to be definitely assigned there, which holds only once acquisition has
    		 // succeeded.
    		 client = service.getClient();
        }catch(Exception e)
        {
        	throw new RuntimeCryptoException("SM4 cryptography: " + e.getMessage());
        }
        
        try
        {
			IWSTCrypto crypto = WSTFactory.getInstance();
			// Copies exactly one block, so the HSM never sees bytes past the bounds processBlock
			// checked.
			byte[] input = new byte[BLOCK_SIZE];
			System.arraycopy(in, inOff, input, 0, input.length);
			
			// 1 = encrypt, 0 = decrypt; 40 is the HSM algorithm id
	        if( useKeyIndex )
	        	 if( encrypt )
					output = crypto.hsmSymmetric(1, 40, keyIndex, new byte[]{}, input, client);
				 else 
					output = crypto.hsmSymmetric(0, 40, keyIndex, new byte[]{}, input, client);
        	 
        	 else if(useKeyAlias)
        		 if( encrypt )
 					output = crypto.hsmSymmetric(1, 40, keyAlias, new byte[]{}, input, client);
 				 else 
 					output = crypto.hsmSymmetric(0, 40, keyAlias, new byte[]{}, input, client);
        	 else 
        		 if( encrypt )
  					output = crypto.hsmSymmetric(1, 40, key, new byte[]{}, input, client);
  				 else 
  					output = crypto.hsmSymmetric(0, 40, key, new byte[]{}, input, client);
			
			// If the HSM returns fewer than 16 bytes, this copy throws and the catch below reports
			// it as RuntimeCryptoException.
			System.arraycopy(output, 0 , out, outOff, BLOCK_SIZE);
		
		}catch(Exception e)
		{
			throw new RuntimeCryptoException("SM4 cryptography: " + e.getMessage());
        }
        finally
        {
        	try
        	{
        		// Release errors are only logged, so they do not hide a result or an exception
        		// from the HSM call.
        		service.releaseClient(client);
        	}
        	catch(Exception e)
        	{
        		logger.error(e.getMessage(), e);
        	}
        }
      
    }
}
