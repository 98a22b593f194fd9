/*
 * Adapts a block cipher engine to the JCE CipherSpi contract by routing all data through a
 * BufferedBlockCipher built over the chosen mode. engineSetMode and engineSetPadding each rebuild
 * that buffered cipher from the current modeCipher and padded flag, so they may come in either
 * order but must precede engineInit, because a rebuilt cipher loses any earlier initialisation.
 * engineInit turns the key into engine parameters, adds an IV for chained modes and initialises
 * the buffered cipher; engineUpdate and engineDoFinal then stream through it, with update output
 * held back until whole blocks are available.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.bouncycastle.crypto.BlockCipher;
import cn.com.brineza.bouncycastle.crypto.BufferedBlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.DataLengthException;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brineza.bouncycastle.crypto.modes.CBCBlockCipher;
import cn.com.brineza.bouncycastle.crypto.modes.OFBBlockCipher;
import cn.com.brineza.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cn.com.brineza.bouncycastle.crypto.params.KeyParameter;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithIV;
import cn.com.brineza.symmetric.HSMAESEngine;
import cn.com.brineza.symmetric.JCEAESKey;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM4Engine;
import cn.com.brineza.symmetric.WSTKeyParameter;
import cn.com.brineza.symmetric.ZUCEngine;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher SPI over a device block cipher: modes ECB, CBC and OFB, NoPadding or PKCS5Padding (ECB
 * with PKCS5Padding unless set). The IV comes from an IvParameterSpec, else it is all zeros. A
 * JCESM4Key keys the engine by its SM4Parameters (index, alias or bytes), a JCEAESKey by its index
 * or bytes, any other key by its encoded bytes.
 */
public class WSTJCEBlockCipher extends CipherSpi {

	/**
	 * The raw engine; block size comes from it, and engineInit detects ECB by comparing modeCipher
	 * to it by reference.
	 */
	private BlockCipher baseEngine;

	/**
	 * baseEngine itself in ECB, else the CBC or OFB chain over it.
	 */
	private BlockCipher modeCipher;

	/**
	 * Every byte passes through this object; it is replaced on each mode or padding change.
	 */
	private BufferedBlockCipher cipher;

	/**
	 * Starts true to match the PaddedBufferedBlockCipher the constructor builds.
	 */
	private boolean padded = true;

	/**
	 * Null in ECB and before the first init; engineGetIV hands out this same array.
	 */
	private byte[] iv = null;

	public WSTJCEBlockCipher(BlockCipher engine) {
		baseEngine = engine;
		modeCipher = engine;
		cipher = new PaddedBufferedBlockCipher(engine);
	}

	public int engineGetBlockSize() {
		return baseEngine.getBlockSize();
	}

	public byte[] engineGetIV() {
		return iv;
	}

	public int engineGetOutputSize(int inputLen) {
		// Counts bytes already buffered by earlier updates plus inputLen, with room for a padding
		// block when padded.
		return cipher.getOutputSize(inputLen);
	}

	public AlgorithmParameters engineGetParameters() {
		// No parameter object is produced even when an IV is in use; the IV is available only
		// through engineGetIV.
		return null;
	}

	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		String modeName = mode.toUpperCase();
		if (modeName.equals("ECB")) {
			modeCipher = baseEngine;
		} else if (modeName.equals("CBC")) {
			modeCipher = new CBCBlockCipher(baseEngine);
		} else if (modeName.equals("OFB")) {
			// Feedback width is a whole block expressed in bits, e.g. a 16-byte block gives 128.
			modeCipher = new OFBBlockCipher(baseEngine, 8 * baseEngine.getBlockSize());
		} else {
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		}
		// Rebuilt so the current padding choice carries over to the new mode.
		cipher = padded ? new PaddedBufferedBlockCipher(modeCipher) : new BufferedBlockCipher(modeCipher);
	}

	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		String paddingName = padding.toUpperCase();
		if (paddingName.equals("NOPADDING")) {
			padded = false;
		} else if (paddingName.equals("PKCS5PADDING")) {
			padded = true;
		} else {
			throw new NoSuchPaddingException("Padding " + padding + " unknown.");
		}
		// Rebuilt so the current mode carries over to the new padding choice.
		cipher = padded ? new PaddedBufferedBlockCipher(modeCipher) : new BufferedBlockCipher(modeCipher);
	}

	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null && !(params instanceof IvParameterSpec)) {
			throw new InvalidAlgorithmParameterException("unknown parameter type.");
		}
		boolean forEncryption;
		// Wrap and unwrap are treated as plain encryption and decryption.
		if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
			forEncryption = true;
		} else if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			forEncryption = false;
		} else {
			// InvalidParameterException is unchecked and thrown outside the try below, so it
			// reaches the caller unchanged.
			throw new InvalidParameterException("unknown opmode " + opmode + " passed");
		}
		try {
			CipherParameters param;
			if (key instanceof JCESM4Key) {
				param = ((JCESM4Key) key).getPara();
			} else if (key instanceof JCEAESKey && ((JCEAESKey) key).isUseKeyIndex()) {
				param = new WSTKeyParameter(((JCEAESKey) key).getKeyIndex());
			} else {
				param = new KeyParameter(key.getEncoded());
			}
			// ECB takes no IV; CBC and OFB take the given one, or all zeros.
			iv = null;
			if (modeCipher != baseEngine) {
				// The default IV is exactly one block of zeros; a supplied IV is passed on as
				// given.
				iv = (params != null) ? ((IvParameterSpec) params).getIV() : new byte[baseEngine.getBlockSize()];
				param = new ParametersWithIV(param, iv);
			}
			cipher.init(forEncryption, param);
		} catch (Exception e) {
			// Any failure while building parameters or initialising the engine, an unusable IV
			// included, surfaces as InvalidKeyException carrying only the message.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		AlgorithmParameterSpec paramSpec = null;
		if (params != null) {
			try {
				// Only parameters that can yield an IvParameterSpec are accepted; anything else
				// becomes InvalidAlgorithmParameterException.
				paramSpec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}

	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Answers an empty array, never null, when the input only fills the buffer.
	 */
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// getUpdateOutputSize counts whole blocks the buffer can release, e.g. with 16-byte
		// blocks, 5 bytes buffered and 20 new ones, 16 bytes can come out and 9 stay held; a
		// negative answer is clamped to 0.
		byte[] out = new byte[Math.max(cipher.getUpdateOutputSize(inputLen), 0)];
		// Zero-length input skips processBytes entirely and yields an empty array.
		int len = (inputLen != 0) ? cipher.processBytes(input, inputOffset, inputLen, out, 0) : 0;
		// Trimmed when the cipher released fewer bytes than the estimate, such as a padded
		// decryption that holds back its last block.
		return (len == out.length) ? out : Arrays.copyOf(out, len);
	}

	public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		try {
			return (inputLen != 0) ? cipher.processBytes(input, inputOffset, inputLen, output, outputOffset) : 0;
		} catch (DataLengthException e) {
			// A DataLengthException here means the output array had too little room and is
			// reported as ShortBufferException.
			throw new ShortBufferException(e.getMessage());
		}
	}

	/**
	 * Takes what earlier updates left buffered, then the input, and finishes.
	 */
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// Sized by the upper bound from engineGetOutputSize; the real count can be smaller, e.g.
		// once padding is stripped on decryption.
		byte[] tmp = new byte[engineGetOutputSize(inputLen)];
		int len = engineDoFinal(input, inputOffset, inputLen, tmp, 0);
		return (len == tmp.length) ? tmp : Arrays.copyOf(tmp, len);
	}

	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws IllegalBlockSizeException, BadPaddingException {
		try {
			int len = (inputLen != 0) ? cipher.processBytes(input, inputOffset, inputLen, output, outputOffset) : 0;
			// doFinal writes right after the bytes the update produced, so the result is the sum
			// of both counts.
			return len + cipher.doFinal(output, outputOffset + len);
		} catch (DataLengthException e) {
			// A DataLengthException, such as a partial final block without padding, becomes
			// IllegalBlockSizeException, and a padding check failure becomes BadPaddingException.
			throw new IllegalBlockSizeException(e.getMessage());
		} catch (InvalidCipherTextException e) {
			throw new BadPaddingException(e.getMessage());
		}
	}

	static public class SM4 extends WSTJCEBlockCipher {
		public SM4() {
			super(new SM4Engine());
		}
	}

	/**
	 * ZUC is a stream cipher: unless a mode or padding is set, data of any length goes through, a
	 * last partial block giving as many bytes as it holds.
	 */
	static public class ZUC extends WSTJCEBlockCipher {
		public ZUC() {
			super(new ZUCEngine());
			// Replaces the padded cipher the superclass constructor built; the instance
			// initializer of the anonymous subclass sets the inherited partialBlockOkay flag so a
			// short last block is accepted.
			super.cipher = new BufferedBlockCipher(super.baseEngine) {
				{
					partialBlockOkay = true;
				}
			};
		}
	}

	static public class HSMAES extends WSTJCEBlockCipher {
		public HSMAES() {
			super(new HSMAESEngine());
		}
	}
}
