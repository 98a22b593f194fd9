/*
 * Performs AES or SM4 encryption and decryption on a hardware security module, naming the key only
 * by the handle read from the key object. engineInit stores the direction, the IV and the handle,
 * and fetches the crypto facade; it also swaps in a client from the static service that every
 * instance shares, so it must run before any update or doFinal. Each chunked update sends one
 * block-aligned piece together with the session value pid and keeps the pid the device returns.
 * doFinal pads the last piece where needed, runs the single-call step and gives the client back.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.symmetric.JCEAESKey;
import cn.com.brineza.symmetric.JCESM4Key;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cipher SPI whose key stays in the HSM. The key object supplies only a handle, and each step is
 * sent to the device through a client taken from the shared service. update returns each chunk's
 * result; doFinal returns the final step's and gives the client back.
 */
public class WSTJCEHSMKeyHandleCipher
    extends CipherSpi
{
	private static final Logger logger = LoggerFactory.getLogger(WSTJCEHSMKeyHandleCipher.class);
	
	/**
	 * Drives the padding arithmetic and the length checks; every nested subclass passes 16.
	 */
	private int blockSize;
	private byte[] key =null;
	/**
	 * Filled by engineInit from the key object and sent with every final-packet call.
	 */
	private String keyHandle="";
	private int keyIndex =0;
    private String padd ="NoPadding";
    private String mode ="CBC";
    /**
     * After a successful init this holds only ENCRYPT_MODE or DECRYPT_MODE; other values are
     * rejected there.
     */
    private int opmode;
    private byte[] iv =  null;
    /**
     * Set only by the AlgorithmParameters form of engineInit, so engineGetParameters returns null
     * after the other init forms.
     */
    private AlgorithmParameters ivParameters =null;
    private String algName;
    private String keyAlias;
    /**
     * Session value carried between device calls: a final encryption stores its result here, and
     * each chunked update sends it and replaces it with the device's reply.
     */
    private byte[] pid;
    private boolean useKeyIndex =false;    // 根据密钥索引 进行加密还是解密          
    private boolean useKeyAlias =false;
	protected static final int BLOCK_SIZE = 16;
	/**
	 * Held across calls; released and nulled by doFinal, and replaced at each init.
	 */
	private Client client=null;
	/**
	 * Static, so every instance of every subclass draws clients from this one service.
	 */
	private static HSMJCEApiService service =new HSMJCEApiServiceImp();

	@SuppressWarnings("unused")
	private int optType =0;  //0=TRANS  1=DEC
	/**
	 * The final step's result is appended here. It is emptied by each doFinal.
	 */
	ByteArrayOutputStream  resultBuf;
	/**
	 * Null until engineInit, so no update or doFinal can reach the device before init.
	 */
	private IWSTCrypto crypto = null;
	
	public WSTJCEHSMKeyHandleCipher(String algName, int blockSize,int optType)
	{
		resultBuf =new  ByteArrayOutputStream();
		this.algName = algName;
		this.blockSize = blockSize;
		// Sixteen zero bytes serve as the IV until an IvParameterSpec replaces them.
		iv = new byte[BLOCK_SIZE];
		this.optType=optType;
	}

	public WSTJCEHSMKeyHandleCipher(String algName, int blockSize, String padd,String mode, int optType)
	{
		this(algName, blockSize,optType);
		this.padd =padd;
		this.mode=mode;
	}
	
	/**
	 * Runs the input through the final-packet step, then returns its result, resets the buffer so
	 * the next operation starts empty and gives the client back; the next step takes a new one.
	 */
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException 
		{
				// With no input no device call is made; an empty array comes back, because chunked
				// updates never write to resultBuf.
				if (inputLen > 0) {
					engineUpdate(input, inputOffset, inputLen, true);
				}
				// 返回最后一个数据包的结果
				byte[] result = resultBuf.toByteArray();
				
				resultBuf.reset();
				if (client != null) {
					try {
						service.releaseClient(client);
					} catch (Exception e) {
						logger.error(e.getMessage(),e);
					}
					// Nulled so that the next update or doFinal fetches a fresh client.
					client = null;
				}
				
				return result;

		}
	
	/**
	 * With isFinal, one call transforms the data through the key handle and IV and yields pid.
	 * Otherwise the chunk continues the session named by pid. Any failure is logged and thrown as
	 * a RuntimeCryptoException.
	 */
	private byte[] engineUpdate(byte[] input, int inputOffset, int inputLen,
			boolean isFinal){
		// 算法类型：AES=1，其他为2
		int algType =2;
		if("AES".equalsIgnoreCase(algName))
		{
			algType =1;
		}
		if (isFinal)//最后一个数据包
		{
			
			byte[] result = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				// This tests the whole array, not inputLen, so an empty range inside a non-empty
				// array still goes on.
				if ((null == input) || (input.length == 0)) {
					logger.error("The cipher data size is 0!");
					throw new IllegalArgumentException("The cipher data size is 0!");
				} else {
					// The client is null after a doFinal released it; a new one is fetched here.
					if (client == null) {
						client = service.getClient();
					}
					buf.write(input, inputOffset,inputLen);
					
					if ("PKCS5Padding".equals(padd))
	            	{
						int padLen =0;
	            		if(opmode == Cipher.ENCRYPT_MODE)
	            		{
	            			if((inputLen % blockSize) !=0)
	            			{
	            				// Padding covers only this call's inputLen: with blockSize 16 and
	            				// inputLen 20, padLen = 2*16-20 = 12, so twelve bytes of value 12
	            				// are appended and 32 bytes go out.
	            				padLen=((inputLen/blockSize)+1)*blockSize-inputLen;
	            				byte[] tmp =new byte[padLen];
	            			
	            				for(int i=0; i<padLen ;i++)
	            				{
	            					tmp[i] = (byte)(padLen & 0xff);
	            				}
	            				buf.write(tmp, 0, tmp.length);
	            			}
	            			else
	            			{
	            				// Aligned input gets a full block of sixteen 16s only in ECB or
	            				// CBC; in OFB, aligned input is sent unpadded.
	            				if("ECB".equals(mode) || "CBC".equals(mode))
	            				{
	            					byte[] tmp =new byte[BLOCK_SIZE];
	            					Arrays.fill(tmp, (byte)BLOCK_SIZE);
	            					buf.write(tmp, 0, tmp.length);
	            				}
	            			}
	            		}
	            		else
	            		{
	            			if((inputLen % blockSize) ==0)
	            			{
	            				
	            			}
	            			else
	            			{
	            				throw new IllegalBlockSizeException("分步运算数据长度["+inputLen+"]必须为分组长度["+blockSize+"]的倍数！");	            		
	            			}
	            		}
	            	}
					
					{
						if (opmode == Cipher.ENCRYPT_MODE) {
							// The data travels as a hex string, and the bytes returned become both
							// the result and the new pid.
							result = crypto.hsmKeyTransEnc(keyHandle , ByteArrayUtil.toHexString(buf.toByteArray()), algType, iv, client);
							pid=result;
							
						} else if ((opmode == Cipher.DECRYPT_MODE)) {
							// Decryption sends raw bytes and receives hex, which is turned back
							// into bytes here.
							byte[] out = ByteArrayUtil.hexString2Bytes(crypto.hsmKeyDec(keyHandle, buf.toByteArray(), algType, iv, client));
							int outLen=out.length;
							if ("PKCS5Padding".equals(padd) && opmode == Cipher.DECRYPT_MODE )
			            	{
								int padLen =0;
								if("ZUC".equals(algName)) 
								{
									padLen=0;
								}
								else
								{
									// The last byte is read as a signed value, so bytes of 0x80 or
									// more are negative and strip nothing. Only it and the byte
									// padValue places from the end are compared: for 32 bytes
									// ending in 4, out[28] must equal 4, and then 28 bytes are
									// returned.
									int padValue =out[out.length-1];
									if( (padValue <= blockSize ) && (padValue >0))
									{
										if( padValue == out[out.length - padValue ])
										{
											padLen = out[out.length-1];
										}
									}
								}
								
								outLen=out.length-padLen;
								result =new byte[outLen];
								System.arraycopy(out, 0, result, 0, result.length);
			            	}
							else
							{
								result =out;
							}
						} 
					}
				}
			} catch (Exception e) {
				// Every failure ends here, including the block-size exceptions above.
				logger.error(e.getMessage(),e);
				throw new RuntimeCryptoException(e.getMessage());
			}
			try 
			{
				resultBuf.write(result);
			} catch (IOException e) {
				logger.error(e.getMessage(),e);
			}
			return result;
		}
		else //分段运算
		{
			byte[] result = null;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				if ((null == input) || (input.length == 0)) {
					logger.error("The cipher data size is 0!");
					throw new IllegalArgumentException("The cipher data size is 0!");
				} else {
					if (client == null) {
						client = service.getClient();
					}
					buf.write(input, inputOffset,inputLen);
					
					// This overwrites padd for the rest of the instance's life, so later doFinal
					// calls also skip padding for ZUC.
					if("ZUC".equals(algName)) 
					{
						padd ="NoPadding";
					}
					
					// Chunks with PKCS5Padding must be block-aligned in both directions; padding
					// is added or stripped only in the final step.
					if ("PKCS5Padding".equals(padd))
	            	{
	            		if(opmode == Cipher.ENCRYPT_MODE)
	            		{
	            			if((inputLen % blockSize) !=0)
	            			{
	            				throw new IllegalBlockSizeException("分步运算数据长度["+inputLen+"]必须为分组长度["+blockSize+"]的倍数！");
	            			}
	            		}
	            		else
	            		{
	            			if((inputLen % blockSize) !=0)
	            			{
	            				throw new IllegalBlockSizeException("分步运算数据长度["+inputLen+"]必须为分组长度["+blockSize+"]的倍数！");	            		
	            			}
	            		}
	            	}
					else if ( "NoPadding".equals(padd))
					{
						// Without padding, every algorithm except ZUC needs whole blocks; ZUC
						// takes any length.
						if((inputLen % blockSize) != 0 && !algName.equals("ZUC")) 
	            		{
	            			throw new IllegalBlockSizeException("分步运算数据长度["+inputLen+"]必须为分组长度["+blockSize+"]的倍数！");	            		
	            		}
					}

					{
						if (opmode == Cipher.ENCRYPT_MODE ||opmode ==  Cipher.DECRYPT_MODE) 
						{
							
							// Element 0 of the reply is this chunk's output and element 1 is the
							// pid for the next call.
							List<byte[]> list =crypto.hsmSymmetricUpdate(opmode, pid, buf.toByteArray(), client);
							result = list.get(0);
							pid = list.get(1);
						} 
					}
				}

			} catch (Exception e) {
				logger.error(e.getMessage(),e);
				throw new RuntimeCryptoException(e.getMessage());
			}
			return result;
		}
	}

	
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException 
		{
			
			// The device step and the client release have both happened before the copy, so a
			// ShortBufferException here still leaves the operation finished.
			byte[] b =engineDoFinal(input, inputOffset, inputLen);
			if (b != null) {
				try
				{
					System.arraycopy(b, 0, output, outputOffset, b.length);
				}
				catch(Exception e)
				{
					throw  new ShortBufferException();
				}
				return b.length;
			} 
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			};
			return 0;
	}

	protected int engineGetBlockSize() {
		return blockSize;
	}

	protected byte[] engineGetIV() {
		return iv;
	}

	public int engineGetOutputSize(int inputLen)
	{
		
		if ("PKCS5Padding".equals(padd) && opmode == Cipher.ENCRYPT_MODE)
    	{
    		// A full block is always counted when encrypting with padding: inputLen 20 gives 32,
    		// and inputLen 32 gives 48.
    		int padLen =((inputLen/blockSize)+1)*blockSize-inputLen;      		
    		return inputLen+padLen;
    	}
		else if ("PKCS5Padding".equals(padd) && opmode == Cipher.DECRYPT_MODE)
    	{
    		// For decryption the input length is returned, since the pad is stripped only after
    		// the device answers.
    		return inputLen;
    	}
		
		return inputLen;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return ivParameters;
	}

	 public void engineInit(int opmode, Key key, SecureRandom random)throws InvalidKeyException 
	 {
	        try
	        {
	            // With a null spec the IV is left as it was, either the constructor's zeros or an
	            // earlier init's value.
	            AlgorithmParameterSpec ap =null;
	            engineInit(opmode, key, ap, random);
	        }
	        catch(InvalidAlgorithmParameterException e)
	        {
	        	// An invalid-parameter failure is only logged here, so the caller sees init
	        	// succeed.
	        	logger.error(e.getMessage(),e);
	        }
	 }
	 public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,SecureRandom random) throws InvalidKeyException,InvalidAlgorithmParameterException 
	 {
		 	// A null spec, or a spec of any other type, leaves the current IV in place.
		 	if(params instanceof IvParameterSpec)
		 	{
		 		// The IV must be 16 bytes whatever blockSize is; a wrong one is not kept.
		 		if (((IvParameterSpec) params).getIV().length != BLOCK_SIZE) 
		 		{
		 			throw new InvalidAlgorithmParameterException("IV size is not 16");
		 		}
		 		iv = ((IvParameterSpec) params).getIV();
		 	}
	        if(opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE)
	        {
	        	this.opmode = opmode;
	        }
	        else
	        {
	        	throw  new InvalidParameterException("unknown opmode "+opmode+" passed");
	        }
	        // Any key that is not a JCESM4Key is cast to JCEAESKey, so other key types end in a
	        // ClassCastException.
	        if(key instanceof JCESM4Key)
	        {
	        	keyHandle = ((JCESM4Key)key).getKeyHandle();
	        }
	        else
	        {
	        	keyHandle = ((JCEAESKey)key).getKeyHandle();
	        }
	        try
	        {
	           crypto =WSTFactory.getInstance();
	           // Each init takes a client from the shared service, giving back one an earlier
	           // init took.
	           if (client != null) {
	        	   service.releaseClient(client);
	           }
	           client = service.getClient();
	        }
	        catch(Exception e)
	        {
	        	// Failures from the factory or the service surface as an unchecked
	        	// RuntimeCryptoException, not InvalidKeyException.
	        	throw new RuntimeCryptoException(e.getMessage());
	        }
	                            
	 }
	 public void engineInit(int opmode, Key key, AlgorithmParameters params,SecureRandom random) throws InvalidKeyException,InvalidAlgorithmParameterException
	 {
	        IvParameterSpec spec = null;
	        if(params != null)
	        {
	            try
	            {
	                spec = params.getParameterSpec(IvParameterSpec.class);
	                // Stored only after the spec has been extracted; a null params argument leaves
	                // the earlier value in place.
	                ivParameters = params;
	            }
	            catch(InvalidParameterSpecException e)
	            {
	                throw new InvalidAlgorithmParameterException("AlgorithmParameters get IvParameterSpec error:" + e.getMessage());
	            }
	        }
	        engineInit(opmode, key, spec, random);
	 }
	 public void engineSetMode(String mode) throws NoSuchAlgorithmException 
	 {
	        String modeName = mode.toUpperCase();
	        // Of the stored mode, only the aligned-input padding choice in the final step reads
	        // it.
	        if("ECB".equalsIgnoreCase(modeName))
	        {
	            this.mode = "ECB";
	 		}
	        else if("CBC".equalsIgnoreCase(modeName))
	        {
	            this.mode = "CBC";
	        }
	        else if("OFB".equalsIgnoreCase(modeName))
	        {
	            this.mode = "OFB";
	        }
	        else
	        {
	            throw new NoSuchAlgorithmException("can't support mode " + mode);
	        }
	 }
	 public void engineSetPadding(String padding) throws NoSuchPaddingException 
	 {
	        String paddingName = padding.toUpperCase();
	        // Matching ignores case, and the stored value is normalized to the exact string the
	        // padding checks compare against.
	        if("NOPADDING".equalsIgnoreCase(paddingName))
	        {
	            this.padd = "NoPadding";
	        }
	        else if("PKCS5PADDING".equalsIgnoreCase(paddingName))
	        {
	            this.padd = "PKCS5Padding";
	        }
	        else
	        {
	            throw new NoSuchPaddingException("Padding " + padding + " unknown.");
	        }		 
	 }
	
	 public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	 {
		 // The public update always takes the chunked path; only doFinal reaches the final-packet
		 // step.
		 return engineUpdate(input, inputOffset, inputLen,false);
	 }
	 
	 public int engineUpdate(byte[] input, int inputOffset, int inputLen,byte[] output, int outputOffset)throws ShortBufferException
	 {
		 byte[] b = engineUpdate(input, inputOffset, inputLen);
		 if(b != null){
		     try
		     {
		         // An output array too short for the result makes arraycopy throw, and that is
		         // reported as ShortBufferException.
		         System.arraycopy(b, 0, output, outputOffset, b.length);
		     }
		     catch(Exception e)
		     {
		         throw  new ShortBufferException();
		     }
		     return b.length;
		 } else{
		     return 0;
		 }
	 }
	 
	 /**
	  * Each pair of subclasses, TRANS and DEC, differs only in the optType value passed up.
	  */
	 static public class AESTRANS extends WSTJCEHSMKeyHandleCipher{
	        public AESTRANS(){
	            super("AES",BLOCK_SIZE,0);
	        }
	    }
	 
	 static public class SM4TRANS extends WSTJCEHSMKeyHandleCipher{
	        public SM4TRANS(){
	            super("SM4",BLOCK_SIZE,0);
	        }
	    }
	 static public class SM4DEC extends WSTJCEHSMKeyHandleCipher{
	        public SM4DEC(){
	            super("SM4",BLOCK_SIZE,1);
	        }
	    }
	 
	 static public class AESDEC extends WSTJCEHSMKeyHandleCipher{
	        public AESDEC(){
	            super("AES",BLOCK_SIZE,1);
	        }
	    }
	
}
