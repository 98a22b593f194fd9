/*
 * Signs and verifies SM2 on a hardware crypto device reached through WSTFactory, with a Client
 * borrowed from a shared HSMJCEApiService for each call. init stores the key and the mode. sign
 * and veryfiy each copy out the requested slice of their input and choose between software key
 * material and an on-device key index. They then make one device call on the borrowed client and
 * return the client in a finally block. SM2_SIGNATURE_TYPE fixes the signature layout leaving sign
 * and entering veryfiy, and device failures are logged with the input in hex and rethrown as
 * RuntimeCryptoException.
 */
package cn.com.brineza.signature;

import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.asymmetric.WSTSM2KeyParams;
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
import cn.com.brineza.pkcs.SM2SignStructure;
import cn.com.brineza.pkcs.SM2StructureUtil;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.Debug;
import cn.com.brineza.util.PrintUtil;

import com.brineza.WSTFactory;
import com.brineza.bean.GlobalData;
import com.brineza.bean.SM2refPrivateKey;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.bean.SM2refSignature;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM2SignEngine {
    private static final Logger logger = LoggerFactory.getLogger(SM2SignEngine.class);

	/**
	 * Selects the signature layout: 1 is a DER-encoded SM2SignStructure (veryfiy also accepts raw
	 * r then s), 2 is two DER INTEGERs concatenated without a SEQUENCE, and 3 is 32 bytes of r
	 * followed by 32 bytes of s.
	 */
	private static final int SM2_SIGNATURE_TYPE = 1;
	/**
	 * Set only by init. sign casts it to SM2PrivateKeyParameters and veryfiy to
	 * SM2PublicKeyParameters, so the key given to init must suit the method called.
	 */
	private WSTSM2KeyParams key;
	/**
	 * Read only by the block-size getters; sign and veryfiy do not check it.
	 */
	private boolean forSign;
	
    /**
     * Shared by every engine instance; each device call borrows a Client from it and gives it
     * back.
     */
    private static HSMJCEApiService service = new HSMJCEApiServiceImp();

    public void init(boolean forSign, CipherParameters param) {
        // A random source wrapped around the key is dropped and only the inner parameters are
        // kept; anything that is not a WSTSM2KeyParams fails the cast with ClassCastException.
        if(param instanceof ParametersWithRandom)
        {
            ParametersWithRandom rParam = (ParametersWithRandom)param;

            key = (WSTSM2KeyParams)rParam.getParameters();
        }
        else
        {
            key = (WSTSM2KeyParams)param;
        }
        this.forSign = forSign;
    }


    public int getInputBlockSize() {
        if (forSign)
        {

            // Key length in bytes, e.g. a 256-bit key gives 256 / 8 = 32, the size of one SM3
            // hash.
            return key.getBits() / 8;
        }
        else
        {
            return 247;
        }
    }


    public int getOutputBlockSize() {
        if (forSign)
        {
            return 247;
        }
        else
        {
            return 1;

        }
    }

	/**
	 * Needs init with a private key, since a public key fails the SM2PrivateKeyParameters cast
	 * with ClassCastException. The inLen bytes of in from inOff go to the device.
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) {
        if(key == null )
        {
            throw new IllegalStateException("SM2 sign engine not initialised");
        }
        in = ByteArrayUtil.getSubArray(in, inOff, inLen);
        IWSTCrypto device = null;
        Client client = null;
        try{
            // The device handle is fetched on every call; a factory failure is rethrown with only
            // its message, so the cause is not attached.
            device = WSTFactory.getInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeCryptoException(e.getMessage());
        }
        
        SM2refSignature signature;
        SM2PrivateKeyParameters keyParam = (SM2PrivateKeyParameters)key;
        // Chooses between sending the key material itself and naming a key stored on the device.
        boolean isUseKeyIndex = keyParam.isUseKeyIndex();

        if(!isUseKeyIndex)
        {
            // Software key: the scalar d goes through BigIntegerUitl.asUnsigned32ByteArray and
            // travels to the device inside SM2refPrivateKey.
            byte[] d = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getD());
            SM2refPrivateKey privateKey = new SM2refPrivateKey(d);
            try{
                // The client is taken inside the try, so the finally below returns it whether the
                // device call succeeds or throws.
                client = service.getClient();
                signature = device.sm2Sign(privateKey,in,client);

            }
            catch (Exception e)
            {
                // On failure, the data being signed is logged in hex before the exception is
                // rethrown with its original message.
                Debug.println(Debug.ERROR, "sm2Sign error");
                logger.error("data input");
                logger.error(PrintUtil.toHexString(in));
                logger.error(Constants.STAR_SEGMENTATION);
                GlobalData.logger.severe("sm2Sign error:" + e.getMessage());
                throw new RuntimeCryptoException(e.getMessage());
            }finally {
                try {
                    // A failure to return the client is only printed, so it never replaces the
                    // signature or the exception already being thrown.
                    service.releaseClient(client);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // On-device key: only the index is sent and no key material travels with the request.
            int keyIndex = keyParam.getKeyIndex();
            try
            {
                client = service.getClient();
                signature = device.sm2Sign(keyIndex,in,client);
            }
            catch (Exception e)
            {
                Debug.println(Debug.ERROR, "sm2Sign error");
                logger.error("keyIndex = " + keyIndex);
                logger.error("data input");
                logger.error(PrintUtil.toHexString(in));
                logger.error(Constants.STAR_SEGMENTATION);
                GlobalData.logger.severe("sm2Sign error:" + e.getMessage());
                throw new RuntimeCryptoException(e.getMessage());
            }
            finally {
                try{
                    service.releaseClient(client);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        Debug.println(Debug.DEBUG_LEVEL,"sign signature value info");

		// Type 2: r and s are each DER-encoded as INTEGER and joined without an enclosing
		// SEQUENCE.
		if(SM2_SIGNATURE_TYPE == 2){
			SM2SignStructure signatureSt = SM2StructureUtil.convert(signature);



            byte[] r = new DERInteger(signatureSt.getR()).getDEREncoded();
            byte[] s = new DERInteger(signatureSt.getS()).getDEREncoded();
            byte[] buffer = new byte[r.length + s.length];
            System.arraycopy(r, 0, buffer, 0, r.length);
            System.arraycopy(s, 0, buffer, r.length, s.length);
            return buffer;
        }else if(SM2_SIGNATURE_TYPE == 3){
            // Type 3: a fixed 64-byte output with r in bytes 0 to 31 and s in bytes 32 to 63,
            // copied as the device returned them.
            byte[] buffer = new byte[32 + 32];
            System.arraycopy(signature.getR(), 0, buffer, 0, 32);
            System.arraycopy(signature.getS(), 0, buffer, 32, 32);

            return buffer;
        }else{
            // Type 1, the current setting: the device signature becomes an SM2SignStructure and is
            // returned in its DER encoding.
            SM2SignStructure signatureSt = SM2StructureUtil.convert(signature);

			return signatureSt.getDEREncoded();
		}
	}

	/**
	 * Needs init with a public key. Only the given slices of in and sigBytes are read.
	 */
	public boolean veryfiy(byte[] in, int inOff, int inLen, byte[] sigBytes,
			int sigOff, int sigLen) {
        if(key == null )
        {
            throw new IllegalStateException("SM2 sign engine not initialised");
        }
        in = ByteArrayUtil.getSubArray(in, inOff, inLen);
        // Both slices are copied out first, so the offsets play no further part below.
        sigBytes = ByteArrayUtil.getSubArray(sigBytes, sigOff, sigLen);
        IWSTCrypto device = null;
        Client client=null;
        try{
            device = WSTFactory.getInstance();

        }
        catch (Exception e)
        {
            throw new RuntimeCryptoException(e.getMessage());
        }

        // Fails with ClassCastException if init was given a private key.
        SM2PublicKeyParameters keyParam = (SM2PublicKeyParameters)key;
        SM2refSignature signature = null;
        boolean flag;
        if(SM2_SIGNATURE_TYPE == 2){

            // Type 2 reads two consecutive DER objects, r then s, and wraps them in a SEQUENCE so
            // that SM2SignStructure can parse them.
            ASN1InputStream aIn = new ASN1InputStream(sigBytes);
            ASN1Sequence seq;
            try{

                DERObject derObjx = aIn.readObject();
                DERObject derObjy = aIn.readObject();

                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(derObjx);
                v.add(derObjy);
                seq = new DERSequence(v);

            }
            catch (Exception e)
            {
                throw new RuntimeCryptoException("解析SM2签名错误 ：" + e.getMessage());
            }finally{
                try {
                    aIn.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            SM2SignStructure signatureSt = new SM2SignStructure(seq);
            signature = SM2StructureUtil.convert(signatureSt);
        }else if(SM2_SIGNATURE_TYPE == 3){
            byte[] r = new byte[32];
            System.arraycopy(sigBytes, 0, r, 0, 32);
            byte[] s = new byte[32];
            System.arraycopy(sigBytes, 32, s, 0, 32);

            signature = new SM2refSignature(r,s);
        }else if(SM2_SIGNATURE_TYPE == 1){

            // A failure here is not fatal: unreadable DER, or a first object that is not a
            // sequence, sends the bytes to the raw r then s branch.
            ASN1InputStream aIn = new ASN1InputStream(sigBytes);
            ASN1Sequence seq;
            try{

                //先按DER序列解析，失败则按r||s原始格式处理
                DERObject derObj = aIn.readObject();
                seq = (ASN1Sequence)derObj;

                SM2SignStructure signatureSt = new SM2SignStructure(seq);

                signature = SM2StructureUtil.convert(signatureSt);
            }
            catch (Exception e)
            {
                // The raw fallback reads bytes 0 to 63 and ignores anything beyond them. If
                // sigBytes is shorter than 64, arraycopy throws inside this catch, and that
                // exception leaves the method after the finally runs.
                byte[] r = new byte[32];
                System.arraycopy(sigBytes, 0, r, 0, 32);
                byte[] s = new byte[32];
                System.arraycopy(sigBytes, 32, s, 0, 32);

                signature = new SM2refSignature(r,s);
            }finally{
                try {
                    aIn.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }

        }

        boolean isUseKeyIndex = keyParam.isUseKeyIndex();


        if(!isUseKeyIndex)
        {
            // Software public key: x and y each go through BigIntegerUitl.asUnsigned32ByteArray
            // and are sent with the request.
            byte[] x = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getX());
            byte[] y = BigIntegerUitl.asUnsigned32ByteArray(keyParam.getY());
            SM2refPublicKey pk = new SM2refPublicKey(x,y);
            try{
                client = service.getClient();
                flag = device.sm2Verify(pk,in,signature,client);
            }
            catch (Exception e)
            {
                Debug.println(Debug.ERROR, "sm2Verify error");
                logger.error(pk.toString());
                logger.error("data input");
                logger.error(PrintUtil.toHexString(in));
                logger.error(Constants.STAR_SEGMENTATION);
                GlobalData.logger.severe("sm2Verify error:" + e.getMessage());
                throw new RuntimeCryptoException(e.getMessage());
            }finally {
                try{
                    service.releaseClient(client);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
        else
        {
            int keyIndex = keyParam.getKeyIndex();
            try
            {
                client = service.getClient();
                // On-device key: the public key is first fetched by index, then used for
                // verification on the same borrowed client.
                SM2refPublicKey pk = device.getSM2PublicKey(keyIndex, client);
                flag = device.sm2Verify(pk,in,signature,client);

            }
            catch (Exception e)
            {
                Debug.println(Debug.ERROR, "sm2Verify error");
                logger.error("keyIndex = " + keyIndex);
                logger.error("data input");
                logger.error(PrintUtil.toHexString(in));
                logger.error(Constants.STAR_SEGMENTATION);
                GlobalData.logger.severe("sm2Verify error:" + e.getMessage());
                throw new RuntimeCryptoException(e.getMessage());
            }finally {
                try{
                    service.releaseClient(client);
                }catch(Exception e){
                    logger.error(e.getMessage(), e);
                }
            }
        }
		// The device's false is returned as is; device errors throw instead of becoming false.
		return flag;
	}

}
