/*
 * Performs RSA signing and verification by delegating to a device obtained from WSTFactory, over a
 * Client taken from HSMJCEApiService. init stores the key and direction and must run before sign
 * or veryfiy. Both methods then slice their input, rebuild the key as device byte arrays, call the
 * device, and release the client in a finally block. RSA_SIGNATURE_TYPE fixes the signature format
 * for both directions, so output from sign is parsed by the matching branch in veryfiy.
 */
package cn.com.brineza.signature;

import cn.com.brineza.asymmetric.WSTRSAKeyParameters;
import cn.com.brineza.asymmetric.WSTRSAKeyParams;
import cn.com.brineza.asymmetric.WSTRSAPrivateCrtKeyParameters;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1InputStream;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.commom.Constants;
import cn.com.brineza.common.array.ByteArrayUtil;
import cn.com.brineza.pkcs.RSASignStructure;
import cn.com.brineza.pkcs.RSAStructureUtil;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.Debug;
import cn.com.brineza.util.PrintUtil;

import com.brineza.WSTFactory;
import com.brineza.bean.GlobalData;
import com.brineza.bean.RSArefPrivateKey;
import com.brineza.bean.RSArefPublicKey;
import com.brineza.bean.RSArefSignature;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSASignEngine{
	private static final Logger logger = LoggerFactory.getLogger(RSASignEngine.class);
	/**
	 * Shared by every engine instance; getClient and releaseClient bracket each device call.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	// 1: DER sequence (raw fallback), 2: DER integer, 3: raw bytes
	private static final int RSA_SIGNATURE_TYPE = 3;
	
	private WSTRSAKeyParams key;
	/**
	 * Passed unchanged as the first argument to both rsaSign and rsaVerify.
	 */
	private static final int RSA_ARITHMETIC = 0;
	
	private boolean forSign;
	
 	/**
 	 * Accepts the key either bare or wrapped in ParametersWithRandom, whose random source is
 	 * discarded. sign later casts the key to WSTRSAPrivateCrtKeyParameters and veryfiy casts it to
 	 * WSTRSAKeyParameters, so a key of another type fails at that cast.
 	 */
 	public void init(boolean forSign, CipherParameters param){
 		if (param instanceof ParametersWithRandom){
 			ParametersWithRandom rParam = (ParametersWithRandom)param;
 			key = (WSTRSAKeyParams)rParam.getParameters();
 		}else{
 			key = (WSTRSAKeyParams)param;
 		}
 		this.forSign = forSign;
 	}
 	
 	public int getInputBlockSize(){
 		if (forSign){
 			// The input block size is the key's byte length, e.g. a 2048-bit key gives 2048 / 8 =
 			// 256.
 			return key.getBits() / 8;
 		}else{
 			return 256;
 		}
     }

     public int getOutputBlockSize(){
 		if (forSign){
 			return 256;
 		}else{
 			return 1;
 		}
     }

     public byte[] sign(
    		 byte[] in,
    		 int inOff,
    		 int inLen)
     {
 		if ( key == null ) {
 			throw new IllegalStateException("RSA sign engine not initialised");
 		}
 		in = ByteArrayUtil.getSubArray(in, inOff, inLen);
 		Client client = null;
 		
 		IWSTCrypto device;
 		try {
 			// The device handle is fetched on every call; a factory failure is rethrown as
 			// RuntimeCryptoException carrying only its message.
 			device = WSTFactory.getInstance();
 		} catch (Exception e) {
 			throw new RuntimeCryptoException(e.getMessage());
 		}
 		
 		WSTRSAPrivateCrtKeyParameters keyParam = (WSTRSAPrivateCrtKeyParameters)key;
 		int keyIndex = keyParam.getKeyIndex();
 		int bits = keyParam.getBits();
 		// The modulus and both exponents are first encoded into 128 bytes, and each falls back to
 		// 256 bytes on its own when that returns null. The CRT values from getP, getQ, getDP,
 		// getDQ and getQInv are encoded to 128 bytes only.
 		byte[] n = BigIntegerUitl.asUnsignedNByteArray(keyParam.getModulus(), 128);
 		if(n == null) {
 			n = BigIntegerUitl.asUnsignedNByteArray(keyParam.getModulus(), 256);
 		}
 		byte[] e = BigIntegerUitl.asUnsignedNByteArray(keyParam.getPublicExponent(),128);
 		if(e==null) {
 			e = BigIntegerUitl.asUnsignedNByteArray(keyParam.getPublicExponent(),256);
 		}
 		byte[] d = BigIntegerUitl.asUnsignedNByteArray(keyParam.getExponent(),128);
 		if(d==null) {
 			d = BigIntegerUitl.asUnsignedNByteArray(keyParam.getExponent(),256);
 		}
 		byte[] p1 = BigIntegerUitl.asUnsignedNByteArray(keyParam.getP(),128);
 		byte[] p2 = BigIntegerUitl.asUnsignedNByteArray(keyParam.getQ(),128);
 		byte[] q1 = BigIntegerUitl.asUnsignedNByteArray(keyParam.getDP(),128);
 		byte[] q2 = BigIntegerUitl.asUnsignedNByteArray(keyParam.getDQ(),128);
 		byte[] coef = BigIntegerUitl.asUnsignedNByteArray(keyParam.getQInv(),128);
 		
 		RSArefPrivateKey privateKey = new RSArefPrivateKey(bits,n,e,d,p1,p2,q1,q2,coef);
 		RSArefSignature signature ;
 		try {
 			//调用 IWSTCrypto.rsaSign 对 in 内容进行签名
 			client = service.getClient();
 			// Any device error logs the input in hex and is rethrown as RuntimeCryptoException
 			// carrying only its message.
 			signature = device.rsaSign(RSA_ARITHMETIC,keyIndex,privateKey,in,client);
 		} catch (Exception e1) {
 			Debug.println(Debug.ERROR,"RSASign error");
 			logger.error("data input");
 			logger.error(PrintUtil.toHexString(in));
 			logger.error(Constants.STAR_SEGMENTATION);
 			GlobalData.logger.severe("RSASign error:"+e1.getMessage());
 			throw new RuntimeCryptoException(e1.getMessage());
 		}finally {
 			try {
 				// Runs even when getClient or rsaSign threw; an exception here is printed and
 				// swallowed, so it cannot replace the signing result or error.
 				service.releaseClient(client);
 			} catch (Exception e1) {
 				e1.printStackTrace();
 			}
 		}
 		
 		Debug.println(Debug.DEBUG_LEVEL,"sign signature value info");
 		

 		byte[] buffer;
 		// The output format follows RSA_SIGNATURE_TYPE: 2 gives a bare DER INTEGER, 3 copies the
 		// first signature.size() bytes of the device value as they are, and any other value gives
 		// the DER SEQUENCE { INTEGER } of RSASignStructure.
 		if( RSA_SIGNATURE_TYPE == 2 )
 		{	
 			RSASignStructure signatureSt = RSAStructureUtil.convert(signature);
 			
 			// DER-encode the signature value as an INTEGER
 			byte[] dd = new DERInteger(signatureSt.getD()).getDEREncoded();
 			buffer = new byte[dd.length];
 			System.arraycopy(dd,0,buffer,0,dd.length);
 			//put value of signature byte array into buffer
 			return buffer;
 		}else if(RSA_SIGNATURE_TYPE == 3) {
 			
 			buffer = new byte[signature.size()];
 	 		System.arraycopy(signature.getD(),0,buffer,0,signature.size());
 	 		return buffer;
 		}else {
 			RSASignStructure signatureSt = RSAStructureUtil.convert(signature);
 			return signatureSt.getDEREncoded();
 		}
     }

     public boolean veryfiy(
    		 byte[] in,
    		 int inOff,
    		 int inLen,
    		 byte[] sigBytes,int sigOff,int sigLen)
     {
     	if (key == null)
		{
			throw new IllegalStateException("RSA sign engine not initialised");
		}
		in = ByteArrayUtil.getSubArray(in, inOff, inLen);
		sigBytes = ByteArrayUtil.getSubArray(sigBytes, sigOff, sigLen);

		boolean result;
		Client client = null;
		
		IWSTCrypto device;
		try {
			device = WSTFactory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		
		WSTRSAKeyParameters keyParam = (WSTRSAKeyParameters)key;
		RSArefSignature signature = null;
		// bits is taken from the modulus's actual bit length, e.g. a 2048-bit modulus gives 2048.
		int bits = keyParam.getModulus().bitLength();
		
		// Type 3 takes the signature bytes as raw, matching the raw output of sign, and passes the
		// bit count along with them.
		if( RSA_SIGNATURE_TYPE == 3 ) {
			byte[] d = new byte[sigBytes.length];
			System.arraycopy(sigBytes,0,d,0,sigBytes.length);
			signature = new RSArefSignature(bits,d);
		}else if(RSA_SIGNATURE_TYPE == 2)	{
			ASN1InputStream aIn = new ASN1InputStream(sigBytes);
			
			ASN1Sequence seq;
	        try
			{
	        	// Sign's type 2 emits a bare INTEGER, so the single object read here is wrapped in
	        	// a new DERSequence to suit the RSASignStructure constructor, which reads its
	        	// first element as a DERInteger.
	        	DERObject xDerObj = aIn.readObject();
		        ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(xDerObj);
				seq = new DERSequence(v);
				
			} catch (Exception e) {
				throw new RuntimeCryptoException("解析RSA签名错误 ："+e.getMessage());
			} finally{
				try {
					aIn.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			RSASignStructure signatureSt = new RSASignStructure(seq);
			
			signature = RSAStructureUtil.convert(signatureSt);
			
			
		}else if(RSA_SIGNATURE_TYPE == 1){//transform sequence format
			ASN1InputStream aIn = new ASN1InputStream(sigBytes);
			ASN1Sequence seq;
			try
			{
				DERObject derObj = aIn.readObject();
				seq = (ASN1Sequence) derObj;
				RSASignStructure signatureSt = new RSASignStructure(seq);
				signature = RSAStructureUtil.convert(signatureSt);
			} catch (Exception e)
			{
				// If the bytes do not parse as a sequence with a leading DERInteger, any exception
				// leads here and the bytes are used as a raw signature.
				byte[] d = new byte[sigBytes.length];
				System.arraycopy(sigBytes,0,d,0,sigBytes.length);
				signature = new RSArefSignature(d);
			}finally{
				try {
					aIn.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			
		}
		
		// The modulus decides the width: if its 128-byte encoding is null, both the modulus and
		// the exponent are re-encoded to 256 bytes, and the exponent never falls back on its own.
		byte[] n = BigIntegerUitl.asUnsignedNByteArray(keyParam.getModulus(),128);
		byte[] e = BigIntegerUitl.asUnsignedNByteArray(keyParam.getExponent(),128);
		if(n == null) {
			n = BigIntegerUitl.asUnsignedNByteArray(keyParam.getModulus(),256);
			e = BigIntegerUitl.asUnsignedNByteArray(keyParam.getExponent(),256);
		}
		RSArefPublicKey publicKey = new RSArefPublicKey(bits,n,e);
		int keyIndex = keyParam.getKeyIndex();
		
		try {
			client = service.getClient();
			// Device failures are logged with the public key and hex input and rethrown as
			// RuntimeCryptoException; the device's boolean result is returned as it is.
			result = device.rsaVerify(RSA_ARITHMETIC,keyIndex,publicKey,in,signature,client);
		} catch (Exception e1) {
			Debug.println(Debug.ERROR,"RSAVerify error");
			logger.error(publicKey.toString());
			logger.error("data input");
			logger.error(PrintUtil.toHexString(in));
			logger.error(Constants.STAR_SEGMENTATION);
			GlobalData.logger.severe("RSAVerify error:"+e1.getMessage());
			throw new RuntimeCryptoException(e1.getMessage());
		}finally {
			try {
				service.releaseClient(client);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return result;
     }
}
