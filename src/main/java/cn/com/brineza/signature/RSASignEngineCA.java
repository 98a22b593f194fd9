/*
 * Verifies RSA signatures on a hardware security device: init stores the key and direction, and
 * veryfiy sends the data, a 256-byte signature and the public key to the device. The device comes
 * from WSTFactory, and a connection client is borrowed from a shared HSMJCEApiService. init must
 * run before sign or veryfiy, since both throw IllegalStateException while the key is null. Device
 * failures come back as RuntimeCryptoException, not as a false result.
 */
package cn.com.brineza.signature;

import cn.com.brineza.asymmetric.WSTRSAKeyParameters;
import cn.com.brineza.asymmetric.WSTRSAKeyParams;
import cn.com.brineza.bouncycastle.asn1.ASN1EncodableVector;
import cn.com.brineza.bouncycastle.asn1.ASN1InputStream;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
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
import com.brineza.bean.RSArefPublicKey;
import com.brineza.bean.RSArefSignature;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密机的RSA签名验证引擎
 *
 */

public class RSASignEngineCA {

	private static final Logger logger = LoggerFactory.getLogger(RSASignEngineCA.class);

	/**
	 * Set only by init; sign and veryfiy check it for null before any device work.
	 */
	private WSTRSAKeyParams key;

	/**
	 * Static, so every engine instance borrows clients from the same service; each getClient is
	 * paired with a releaseClient in veryfiy.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	/**
	 * Algorithm selector passed unchanged to rsaVerify; nothing shown assigns it, so it stays 0.
	 */
	private int rsaArithmetic = 0;

	/**
	 * Chooses which block sizes the getters report; false until init runs.
	 */
	private boolean forSign;

	/**
	 * A ParametersWithRandom wrapper is unwrapped and its random source dropped. Any key that is
	 * not a WSTRSAKeyParams fails with ClassCastException. Calling init again replaces both key
	 * and direction.
	 */
	public void init(boolean forSign, CipherParameters param) {

		if (param instanceof ParametersWithRandom) {
			ParametersWithRandom rParam = (ParametersWithRandom) param;

			key = (WSTRSAKeyParams) rParam.getParameters();
		} else {
			key = (WSTRSAKeyParams) param;
		}

		this.forSign = forSign;
	}

	/**
	 * For signing this is the key length in bytes, so a 2048-bit key gives 2048 / 8 = 256.
	 * Verification always reports 256.
	 */
	public int getInputBlockSize() {

		if (forSign) {
			return (key.getBits() / 8);
		} else {
			return 256;
		}
	}

	public int getOutputBlockSize() {

		if (forSign) {
			return 256;
		} else {
			return 1;
		}
	}

	/**
	 * Fails early with IllegalStateException when init has not set a key; a factory failure is
	 * rethrown keeping only its message.
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) {

		if (key == null) {
			throw new IllegalStateException("RSA sign engine not initialised");
		}

		IWSTCrypto device = null;

		try {

			device = WSTFactory.getInstance();

		} catch (Exception e) {

			throw new RuntimeCryptoException(e.getMessage());
		}

		return null;
	}

	/**
	 * Only sigOff is honoured for the signature, while in is cut to exactly inOff..inOff+inLen
	 * before it is sent.
	 */
	public boolean veryfiy(byte[] in, int inOff, int inLen, byte[] sigBytes, int sigOff, int sigLen) {

		if (key == null) {
			throw new IllegalStateException("RSA sign engine not initialised");
		}

		byte[] dataInput = ByteArrayUtil.getSubArray(in, inOff, inLen);

		IWSTCrypto device = null;

		Client client = null;

		try {
			device = WSTFactory.getInstance();

		} catch (Exception e) {

			throw new RuntimeCryptoException(e.getMessage());
		}

		// Verification needs the concrete WSTRSAKeyParameters type for modulus, exponent and key
		// index; other WSTRSAKeyParams types fail here.
		WSTRSAKeyParameters keyParam = (WSTRSAKeyParameters) key;

		RSArefSignature signature = null;

		RSASignStructure signatureSt = null;

		/* 解析签名数据 */
		int signatureType = 3;

		/* ASN.1结构签名，解析失败时按原始256字节处理 */
		if (signatureType == 1) {
			ASN1InputStream aIn = new ASN1InputStream(sigBytes);
			ASN1Sequence seq = null;
			try {
				DERObject derObj = aIn.readObject();
				seq = (ASN1Sequence) derObj;
				signatureSt = new RSASignStructure(seq);
				signature = RSAStructureUtil.convert(signatureSt);
			} catch (Exception e) {
				byte[] d = new byte[256];
				System.arraycopy(sigBytes, 0, d, 0, 256);

				signature = new RSArefSignature(d);
			} finally {

				try {
					aIn.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		/* 单个DER对象封装为序列后解析 */
		else if (signatureType == 2) {
			ASN1InputStream aIn = new ASN1InputStream(sigBytes);
			ASN1Sequence seq = null;
			try {
				DERObject xDerObj = aIn.readObject();

				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(xDerObj);
				seq = new DERSequence(v);
			} catch (Exception e) {
				throw new RuntimeCryptoException("解析RSA签名错误 ：" + e.getMessage());
			} finally {

				try {
					aIn.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
			signatureSt = new RSASignStructure(seq);
			signature = RSAStructureUtil.convert(signatureSt);
		}
		/* 原始256字节签名 */
		else if (signatureType == 3) {
			byte[] d = new byte[256];
			// Exactly 256 bytes from sigOff are used, and sigLen is ignored. A shorter array
			// throws ArrayIndexOutOfBoundsException, and extra bytes are dropped.
			System.arraycopy(sigBytes, sigOff, d, 0, 256);

			signature = new RSArefSignature(d);
		}

		// Modulus and exponent are both converted to fixed 256-byte unsigned arrays, the layout
		// RSArefPublicKey is built from here.
		byte[] n = BigIntegerUitl.asUnsignedNByteArray(keyParam.getModulus(), 256);
		byte[] e = BigIntegerUitl.asUnsignedNByteArray(keyParam.getExponent(), 256);

		RSArefPublicKey publicKey = new RSArefPublicKey(n, e);

		// The key index goes to the device together with the explicit public key.
		int keyIndex = keyParam.getKeyIndex();

		boolean flag = false;

		try {
			// The client is acquired inside the try, so the finally block releases it even when
			// rsaVerify throws.
			client = service.getClient();
			flag = device.rsaVerify(rsaArithmetic, keyIndex, publicKey, dataInput, signature, client);
		}
		catch (Exception ex) {
			// The key and hex-encoded input are logged before the exception is rethrown, to
			// diagnose device rejections.
			Debug.println(Debug.ERROR, "RSAVerify error");
			logger.error(publicKey.toString());
			logger.error("data input");
			logger.error(PrintUtil.toHexString(dataInput));
			logger.error(Constants.STAR_SEGMENTATION);
			GlobalData.logger.severe("RSAVerify error:" + ex.getMessage());
			throw new RuntimeCryptoException(ex.getMessage());
		} finally {

			try {
				// A failure while releasing is only printed, so it cannot replace the verify
				// result or the original exception.
				service.releaseClient(client);
			}
			catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}

		return flag;
	}
}
