/*
 * Provides SM2 public-key encryption through the Cipher SPI. Every update is buffered in bOut, and
 * the whole buffer goes to an SM2EncryptionEncoding-wrapped engine in a single processBlock call
 * at doFinal. engineInit picks key parameters by key class, attaches a random source, clears the
 * buffer and sets the direction, so it must run before doFinal. The mode and padding setters
 * accept only their no-op values, and updates never return output.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.AsymmetricBlockCipher;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;
import cn.com.brineza.bouncycastle.crypto.InvalidCipherTextException;
import cn.com.brineza.bouncycastle.crypto.params.ParametersWithRandom;
import cn.com.brineza.encodeings.SM2EncryptionEncoding;
import cn.com.brineza.util.SM2Util;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher "SM2" (mode None/ECB, NoPadding): encrypts with a public key to the DER SM2Cipher
 * structure and decrypts it with the private key, on the device. The data is buffered and handed
 * over in one block at doFinal. The engine methods are public, so the SPI can be driven directly.
 */
public class JDKSM2Cipher extends CipherSpi {

	/**
	 * Shared across init calls and re-initialised by each engineInit, so one instance serves one
	 * direction at a time.
	 */
	private AsymmetricBlockCipher cipher = new SM2EncryptionEncoding(new SM2EncryptionEngine());
	/**
	 * Holds all input since the last init or doFinal. Both of those reset it, so each operation
	 * starts from an empty buffer.
	 */
	private ByteArrayOutputStream bOut = new ByteArrayOutputStream();

	@Override
	public int engineGetBlockSize() {
		// Zero marks SM2 here as having no block structure.
		return 0;
	}

	@Override
	public byte[] engineGetIV() {
		return null;
	}

	@Override
	public int engineGetKeySize(Key key) {
		if (key instanceof ECPublicKey || key instanceof ECPrivateKey) {
			// Any EC public or private key reports the fixed SM2Util.BITS, whatever its curve.
			return SM2Util.BITS;
		}
		throw new IllegalArgumentException("not an SM2 key!");
	}

	@Override
	public int engineGetOutputSize(int inputLen) {
		// Ignores inputLen and reports the wrapped cipher's output block size, so the whole result
		// fits in one block.
		return cipher.getOutputBlockSize();
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Only the no-op mode names are accepted, compared case-insensitively.
		if (mode.equalsIgnoreCase("NONE") || mode.equalsIgnoreCase("ECB")) {
			return;
		}
		throw new NoSuchAlgorithmException("can't support mode " + mode);
	}

	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding.equalsIgnoreCase("NOPADDING")) {
			return;
		}
		throw new NoSuchPaddingException(padding + " unavailable with SM2.");
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// A non-null parameter spec is always rejected.
		if (params != null) {
			throw new InvalidAlgorithmParameterException("unknown parameter type.");
		}

		CipherParameters param;
		// The package's SM2 key classes are tested before the generic EC interfaces. If they also
		// implement those interfaces, their dedicated converters win.
		if (key instanceof JCESM2PublicKey) {
			param = SM2Util.generatePublicKeyParameter((JCESM2PublicKey) key);
		} else if (key instanceof JCESM2PrivateKey) {
			param = SM2Util.generatePrivateKeyParameter((JCESM2PrivateKey) key);
		} else if (key instanceof ECPublicKey) {
			param = SM2Util.generateECPublicKeyParameter((ECPublicKey) key);
		} else if (key instanceof ECPrivateKey) {
			param = SM2Util.generateECPrivateKeyParameter((ECPrivateKey) key);
		} else {
			throw new InvalidKeyException("unknown key type passed to SM2");
		}

		// A fresh SecureRandom is supplied when the caller passes none. Both directions receive
		// the random-wrapped parameters.
		param = new ParametersWithRandom(param, random != null ? random : new SecureRandom());
		// Discards anything buffered before this init.
		bOut.reset();

		// WRAP and UNWRAP initialise the same directions as ENCRYPT and DECRYPT. Any other opmode
		// throws an unchecked InvalidParameterException.
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			cipher.init(true, param);
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			cipher.init(false, param);
			break;
		default:
			throw new InvalidParameterException("unknown opmode " + opmode + " passed to SM2");
		}
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params != null) {
			throw new InvalidAlgorithmParameterException("unknown parameter type.");
		}
		// Delegates with a null spec after the parameters object has been refused, so
		// AlgorithmParameters are never converted.
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// The null spec cannot trip the parameter check. Because this overload may only throw
			// InvalidKeyException, the checked exception is wrapped unchecked.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			// this shouldn't happen
			throw new RuntimeException(e.toString(), e);
		}
	}

	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Only buffers. Null is returned because output appears only at doFinal.
		bOut.write(input, inputOffset, inputLen);
		return null;
	}

	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		bOut.write(input, inputOffset, inputLen);
		// Reports zero bytes written and leaves output untouched.
		return 0;
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		// Null input lets doFinal finish with just the buffered data.
		if (input != null) {
			bOut.write(input, inputOffset, inputLen);
		}

		try {
			// The buffer is copied and cleared before processing, so even a failed decryption
			// leaves the next operation empty.
			byte[] bytes = bOut.toByteArray();
			bOut.reset();

			return cipher.processBlock(bytes, 0, bytes.length);
		} catch (InvalidCipherTextException e) {
			// The engine's invalid-ciphertext failure is mapped to BadPaddingException, the
			// exception doFinal declares for rejected ciphertext.
			throw new BadPaddingException(e.getMessage());
		}
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		// This check runs after the work is done and the buffer is cleared. On
		// ShortBufferException the result is gone, and the input must be supplied again after
		// init.
		if (output.length - outputOffset < out.length) {
			throw new ShortBufferException("output buffer too short for SM2 result");
		}
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}
}
