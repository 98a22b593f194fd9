// Stand-in for the HSM's SDF-style interface (not the real one): a software device for building and testing.
package cn.com.brineza;

import com.brineza.bean.SM2refKeyPair;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.bean.SM2refSignature;
import com.brineza.crypto.SoftHsm;
import com.brineza.exception.CryptoException;
import com.brineza.util.Bytes;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/**
 * SDF-style interface to the device. The software device behind com.brineza.WSTFactory serves it
 * too, so SM2 keys by index are the same ones.
 *
 * Layouts: an SM2 public key is 4-byte little-endian bit length || x (32) || y (32); an SM2 private
 * key is 4-byte little-endian bit length || d (32); an RSA public key is 4-byte little-endian bit
 * length || n (256) || e (256) || 512 zero bytes (1028 bytes; a 1024-bit key first goes through
 * HSM_ChgLowPubKey).
 */
public class IHSM {

	private static Provider bc;

	private final SoftHsm device = SoftHsm.get();

	private IHSM() {
	}

	public static IHSM getInstance(String name) throws HSMException {
		return new IHSM();
	}

	/** 1024-bit layout (bits || n (128) || e (128) || zeros) to the 2048-bit one, n and e right-aligned in 256 bytes. */
	public static byte[] HSM_ChgLowPubKey(byte[] publicKey) throws HSMException {
		int len = Bytes.bytes2int(Arrays.copyOfRange(publicKey, 0, 4)) / 8;
		if (len <= 0 || len > 256 || publicKey.length < 4 + 2 * len) {
			throw new HSMException("not an RSA public key of the low layout");
		}
		byte[] out = new byte[4 + 4 * 256];
		System.arraycopy(publicKey, 0, out, 0, 4);
		System.arraycopy(publicKey, 4, out, 4 + 256 - len, len);
		System.arraycopy(publicKey, 4 + len, out, 4 + 512 - len, len);
		return out;
	}

	public void openDevice() throws HSMException {
	}

	public void openSession() throws HSMException {
	}

	public void closeSession() throws HSMException {
	}

	public void closeDevice() throws HSMException {
	}

	public byte[] SDF_ExportSignPublicKey_ECC(int keyIndex) throws HSMException {
		try {
			return publicKeyBytes(device.getSM2PublicKey(keyIndex, null));
		} catch (CryptoException e) {
			throw new HSMException(e.getMessage(), e);
		}
	}

	/** A new pair stored at keyIndex: {public key, bits || d}. */
	public byte[][] generateKeyPair_ECC(int keyIndex, int bits) throws HSMException {
		try {
			SM2refKeyPair pair = device.generateSM2KeyPairAt(keyIndex);
			byte[] privateKey = new byte[36];
			System.arraycopy(Bytes.int2bytes(bits), 0, privateKey, 0, 4);
			System.arraycopy(pair.getPrivateKey().getD(), 0, privateKey, 4, 32);
			return new byte[][] { publicKeyBytes(pair.getPublicKey()), privateKey };
		} catch (CryptoException e) {
			throw new HSMException(e.getMessage(), e);
		}
	}

	/** algId 1 = SM3: SM3(Z || data) with Z from userID and publicKey; without either, SM3(data). */
	public byte[] digest(byte[] data, int algId, byte[] userID, byte[] publicKey) throws HSMException {
		if (algId != 1) {
			throw new HSMException("unsupported digest algorithm " + algId);
		}
		try {
			if (userID == null || publicKey == null) {
				return device.sm3digest(userID, data, null);
			}
			return device.sm3digest(publicKey(publicKey), userID, data, null);
		} catch (CryptoException e) {
			throw new HSMException(e.getMessage(), e);
		}
	}

	/** SM2 signature of e by the key at keyIndex, DER SEQUENCE {r, s}. */
	public byte[] SDF_InternalSign_ECC(int keyIndex, byte[] e, String password) throws HSMException {
		try {
			SM2refSignature sig = device.sm2Sign(keyIndex, e, null);
			return new DERSequence(new ASN1Integer[] { new ASN1Integer(new BigInteger(1, sig.getR())),
					new ASN1Integer(new BigInteger(1, sig.getS())) }).getEncoded();
		} catch (Exception ex) {
			throw new HSMException(ex.getMessage(), ex);
		}
	}

	public boolean SDF_InternalVerify_ECC(int keyIndex, byte[] e, byte[] signature) throws HSMException {
		SM2refSignature sig;
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(signature);
			sig = new SM2refSignature(
					BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
					BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
		} catch (Exception ex) {
			throw new HSMException("not a DER SM2 signature: " + ex.getMessage(), ex);
		}
		try {
			return device.sm2Verify(device.getSM2PublicKey(keyIndex, null), e, sig, null);
		} catch (CryptoException ex) {
			throw new HSMException(ex.getMessage(), ex);
		}
	}

	/** SM2 verification of e with an outside public key; signature is r || s. */
	public boolean externalVerify_ECC(int algId, byte[] publicKey, byte[] e, byte[] signature) throws HSMException {
		int half = signature.length / 2;
		try {
			return device.sm2Verify(publicKey(publicKey), e, new SM2refSignature(Arrays.copyOfRange(signature, 0, half),
					Arrays.copyOfRange(signature, half, signature.length)), null);
		} catch (CryptoException ex) {
			throw new HSMException(ex.getMessage(), ex);
		}
	}

	/**
	 * Verifies a PKCS#1 v1.5 RSA signature of data; throws HSMException when it does not verify. The
	 * digest is the one the DigestInfo in the signature names, or SM3 when the block holds a bare
	 * digest.
	 */
	public void verSignByRSA(int hashAlgId, int padding, int publicKeyLength, byte[] publicKey, int signatureLength,
			byte[] signature, int dataLength, byte[] data) throws HSMException {
		int len = (publicKeyLength - 4) / 4;
		BigInteger n = new BigInteger(1, Arrays.copyOfRange(publicKey, 4, 4 + len));
		BigInteger e = new BigInteger(1, Arrays.copyOfRange(publicKey, 4 + len, 4 + 2 * len));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 0, signatureLength));
		if (n.signum() <= 0 || s.compareTo(n) >= 0) {
			throw new HSMException("RSA signature does not verify");
		}
		byte[] block = BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, s.modPow(e, n));
		int i = 2;
		while (i < block.length && block[i] == (byte) 0xff) {
			i++;
		}
		if (block[0] != 0 || block[1] != 1 || i == 2 || i >= block.length || block[i] != 0) {
			throw new HSMException("RSA signature does not verify");
		}
		byte[] t = Arrays.copyOfRange(block, i + 1, block.length);
		byte[] message = Arrays.copyOfRange(data, 0, dataLength);
		boolean ok;
		try {
			DigestInfo info;
			try {
				info = DigestInfo.getInstance(t);
			} catch (Exception notDigestInfo) {
				info = null;
			}
			if (info != null) {
				ok = MessageDigest.isEqual(info.getDigest(),
						MessageDigest.getInstance(info.getAlgorithmId().getAlgorithm().getId(), bc()).digest(message));
			} else {
				ok = MessageDigest.isEqual(t, MessageDigest.getInstance("SM3", bc()).digest(message));
			}
		} catch (Exception ex) {
			throw new HSMException("RSA signature does not verify: " + ex.getMessage(), ex);
		}
		if (!ok) {
			throw new HSMException("RSA signature does not verify");
		}
	}

	private static synchronized Provider bc() {
		if (bc == null) {
			bc = new BouncyCastleProvider();
		}
		return bc;
	}

	private static byte[] publicKeyBytes(SM2refPublicKey key) {
		byte[] out = new byte[68];
		System.arraycopy(Bytes.int2bytes(key.getBits()), 0, out, 0, 4);
		System.arraycopy(key.getX(), 0, out, 4, 32);
		System.arraycopy(key.getY(), 0, out, 36, 32);
		return out;
	}

	private static SM2refPublicKey publicKey(byte[] key) throws HSMException {
		if (key == null || key.length < 68) {
			throw new HSMException("not an SM2 public key (4 + 32 + 32 bytes)");
		}
		return new SM2refPublicKey(Arrays.copyOfRange(key, 4, 36), Arrays.copyOfRange(key, 36, 68));
	}
}
