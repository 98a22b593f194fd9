/*
 * Adapts SM2EncryptionEngine to the AsymmetricBlockCipher interface and picks encryption or
 * decryption from the flag set in init. processBlock routes data to encodeBlock or decodeBlock;
 * both pass it straight to the engine, but only encryption enforces a size limit. init must run
 * first, because forEncryption defaults to false and an uninitialised object takes the decode
 * path.
 */
package cn.com.brineza.encodeings;

import cn.com.brineza.asymmetric.SM2EncryptionEngine;
import cn.com.brineza.bouncycastle.crypto.AsymmetricBlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;

public class SM2EncryptionEncoding implements AsymmetricBlockCipher {

	private SM2EncryptionEngine engine;
    private boolean forEncryption;
    public static final int MAX_BLOCK_LENGTH = 136;
    
    public SM2EncryptionEncoding(SM2EncryptionEngine cipher) {
        this.engine = cipher;
    }
	 public SM2EncryptionEngine getUnderlyingCipher()
	    {
	        return engine;
	    }
	/**
	 * initialise the SM2 engine.
	 * 
	 * @param forEncryption
	 *            true if we are encrypting, false otherwise.
	 * @param param
	 *            the necessary SM2 key parameters.
	 */
	 @Override
	 public void init(
	            boolean             forEncryption,
	            CipherParameters    param)
	        {
	            engine.init(forEncryption, param);

	            // The flag is stored after the engine is initialised, so if engine.init throws,
	            // the previous direction is kept.
	            this.forEncryption = forEncryption;
	        }
	
	@Override
	public int getInputBlockSize(){
        return engine.getInputBlockSize();
    }

    /**
     * Return the maximum size for an output block to this engine.
     *
     * @return maximum size for an output block.
     */
    @Override
    public int getOutputBlockSize(){
        return engine.getOutputBlockSize();
    }

    /**
     * 
     * 输入一条数据，返回一条数据
     * 
     */
    @Override
    public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException
    { 
    	return forEncryption ?
                encodeBlock(in,inOff,inLen) : decodeBlock(in,inOff,inLen);
    }
    private byte[] encodeBlock(byte[] in, int inOff, int inLen){
        // Plaintext above 136 bytes is rejected before the engine is called: inLen 137 throws
        // IllegalArgumentException, while 136 is accepted.
        if (inLen > MAX_BLOCK_LENGTH)//136
        {
            throw new IllegalArgumentException("input data too large");
        }
        return engine.processBlock(in, inOff, inLen);
    }
    private byte[] decodeBlock(byte[] in, int inOff, int inLen){
        // No length check is made on the decryption path; the input goes to the engine as given.
        return engine.processBlock(in, inOff, inLen);
    }

}
