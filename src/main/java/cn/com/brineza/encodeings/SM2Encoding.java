/*
 * Adapts SM2SignEngine to sign and verify a single 32-byte block: input is cut or zero-padded to
 * 32 bytes, so a 32-byte digest passes through unchanged. init has to be called before sign or
 * verify. It hands the parameters unchanged to the engine and stores the random source, the key
 * kind and the direction.
 */
package cn.com.brineza.encodeings;

import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.signature.SM2SignEngine;

import java.security.SecureRandom;

public class SM2Encoding{

	private SM2SignEngine engine;
    private SecureRandom random;
    private boolean forEncryption;
    private boolean forPrivateKey;
    public static final int MAX_BLOCK_LENGTH = 32;
    /**
     * 签名输入块长度，输入数据截取或补零到该长度
     */
    private final static int SIGN_BLOCK_LENGTH = 32;
	
	public SM2Encoding(SM2SignEngine cipher) {
        this.engine = cipher;
    }
	 public SM2SignEngine getUnderlyingCipher()
	    {
	        return engine;
	    }
	 public void init(
	            boolean             forEncryption,
	            CipherParameters    param)
	        {
	            AsymmetricKeyParameter  kParam;

	            // If the parameters come wrapped with a random source, that source is kept;
	            // otherwise a new SecureRandom is made. The inner key must be an
	            // AsymmetricKeyParameter or the cast fails before the engine is touched.
	            if (param instanceof ParametersWithRandom)
	            {
	                ParametersWithRandom    rParam = (ParametersWithRandom)param;

	                this.random = rParam.getRandom();
	                kParam = (AsymmetricKeyParameter)rParam.getParameters();
	            }
	            else
	            {
	                this.random = new SecureRandom();
	                kParam = (AsymmetricKeyParameter)param;
	            }

	            // The original param is passed, so the engine sees the ParametersWithRandom
	            // wrapper when one was given.
	            engine.init(forEncryption, param);

	            this. forPrivateKey = kParam.isPrivate();
	            this.forEncryption = forEncryption;
	        }
	
	public int getInputBlockSize(){
        return engine.getInputBlockSize();
    }

    /**
     * Return the maximum size for an output block to this engine.
     *
     * @return maximum size for an output block.
     */
    public int getOutputBlockSize(){
        return engine.getOutputBlockSize();
    }

    /**
     * 
     * //针对应用，输入一条数据，返回一条数据
     * 
     */
    public byte[] sign(byte[] in, int inOff, int inLen) throws InvalidCipherTextException{
      
		//截取或补零到固定块长度
    	byte[] block=new byte[SIGN_BLOCK_LENGTH];
    	// A 20-byte input fills bytes 0..19 and leaves bytes 20..31 zero. A 40-byte input keeps
    	// bytes 0..31 and drops the last 8.
    	if(inLen>SIGN_BLOCK_LENGTH)
    	{
    		System.arraycopy(in, inOff, block, 0, SIGN_BLOCK_LENGTH);
    	}
    	else
    	{
    		System.arraycopy(in, inOff, block, 0, inLen);
    	}
    	//SM2签名
    	return engine.sign(block, 0, block.length);
    }
    //针对应用，输入一条数据，返回一条数据
   public boolean verify(byte[] sigBytes, int sigOff, int sigLen,byte[] in, int inOff, int inLen)
    {
	 
    	//截取或补零到固定块长度
    	byte[] block=new byte[SIGN_BLOCK_LENGTH];
    	if(inLen>SIGN_BLOCK_LENGTH)
    	{
    		System.arraycopy(in, inOff, block, 0, SIGN_BLOCK_LENGTH);
    	}
    	else
    	{
    		System.arraycopy(in, inOff, block, 0, inLen);
    	}
    	
    	// The signature length is compared with the engine's input block size; anything longer
    	// throws IllegalArgumentException before veryfiy is called.
    	if(sigLen > engine.getInputBlockSize())
        {
            throw new IllegalArgumentException("input data too large");
        }
    	// Verification uses the same 32-byte block rule as sign, so both methods must change
    	// together or valid signatures will stop matching.
    	return engine.veryfiy(block, 0,block.length, sigBytes, sigOff, sigLen);
    }

	
	

}
