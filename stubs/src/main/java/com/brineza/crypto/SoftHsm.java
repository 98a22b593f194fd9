// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.crypto;

import com.brineza.bean.RSArefKeyPair;
import com.brineza.bean.RSArefPrivateKey;
import com.brineza.bean.RSArefPublicKey;
import com.brineza.bean.RSArefSignature;
import com.brineza.bean.SM2refCipher;
import com.brineza.bean.SM2refKeyPair;
import com.brineza.bean.SM2refPrivateKey;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.bean.SM2refSignature;
import com.brineza.exception.CryptoException;
import com.brineza.pboc.hsm.HSMConstant;
import com.brineza.pboc.mina.client.Client;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.engines.Zuc128Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.Zuc128Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * The software device behind WSTFactory.getInstance() and IHSM: SM2 key pairs at indexes 0..63, RSA
 * key pairs at 1..19, symmetric keys at 0..1023, key handles, keys imported under an alias, and
 * sessions of hsmSymmetricUpdate. An index that holds nothing gets a new random key the first time
 * it is used and keeps it while the process lives.
 *
 * Symmetric algorithm ids: 0x0401 SM4-ECB, 0x0101 SM1-ECB, 0x0102 SM1-CBC, 40 ZUC-128 (XOR with the
 * keystream), 0x2001 AES-ECB (the stand-in's own choice). SM1 is not a public algorithm: this
 * stand-in computes "SM1" as SM4 under the same key, so SM1 results differ from a real device.
 */
public class SoftHsm implements IWSTCrypto {

	private static final int ALG_SM1_ECB = 0x0101;
	private static final int ALG_SM1_CBC = 0x0102;
	private static final int ALG_SM4_ECB = 0x0401;
	private static final int ALG_ZUC = 40;
	private static final int ALG_AES_ECB = 0x2001;

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
	private static final BigInteger N = SM2_DOMAIN.getN();

	private static final SoftHsm INSTANCE = new SoftHsm();

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, AsymmetricCipherKeyPair> sm2Keys = new HashMap<>();
	private final Map<Integer, RSAPrivateCrtKeyParameters> rsaKeys = new HashMap<>();
	private final Map<Integer, byte[]> symKeys = new HashMap<>();
	private final Map<String, byte[]> aliasKeys = new HashMap<>();
	private final Map<String, byte[]> handleKeys = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private int handleCount;
	private long sessionCount;

	/** A CBC chain that hsmSymmetricUpdate goes on with. */
	private static class Session {
		final int algType;
		final byte[] key;
		byte[] chain;

		Session(int algType, byte[] key, byte[] chain) {
			this.algType = algType;
			this.key = key;
			this.chain = chain;
		}
	}

	public static SoftHsm get() {
		return INSTANCE;
	}

	private SoftHsm() {
	}

	public synchronized byte[] generateRandom(int length, Client client) throws CryptoException {
		if (length < 0) {
			throw new CryptoException("random length must not be negative: " + length);
		}
		byte[] out = new byte[length];
		random.nextBytes(out);
		return out;
	}

	// ---------------------------------------------------------------- SM2

	public synchronized SM2refKeyPair generateSM2KeyPair(int bits, Client client) {
		return toRef(newSM2KeyPair());
	}

	public synchronized SM2refPublicKey getSM2PublicKey(int keyIndex, Client client) throws CryptoException {
		return toRef((ECPublicKeyParameters) sm2Key(keyIndex).getPublic());
	}

	/** Replaces the pair at keyIndex by a new one (IHSM.generateKeyPair_ECC). */
	public synchronized SM2refKeyPair generateSM2KeyPairAt(int keyIndex) throws CryptoException {
		checkIndex("SM2", keyIndex, 0, HSMConstant.SM2_INDEX_MAX);
		AsymmetricCipherKeyPair pair = newSM2KeyPair();
		sm2Keys.put(keyIndex, pair);
		return toRef(pair);
	}

	public synchronized SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data, Client client)
			throws CryptoException {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(publicParams(publicKey), random));
			byte[] out = engine.processBlock(data, 0, data.length);
			// 04 || x || y || C3 (hash) || C2 (ciphertext)
			return new SM2refCipher(Arrays.copyOfRange(out, 1, 33), Arrays.copyOfRange(out, 33, 65),
					Arrays.copyOfRange(out, 97, out.length), Arrays.copyOfRange(out, 65, 97));
		} catch (Exception e) {
			throw new CryptoException("SM2 encryption failed: " + e.getMessage(), e);
		}
	}

	public synchronized byte[] sm2Decrypt(int keyIndex, SM2refCipher cipher, Client client) throws CryptoException {
		return sm2Decrypt((ECPrivateKeyParameters) sm2Key(keyIndex).getPrivate(), cipher);
	}

	public synchronized byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher, Client client)
			throws CryptoException {
		return sm2Decrypt(privateParams(privateKey), cipher);
	}

	private byte[] sm2Decrypt(ECPrivateKeyParameters key, SM2refCipher cipher) throws CryptoException {
		if (cipher == null) {
			throw new CryptoException("SM2 decryption failed: no cipher");
		}
		try {
			byte[] in = concat(new byte[] { 0x04 }, fixed(cipher.getX()), fixed(cipher.getY()), cipher.getM(),
					cipher.getC());
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, key);
			return engine.processBlock(in, 0, in.length);
		} catch (Exception e) {
			throw new CryptoException("SM2 decryption failed: " + e.getMessage(), e);
		}
	}

	public synchronized SM2refSignature sm2Sign(int keyIndex, byte[] e, Client client) throws CryptoException {
		return sm2Sign(((ECPrivateKeyParameters) sm2Key(keyIndex).getPrivate()).getD(), e);
	}

	public synchronized SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] e, Client client)
			throws CryptoException {
		return sm2Sign(privateParams(privateKey).getD(), e);
	}

	/** GM/T 0003 signature of the given digest e (e is not hashed again). */
	private SM2refSignature sm2Sign(BigInteger d, byte[] e) throws CryptoException {
		if (d.signum() <= 0 || d.compareTo(N.subtract(BigInteger.ONE)) >= 0) {
			throw new CryptoException("SM2 sign failed: bad private key");
		}
		BigInteger eInt = new BigInteger(1, e);
		BigInteger dInv = d.add(BigInteger.ONE).modInverse(N);
		while (true) {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), random);
			BigInteger x1 = SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = eInt.add(x1).mod(N);
			if (r.signum() == 0 || r.add(k).equals(N)) {
				continue;
			}
			BigInteger s = dInv.multiply(k.subtract(r.multiply(d))).mod(N);
			if (s.signum() != 0) {
				return new SM2refSignature(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
			}
		}
	}

	public synchronized boolean sm2Verify(SM2refPublicKey publicKey, byte[] e, SM2refSignature signature,
			Client client) throws CryptoException {
		ECPoint q = publicParams(publicKey).getQ();
		BigInteger r = new BigInteger(1, signature.getR());
		BigInteger s = new BigInteger(1, signature.getS());
		if (r.signum() <= 0 || r.compareTo(N) >= 0 || s.signum() <= 0 || s.compareTo(N) >= 0) {
			return false;
		}
		BigInteger t = r.add(s).mod(N);
		if (t.signum() == 0) {
			return false;
		}
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2_DOMAIN.getG(), s, q, t).normalize();
		if (p.isInfinity()) {
			return false;
		}
		return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(N).equals(r);
	}

	// ---------------------------------------------------------------- SM3, ZUC MAC

	public synchronized byte[] sm3digest(byte[] userID, byte[] data, Client client) {
		return sm3(data);
	}

	public synchronized byte[] sm3digest(int keyIndex, byte[] userID, byte[] data, Client client)
			throws CryptoException {
		return sm3digest(getSM2PublicKey(keyIndex, client), userID, data, client);
	}

	/** SM3(Z || data), Z from the user ID and the public key. */
	public synchronized byte[] sm3digest(SM2refPublicKey publicKey, byte[] userID, byte[] data, Client client)
			throws CryptoException {
		return sm3(z(userID, publicParams(publicKey).getQ()), data);
	}

	/** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GM/T 0003. */
	private static byte[] z(byte[] userID, ECPoint q) {
		int entl = userID.length * 8;
		return sm3(new byte[] { (byte) (entl >> 8), (byte) entl }, userID,
				SM2_DOMAIN.getCurve().getA().getEncoded(), SM2_DOMAIN.getCurve().getB().getEncoded(),
				SM2_DOMAIN.getG().getAffineXCoord().getEncoded(), SM2_DOMAIN.getG().getAffineYCoord().getEncoded(),
				q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
	}

	/** The 4-byte 128-EIA3 MAC under the key at keyIndex (IV of zeros). */
	public synchronized byte[] zucdigest(int keyIndex, byte[] data, Client client) throws CryptoException {
		try {
			Zuc128Mac mac = new Zuc128Mac();
			mac.init(new ParametersWithIV(new KeyParameter(symKey(keyIndex)), new byte[16]));
			mac.update(data, 0, data.length);
			byte[] out = new byte[mac.getMacSize()];
			mac.doFinal(out, 0);
			return out;
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("ZUC MAC failed: " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- symmetric

	public synchronized byte[] hsmSymmetric(int opmode, int algId, int keyIndex, byte[] iv, byte[] data,
			Client client) throws CryptoException {
		return symmetric(opmode == 1, algId, symKey(keyIndex), iv, data);
	}

	public synchronized byte[] hsmSymmetric(int opmode, int algId, String keyAlias, byte[] iv, byte[] data,
			Client client) throws CryptoException {
		byte[] key = aliasKeys.get(keyAlias);
		if (key == null) {
			throw new CryptoException("no key imported under alias " + keyAlias);
		}
		return symmetric(opmode == 1, algId, key, iv, data);
	}

	public synchronized byte[] hsmSymmetric(int opmode, int algId, byte[] key, byte[] iv, byte[] data,
			Client client) throws CryptoException {
		return symmetric(opmode == 1, algId, key, iv, data);
	}

	private byte[] symmetric(boolean encrypt, int algId, byte[] key, byte[] iv, byte[] data) throws CryptoException {
		try {
			switch (algId) {
			case ALG_SM4_ECB:
			case ALG_SM1_ECB: // SM1 computed as SM4, see the class comment
				return blocks(new SM4Engine(), encrypt, key, null, data);
			case ALG_SM1_CBC:
				return blocks(CBCBlockCipher.newInstance(new SM4Engine()), encrypt, key, ivOrZeros(iv), data);
			case ALG_AES_ECB:
				return blocks(AESEngine.newInstance(), encrypt, key, null, data);
			case ALG_ZUC:
				Zuc128Engine zuc = new Zuc128Engine();
				zuc.init(encrypt, new ParametersWithIV(new KeyParameter(key), ivOrZeros(iv)));
				byte[] out = new byte[data.length];
				zuc.processBytes(data, 0, data.length, out, 0);
				return out;
			default:
				throw new CryptoException("unsupported algorithm id 0x" + Integer.toHexString(algId));
			}
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("symmetric operation failed: " + e.getMessage(), e);
		}
	}

	/** Whole blocks without padding; iv null means the cipher takes the key alone. */
	private static byte[] blocks(BlockCipher cipher, boolean encrypt, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		if (data.length % cipher.getBlockSize() != 0) {
			throw new CryptoException("data length " + data.length + " is not a multiple of the block size");
		}
		cipher.init(encrypt, iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int off = 0; off < data.length; off += cipher.getBlockSize()) {
			cipher.processBlock(data, off, out, off);
		}
		return out;
	}

	private static byte[] ivOrZeros(byte[] iv) {
		return (iv == null || iv.length == 0) ? new byte[16] : iv;
	}

	// ---------------------------------------------------------------- key handles

	/** keyType 1 = AES (keySize bytes, or bits when above 32), 2 = SM4; isStore 1 also keeps it at keyIndex. */
	public synchronized String hsmKeyGenerateSymKey(int keyType, int isStore, int keyIndex, int keySize,
			Client client) throws CryptoException {
		int length;
		if (keyType == 1) {
			length = keySize > 32 ? keySize / 8 : keySize;
			if (length != 16 && length != 24 && length != 32) {
				throw new CryptoException("AES key size must be 16, 24 or 32 bytes: " + keySize);
			}
		} else if (keyType == 2) {
			length = 16;
		} else {
			throw new CryptoException("unknown key type " + keyType);
		}
		if (isStore == 1) {
			checkIndex("symmetric", keyIndex, 0, 1023);
		}
		byte[] key = generateRandom(length, client);
		if (isStore == 1) {
			symKeys.put(keyIndex, key);
		}
		String handle = String.format("%04X", ++handleCount);
		handleKeys.put(handle, key);
		return handle;
	}

	public synchronized int hsmKeySearch(int keyIndex, Client client) {
		return symKeys.containsKey(keyIndex) ? 1 : 0;
	}

	public synchronized boolean hsmKeyDel(String keyHandle, Client client) {
		return keyHandle != null && handleKeys.remove(keyHandle.toUpperCase()) != null;
	}

	/** CBC encryption under the handle's key (algType 1 = AES, else SM4); the result also names the session. */
	public synchronized byte[] hsmKeyTransEnc(String keyHandle, String hexData, int algType, byte[] iv, Client client)
			throws CryptoException {
		byte[] key = handleKey(keyHandle);
		byte[] out = cbc(algType, key, true, iv, Hex.decode(hexData));
		sessions.put(Hex.toHexString(out), new Session(algType, key, lastBlock(out, iv)));
		return out;
	}

	/** CBC decryption under the handle's key, answered as hex text. */
	public synchronized String hsmKeyDec(String keyHandle, byte[] data, int algType, byte[] iv, Client client)
			throws CryptoException {
		return Hex.toHexString(cbc(algType, handleKey(keyHandle), false, iv, data));
	}

	/** Goes on with the CBC chain of the session pid names; answers [output, new pid]. */
	public synchronized List<byte[]> hsmSymmetricUpdate(int opmode, byte[] pid, byte[] data, Client client)
			throws CryptoException {
		Session session = pid == null ? null : sessions.remove(Hex.toHexString(pid));
		if (session == null) {
			throw new CryptoException("no session for pid");
		}
		boolean encrypt = opmode == 1;
		byte[] out = cbc(session.algType, session.key, encrypt, session.chain, data);
		session.chain = lastBlock(encrypt ? out : data, session.chain);
		byte[] newPid = BigIntegers.asUnsignedByteArray(8, BigInteger.valueOf(++sessionCount));
		sessions.put(Hex.toHexString(newPid), session);
		return Arrays.asList(out, newPid);
	}

	private byte[] cbc(int algType, byte[] key, boolean encrypt, byte[] iv, byte[] data) throws CryptoException {
		try {
			BlockCipher engine = algType == 1 ? AESEngine.newInstance() : new SM4Engine();
			return blocks(CBCBlockCipher.newInstance(engine), encrypt, key, ivOrZeros(iv), data);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("CBC operation failed: " + e.getMessage(), e);
		}
	}

	private static byte[] lastBlock(byte[] data, byte[] previous) {
		return data.length >= 16 ? Arrays.copyOfRange(data, data.length - 16, data.length) : ivOrZeros(previous);
	}

	private byte[] handleKey(String keyHandle) throws CryptoException {
		byte[] key = keyHandle == null ? null : handleKeys.get(keyHandle.toUpperCase());
		if (key == null) {
			throw new CryptoException("no key under handle " + keyHandle);
		}
		return key;
	}

	// ---------------------------------------------------------------- key imports

	public synchronized void hsmImportKey_tmp(String alias, byte[] key) {
		aliasKeys.put(alias, key.clone());
	}

	/** The wrapped key is decrypted with the symmetric key at kekIndex under scheme (an algorithm id, e.g. 1025 = SM4-ECB). */
	public synchronized void hsmImportKeyWithKEK_tmp(String alias, int kekIndex, int scheme, byte[] wrappedKey,
			Client client) throws CryptoException {
		aliasKeys.put(alias, symmetric(false, scheme, symKey(kekIndex), null, wrappedKey));
	}

	public synchronized void hsmImportKeyWithECC_tmp(String alias, int eccIndex, SM2refCipher cipher, Client client)
			throws CryptoException {
		aliasKeys.put(alias, sm2Decrypt(eccIndex, cipher, client));
	}

	/**
	 * Stores a key at keyIndex: keyType 0 plain, 1 SM4-ECB-wrapped under the symmetric key at
	 * kekOrEccIndex, 2 SM2-encrypted to the SM2 key at kekOrEccIndex (SM2refCipher.encode() form).
	 */
	public synchronized void hsmSM4ImportKey(int kekOrEccIndex, int keyType, byte[] key, int keyIndex, Client client)
			throws CryptoException {
		checkIndex("symmetric", keyIndex, 0, 1023);
		byte[] plain;
		if (keyType == 0) {
			plain = key.clone();
		} else if (keyType == 1) {
			plain = symmetric(false, ALG_SM4_ECB, symKey(kekOrEccIndex), null, key);
		} else if (keyType == 2) {
			if (key.length < 96) {
				throw new CryptoException("SM2 cipher too short");
			}
			SM2refCipher cipher = new SM2refCipher(Arrays.copyOfRange(key, 0, 32), Arrays.copyOfRange(key, 32, 64),
					Arrays.copyOfRange(key, 96, key.length), Arrays.copyOfRange(key, 64, 96));
			plain = sm2Decrypt(kekOrEccIndex, cipher, client);
		} else {
			throw new CryptoException("unknown import key type " + keyType);
		}
		symKeys.put(keyIndex, plain);
	}

	// ---------------------------------------------------------------- RSA

	public synchronized RSArefKeyPair generateRSAKeyPair(int bits, Client client) throws CryptoException {
		return new RSArefKeyPair(toRef(newRSAKey(bits)));
	}

	/** The raw private-key operation on a block as long as the modulus. */
	public synchronized RSArefSignature rsaSign(int arithmetic, int keyIndex, RSArefPrivateKey privateKey,
			byte[] block, Client client) throws CryptoException {
		BigInteger n, out;
		BigInteger m = new BigInteger(1, block);
		if (keyIndex > 0) {
			RSAPrivateCrtKeyParameters key = rsaKey(keyIndex);
			n = key.getModulus();
			checkBlock(m, n);
			out = crt(m, key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv());
		} else {
			n = positive(privateKey.getN());
			checkBlock(m, n);
			BigInteger p = positive(privateKey.getPrime1());
			BigInteger q = positive(privateKey.getPrime2());
			if (p.signum() > 0 && q.signum() > 0) {
				out = crt(m, p, q, positive(privateKey.getDPrime1()), positive(privateKey.getDPrime2()),
						positive(privateKey.getCoef()));
			} else {
				out = m.modPow(positive(privateKey.getD()), n);
			}
		}
		return new RSArefSignature(n.bitLength(), BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, out));
	}

	/** true when signature^e mod n equals the block. */
	public synchronized boolean rsaVerify(int arithmetic, int keyIndex, RSArefPublicKey publicKey, byte[] block,
			RSArefSignature signature, Client client) throws CryptoException {
		BigInteger n, e;
		if (keyIndex > 0) {
			RSAPrivateCrtKeyParameters key = rsaKey(keyIndex);
			n = key.getModulus();
			e = key.getPublicExponent();
		} else {
			n = positive(publicKey.getN());
			e = positive(publicKey.getE());
		}
		BigInteger s = new BigInteger(1, signature.getD());
		if (n.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		return s.modPow(e, n).equals(new BigInteger(1, block));
	}

	private static BigInteger crt(BigInteger m, BigInteger p, BigInteger q, BigInteger dp, BigInteger dq,
			BigInteger qInv) {
		BigInteger m1 = m.mod(p).modPow(dp, p);
		BigInteger m2 = m.mod(q).modPow(dq, q);
		BigInteger h = qInv.multiply(m1.subtract(m2)).mod(p);
		return m2.add(h.multiply(q));
	}

	private static void checkBlock(BigInteger m, BigInteger n) throws CryptoException {
		if (n.signum() <= 0 || m.compareTo(n) >= 0) {
			throw new CryptoException("RSA input block too large for the modulus");
		}
	}

	private RSAPrivateCrtKeyParameters newRSAKey(int bits) throws CryptoException {
		if (bits < 512 || bits > 4096) {
			throw new CryptoException("RSA key size not supported: " + bits);
		}
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, bits, 80));
		return (RSAPrivateCrtKeyParameters) gen.generateKeyPair().getPrivate();
	}

	private static RSArefPrivateKey toRef(RSAPrivateCrtKeyParameters k) {
		int len = (k.getModulus().bitLength() + 7) / 8;
		int half = (len + 1) / 2;
		return new RSArefPrivateKey(k.getModulus().bitLength(), BigIntegers.asUnsignedByteArray(len, k.getModulus()),
				BigIntegers.asUnsignedByteArray(len, k.getPublicExponent()),
				BigIntegers.asUnsignedByteArray(len, k.getExponent()), BigIntegers.asUnsignedByteArray(half, k.getP()),
				BigIntegers.asUnsignedByteArray(half, k.getQ()), BigIntegers.asUnsignedByteArray(half, k.getDP()),
				BigIntegers.asUnsignedByteArray(half, k.getDQ()), BigIntegers.asUnsignedByteArray(half, k.getQInv()));
	}

	// ---------------------------------------------------------------- key store

	private AsymmetricCipherKeyPair sm2Key(int keyIndex) throws CryptoException {
		checkIndex("SM2", keyIndex, 0, HSMConstant.SM2_INDEX_MAX);
		AsymmetricCipherKeyPair pair = sm2Keys.get(keyIndex);
		if (pair == null) {
			pair = newSM2KeyPair();
			sm2Keys.put(keyIndex, pair);
		}
		return pair;
	}

	private RSAPrivateCrtKeyParameters rsaKey(int keyIndex) throws CryptoException {
		checkIndex("RSA", keyIndex, 1, HSMConstant.RSA_INDEX_MAX);
		RSAPrivateCrtKeyParameters key = rsaKeys.get(keyIndex);
		if (key == null) {
			key = newRSAKey(2048);
			rsaKeys.put(keyIndex, key);
		}
		return key;
	}

	private byte[] symKey(int keyIndex) throws CryptoException {
		checkIndex("symmetric", keyIndex, 0, 1023);
		byte[] key = symKeys.get(keyIndex);
		if (key == null) {
			key = generateRandom(16, null);
			symKeys.put(keyIndex, key);
		}
		return key;
	}

	private static void checkIndex(String kind, int keyIndex, int min, int max) throws CryptoException {
		if (keyIndex < min || keyIndex > max) {
			throw new CryptoException(kind + " key index " + keyIndex + " out of range [" + min + ", " + max + "]");
		}
	}

	// ---------------------------------------------------------------- helpers

	private AsymmetricCipherKeyPair newSM2KeyPair() {
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(SM2_DOMAIN, random));
		return gen.generateKeyPair();
	}

	private static SM2refKeyPair toRef(AsymmetricCipherKeyPair pair) {
		return new SM2refKeyPair(toRef((ECPublicKeyParameters) pair.getPublic()),
				new SM2refPrivateKey(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD())));
	}

	private static SM2refPublicKey toRef(ECPublicKeyParameters key) {
		ECPoint q = key.getQ().normalize();
		return new SM2refPublicKey(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
	}

	private static ECPublicKeyParameters publicParams(SM2refPublicKey key) throws CryptoException {
		try {
			return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().createPoint(positive(key.getX()), positive(key.getY())),
					SM2_DOMAIN);
		} catch (Exception e) {
			throw new CryptoException("invalid SM2 public key: " + e.getMessage(), e);
		}
	}

	private static ECPrivateKeyParameters privateParams(SM2refPrivateKey key) throws CryptoException {
		try {
			return new ECPrivateKeyParameters(positive(key.getD()), SM2_DOMAIN);
		} catch (Exception e) {
			throw new CryptoException("invalid SM2 private key: " + e.getMessage(), e);
		}
	}

	private static BigInteger positive(byte[] b) {
		return b == null ? BigInteger.ZERO : new BigInteger(1, b);
	}

	/** 32 bytes, big-endian, of an unsigned value given in any length. */
	private static byte[] fixed(byte[] b) {
		return BigIntegers.asUnsignedByteArray(32, positive(b));
	}

	private static byte[] concat(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p.length;
		}
		byte[] out = new byte[len];
		int off = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, off, p.length);
			off += p.length;
		}
		return out;
	}

	private static byte[] sm3(byte[]... parts) {
		SM3Digest digest = new SM3Digest();
		for (byte[] p : parts) {
			digest.update(p, 0, p.length);
		}
		byte[] out = new byte[32];
		digest.doFinal(out, 0);
		return out;
	}
}
