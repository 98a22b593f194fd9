/*
 * Reads the subject public key from a DER X.509 certificate, repacks it into the byte layout the
 * HSM calls here take, and checks a signature over a string with that key through an IHSM session.
 * verify drives the flow: it opens the device and a session, and calls getPublicKey to get an
 * algorithm tag and a key blob. For the SM2 tag it first converts the DER signature to raw r||s
 * with signData_der, then hashes and verifies on the HSM. The session and device are closed in
 * finally, and any failure ends as a logged error and a false result.
 */
package cn.com.brineza.x509;

import cn.com.brineza.HSMException;
import cn.com.brineza.IHSM;
import cn.com.brineza.bouncycastle.asn1.ASN1InputStream;
import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.DERBitString;
import cn.com.brineza.bouncycastle.asn1.DERInteger;
import cn.com.brineza.bouncycastle.asn1.DERObject;
import cn.com.brineza.bouncycastle.asn1.DERSequence;
import cn.com.brineza.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import cn.com.brineza.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cn.com.brineza.bouncycastle.asn1.x509.X509CertificateStructure;
import cn.com.brineza.common.array.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.x509.X509Key;

public class WSTCertificateUtil {

	private static final Logger logger = LoggerFactory.getLogger(WSTCertificateUtil.class);

	/**
	 * 为证书内容加上PEM头尾，已含头部的原样返回
	 * 
	 * @param cert
	 *            证书内容
	 * @return String
	 */
	private String cert_DerToPem(String cert) {
		String prefix = "-----BEGIN CERTIFICATE-----";
		String suffix = "-----END CERTIFICATE-----";
		StringBuffer sb = new StringBuffer();
		// Input that already holds the marker text is returned unchanged; a null cert throws
		// NullPointerException here.
		if (cert.indexOf("BEGIN CERTIFICATE") != -1)
			return cert;
		// Markers are joined straight to the content with no line breaks, e.g. "MIIB" becomes
		// "-----BEGIN CERTIFICATE-----MIIB-----END CERTIFICATE-----".
		sb.append(prefix).append(cert).append(suffix);
		return sb.toString();
	}

	/**
	 * 获取证书中的公钥
	 * 
	 * @param derCert
	 *            证书
	 * @return [0]为算法名(RSA或SM2)，[1]为加密机格式的公钥：
	 *         模长位数(4个byte,小端)+公钥数据
	 * @throws Exception
	 */
	private static Object[] getPublicKey(byte[] derCert) throws Exception {
		// Stays null, and algo stays empty, when the platform parser yields a key that is not an
		// X509Key; the caller then gets {"", null} and verify matches neither branch.
		byte[] publicKey = null;
		String algo = "";
		Object[] obj = new Object[2];
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(derCert);
			byte[] pkEncode = null;
			String algorithm = null;
			try {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
				PublicKey pubKey = cert.getPublicKey();
				if (pubKey instanceof X509Key) {
					pkEncode = pubKey.getEncoded();
					algorithm = pubKey.getAlgorithm();
				}
			} catch (CertificateException e) {
				// Java 17 refuses SM2 certificates (unknown named curve): read the key info itself
				SubjectPublicKeyInfo info = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(derCert)).getSubjectPublicKeyInfo();
				pkEncode = info.getDEREncoded();
				algorithm = info.getAlgorithmId().getObjectId().getId();
			}
			if (pkEncode != null) {
				// The SubjectPublicKeyInfo DER is a SEQUENCE of algorithm identifier and BIT
				// STRING; element 1 holds the raw key bytes, an RSAPublicKey structure for RSA or
				// the encoded curve point for the other branch.
				DERSequence seq = (DERSequence) DERSequence.fromByteArray(pkEncode);
				DERBitString pk = (DERBitString) seq.getObjectAt(1);
				byte[] keyData = pk.getBytes();
				if ("RSA".equalsIgnoreCase(algorithm)) {
					algo = "RSA";
					ASN1InputStream derIn = new ASN1InputStream(keyData);
					DERObject derObject = derIn.readObject();
					RSAPublicKeyStructure pStruct = RSAPublicKeyStructure.getInstance(derObject);
					byte[] modulusBytes = pStruct.getModulus().toByteArray();
					// BigInteger.toByteArray prepends a sign byte when the top bit is set, as for
					// a full-length modulus, so a 2048-bit modulus comes out as 257 bytes and
					// dropping index 0 leaves 256.
					byte[] modulus = ByteArrayUtil.copyOfRange(modulusBytes, 1, modulusBytes.length);
					byte[] exp = pStruct.getPublicExponent().toByteArray();
					// Bit length is taken from the trimmed byte count: 256 bytes gives 2048,
					// written as four little-endian bytes 00 08 00 00.
					int modulusBits = modulus.length * 8;
					byte[] bits = ByteArrayUtil.LittleEndian.toByteArray(modulusBits, 4);
					// The exponent is right-aligned in a field as long as the modulus: 65537
					// encodes as 01 00 01 and lands in the last three of 256 bytes.
					byte[] exponent = new byte[modulus.length];
					System.arraycopy(exp, 0, exponent, (exponent.length - exp.length), exp.length);
					// Capacity is four times the modulus plus four, but only length, modulus and
					// exponent are written (4 + 256 + 256 = 516 of 1028 bytes for 2048 bits);
					// array() returns the whole backing array, so the rest stays zero.
					ByteBuffer bf = ByteBuffer.allocate(modulus.length * 4 + 4);
					bf.put(bits);
					bf.put(modulus);
					bf.put(exponent);
					bf.flip();
					// Only 1024- and 2048-bit moduli are accepted; the 1024-bit blob goes through
					// IHSM.HSM_ChgLowPubKey first, and any other size throws and is rewrapped by
					// the outer catch.
					if (modulusBits == 1024) {
						publicKey = IHSM.HSM_ChgLowPubKey(bf.array());
					} else if (modulusBits == 2048) {
						publicKey = bf.array();
					} else {
						throw new Exception("不支持，RSA模长为" + modulusBits);
					}
				} else if ("1.2.840.10045.2.1".equalsIgnoreCase(algorithm)) {
					algo = "SM2";
					// The first point byte is the format marker and is dropped, leaving X then Y:
					// a 65-byte point gives xyLen 64 and keyBits (64 / 2) * 8 = 256, packed as a
					// 68-byte blob of length then X||Y.
					int xyLen = keyData.length - 1;
					byte[] xy = ByteArrayUtil.copyOfRange(keyData, 1, keyData.length);
					int keyBits = (xyLen / 2) * 8;
					byte[] bits = ByteArrayUtil.LittleEndian.toByteArray(keyBits, 4);
					ByteBuffer bf = ByteBuffer.allocate(xyLen + 4);
					bf.put(bits);
					bf.put(xy);
					bf.flip();
					publicKey = bf.array();
				} else {
					throw new Exception("不支持的算法" + algorithm);
				}
			}
		} catch (Exception e) {
			// Every failure, including the unsupported-size and unsupported-algorithm ones above,
			// is rethrown as a plain Exception carrying only the message, so the original type and
			// stack are not kept.
			throw new Exception("从证书中获取公钥出错：" + e.getMessage());
		}
		obj[0] = algo;
		obj[1] = publicKey;
		return obj;
	}

	/**
	 * 使用证书验证签名
	 * 
	 * @param derCert
	 *            证书
	 * @param random
	 *            验证的数据
	 * @param signData
	 *            签名的数据
	 * @param hsmDigestUserID
	 *            SM2摘要使用的用户ID
	 * @return 验证是否成功
	 */
	public static boolean verify(byte[] derCert, String random, byte[] signData, byte[] hsmDigestUserID) {
		// Stays false on every path except the two HSM branches; an unknown or empty algorithm tag
		// falls through both ifs.
		boolean isSuc = false;
		IHSM hsm = null;
		try {
			// Device then session must be opened before any HSM call; finally closes them in
			// reverse order.
			hsm = IHSM.getInstance("hsm0901");
			hsm.openDevice();
			hsm.openSession();
			//从证书中获取公钥
			Object[] obj = getPublicKey(derCert);
			String algo = (String) obj[0];
			byte[] pubKey = (byte[]) obj[1];
			if ("RSA".equals(algo)) {
				// String.getBytes uses the platform default charset, so the verified bytes depend
				// on it. Success here means verSignByRSA returned without throwing; an exception
				// lands in the catch and leaves false.
				hsm.verSignByRSA(8, 0, pubKey.length, pubKey, signData.length, signData, random.getBytes().length, random.getBytes());
				isSuc = true;
			} else if ("SM2".equals(algo)) {
				// The HSM verify takes raw r||s, so the DER signature is converted first; a parse
				// failure there yields null.
				byte[] sign = signData_der(signData);
				// The SM2 hash is computed by the HSM over the data, the caller's user ID and the
				// repacked public key blob.
				byte[] sm3Data = hsm.digest(random.getBytes(), 1, hsmDigestUserID, pubKey);
				isSuc = hsm.externalVerify_ECC(6, pubKey, sm3Data, sign);
			}

		} catch (Exception e) {
			// Errors are only logged, so callers see false for both a bad signature and a failure.
			logger.error(e.getMessage(), e);
		} finally {
			// A close failure is logged and does not change the result.
			try {
				if (null != hsm) {
					hsm.closeSession();
					hsm.closeDevice();
				}
			} catch (HSMException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return isSuc;
	}

	public static byte[] signData_der(byte[] signData) {
		byte[] signatureData = null;
		try {
			// Expects a DER SEQUENCE of two INTEGERs r and s; each is brought to a 32-byte width
			// and the two are concatenated.
			ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(signData);
			byte[] r = ((DERInteger) seq.getObjectAt(0)).getValue().toByteArray();
			byte[] r1 = null;
			byte[] s = ((DERInteger) seq.getObjectAt(1)).getValue().toByteArray();
			byte[] s1 = null;
			// A 33-byte value with a leading zero carries only BigInteger's sign byte, which is
			// trimmed; a shorter value is left-padded with zeros, e.g. a 31-byte r gets one 00 in
			// front. Exactly 32 bytes, or any other length, is used as is.
			if (r.length == 33 && r[0] == (byte) 0x00) {
				r1 = new byte[32];
				System.arraycopy(r, 1, r1, 0, 32);
			} else if (r.length < 32) {
				r1 = new byte[32];
				System.arraycopy(r, 0, r1, 32 - r.length, r.length);
			}
			if (s.length == 33 && s[0] == (byte) 0x00) {
				s1 = new byte[32];
				System.arraycopy(s, 1, s1, 0, 32);
			} else if (s.length < 32) {
				s1 = new byte[32];
				System.arraycopy(s, 0, s1, 32 - s.length, s.length);
			}
			// Sizes follow whichever array is used, so two 32-byte halves give 64 bytes of r||s.
			ByteBuffer rsBuffer = ByteBuffer.allocate((r1 == null ? r.length : r1.length) + (s1 == null ? s.length : s1.length));
			if (r1 == null) {
				rsBuffer.put(r);
			} else {
				rsBuffer.put(r1);
			}
			if (s1 == null) {
				rsBuffer.put(s);
			} else {
				rsBuffer.put(s1);
			}
			rsBuffer.flip();
			signatureData = rsBuffer.array();
		} catch (IOException e) {
			// A malformed encoding is logged and the method returns null.
			logger.error(e.getMessage(), e);
		}
		return signatureData;
	}

	public static void main(String[] args) {

	}

}
