/*
 * Implements a JCA signature engine whose hashing and signing run inside an HSM, addressed by the
 * key indexes held in the brineza EC key objects. engineInitSign or engineInitVerify stores the
 * key and clears the buffer, and engineUpdate appends message bytes. engineSign or engineVerify
 * then opens a device session, hashes the buffer with the key's user ID and public key, signs or
 * verifies, clears the buffer and closes the session.
 */
package cn.com.brineza.x509;

import cn.com.brineza.HSMException;
import cn.com.brineza.IHSM;
import cn.com.brineza.ec.ECPrivateKey;
import cn.com.brineza.ec.ECPublicKey;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

public class WSTSM3Digest extends SignatureSpi {
	
	private ECPrivateKey sk;
	private ECPublicKey pk;
	/**
	 * Whole message collected across updates; null means nothing was added since the last init,
	 * sign or verify.
	 */
	private byte[] data;

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		return null;
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new UnsupportedOperationException(
				"engineSetParameter unsupported");
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey)
			throws InvalidKeyException {
		// A key of any other class fails here with ClassCastException rather than
		// InvalidKeyException.
		sk = (ECPrivateKey) privateKey;
		data = null;

	}

	@Override
	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		pk = (ECPublicKey) publicKey;
		data = null;
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] signData = null;
		IHSM hsm = null;
		try {
			hsm = IHSM.getInstance("hsm0901");
			hsm.openDevice();
			hsm.openSession();
			// The public key fed to the hash is read back from the HSM at the key's index, not
			// taken from the caller.
			byte[] publicKey = hsm.SDF_ExportSignPublicKey_ECC(sk.getHsmIndex());
			byte[] sm3Data = hsm.digest(data, 1, sk.getHsmDigestUserID(), publicKey);
			signData = hsm.SDF_InternalSign_ECC(sk.getHsmIndex(), sm3Data, sk.getHsmPassword());
		} catch (Exception e) {
			throw new SignatureException(e);
		} finally {
			// The buffer is cleared even on failure, so a retry needs the data supplied again.
			data = null;
			try {
				if (null != hsm) {
					hsm.closeSession();
					hsm.closeDevice();
				}
			} catch (HSMException e) {
				e.printStackTrace();
			}
		}
		return signData;
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		// Only the array form of update is supported; single-byte updates throw.
		throw new UnsupportedOperationException("engineUpdate unsupported");

	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		try {
			byte[] old = data == null ? new byte[0] : data;
			// Each call copies the existing buffer into a larger array, e.g. 10 bytes then 6 gives
			// a 16-byte buffer.
			data = Arrays.copyOf(old, old.length + len);
			System.arraycopy(b, off, data, old.length, len);
		} catch (Exception e) {
			throw new SignatureException(e);
		}

	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		boolean verify = false;
		IHSM hsm = null;
		try {
			hsm = IHSM.getInstance("hsm0901");
			hsm.openDevice();
			hsm.openSession();
			byte[] sm3Data = hsm.digest(data, 1, pk.getHsmDigestUserID(), pk.getPk());
			// The hash uses the bytes from pk.getPk() while verification uses the HSM key at pk's
			// index, so the two are expected to describe the same key.
			verify = hsm.SDF_InternalVerify_ECC(pk.getHsmIndex(), sm3Data, sigBytes);
		} catch (Exception e) {
			throw new SignatureException(e);
		} finally {
			data = null;
			try {
				if (null != hsm) {
					hsm.closeSession();
					hsm.closeDevice();
				}
			} catch (HSMException e) {
				e.printStackTrace();
			}
		}
		return verify;
	}

}
