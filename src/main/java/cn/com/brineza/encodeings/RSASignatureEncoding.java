/*
 * Builds a PKCS#1 v1.5 type 1 block from a digest and hands it to RSASignEngine to sign or verify.
 * If a digest OID is set, the digest is first wrapped in a DigestInfo. init must run before sign
 * or verify, because it both initialises the engine and sets the block length from the key
 * modulus.
 */
package cn.com.brineza.encodeings;

import cn.com.brineza.bouncycastle.asn1.DERNull;
import cn.com.brineza.bouncycastle.asn1.DERObjectIdentifier;
import cn.com.brineza.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cn.com.brineza.bouncycastle.asn1.x509.DigestInfo;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.DataLengthException;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.bouncycastle.crypto.params.RSAKeyParameters;
import cn.com.brineza.signature.RSASignEngine;

/*
 * RSA签名编码类：PKCS#1 v1.5 (块类型1) 填充摘要后由加密机签名或验证
 */
public class RSASignatureEncoding {
	private RSASignEngine engine;
	/**
	 * 摘要算法标识，不为空时摘要值先封装为DigestInfo
	 */
	private DERObjectIdentifier digestOid;
	/**
	 * 签名块长度，即模长的字节数
	 */
	private int blockLength;

	public RSASignatureEncoding(RSASignEngine cipher) {
		this.engine = cipher;
	}

	public void setDigestOid(DERObjectIdentifier digestOid) {
		this.digestOid = digestOid;
	}

	public void init(
			boolean             forEncryption,
			CipherParameters    param)
	{
		RSAKeyParameters  kParam;

		if (param instanceof ParametersWithRandom)
		{
			// With ParametersWithRandom the RSA key is unwrapped only to read its modulus. The
			// engine still receives the original param.
			kParam = (RSAKeyParameters)((ParametersWithRandom)param).getParameters();
		}
		else
		{
			kParam = (RSAKeyParameters)param;
		}

		engine.init(forEncryption, param);

		// Rounds bits up to whole bytes: a 1024-bit modulus gives 128, and a 1025-bit one gives
		// 129.
		this.blockLength = (kParam.getModulus().bitLength() + 7) / 8;
	}

	/**
	 * 
	 * //针对应用，输入一条摘要，返回签名值
	 * 
	 */
	public byte[] sign(byte[] in, int inOff, int inLen) throws InvalidCipherTextException{
		byte[] block = encodeBlock(in, inOff, inLen);
		//RSA 签名
		return engine.sign(block, 0, block.length);
	}

	//针对应用，输入签名值及摘要，返回验证结果
	public boolean verify(byte[] sigBytes, int sigOff, int sigLen,byte[] in, int inOff, int inLen)
	{
		byte[] block = encodeBlock(in, inOff, inLen);
		// The engine compares the freshly padded block against the caller's signature slice.
		return engine.veryfiy(block, 0, block.length, sigBytes, sigOff, sigLen);
	}

	/**
	 * 00 01 FF..FF 00 || DigestInfo(摘要) ，长度等于模长
	 */
	private byte[] encodeBlock(byte[] in, int inOff, int inLen) {
		byte[] data = new byte[inLen];
		System.arraycopy(in, inOff, data, 0, inLen);
		if (digestOid != null)
		{
			data = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), data).getDEREncoded();
		}

		// Eleven bytes are reserved for 00 01, at least eight FF bytes and the 00 separator. So
		// with a 128-byte block the data may be at most 117 bytes.
		if (data.length > blockLength - 11)
		{
			throw new DataLengthException("input data too large");
		}

		byte[] block = new byte[blockLength];
		block[1] = 0x01;
		// block[0] and the separator at blockLength - data.length - 1 stay zero from allocation.
		// The FF bytes fill everything between index 2 and the separator.
		for (int i = 2; i != blockLength - data.length - 1; i++)
		{
			block[i] = (byte)0xff;
		}
		System.arraycopy(data, 0, block, blockLength - data.length, data.length);
		return block;
	}
}
