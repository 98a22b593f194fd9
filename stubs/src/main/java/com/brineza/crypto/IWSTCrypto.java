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
import com.brineza.pboc.mina.client.Client;

import java.util.List;

/**
 * The device's operations. Symmetric algorithm ids: 0x0401 SM4-ECB, 0x0101 SM1-ECB, 0x0102 SM1-CBC,
 * 40 ZUC, 0x2001 AES-ECB (the stand-in's choice).
 */
public interface IWSTCrypto {

	byte[] generateRandom(int length, Client client) throws CryptoException;

	// SM2
	SM2refKeyPair generateSM2KeyPair(int bits, Client client) throws CryptoException;

	SM2refPublicKey getSM2PublicKey(int keyIndex, Client client) throws CryptoException;

	SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] data, Client client) throws CryptoException;

	byte[] sm2Decrypt(int keyIndex, SM2refCipher cipher, Client client) throws CryptoException;

	byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher, Client client) throws CryptoException;

	SM2refSignature sm2Sign(int keyIndex, byte[] e, Client client) throws CryptoException;

	SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] e, Client client) throws CryptoException;

	boolean sm2Verify(SM2refPublicKey publicKey, byte[] e, SM2refSignature signature, Client client)
			throws CryptoException;

	// SM3, ZUC MAC
	byte[] sm3digest(byte[] userID, byte[] data, Client client) throws CryptoException;

	byte[] sm3digest(int keyIndex, byte[] userID, byte[] data, Client client) throws CryptoException;

	byte[] sm3digest(SM2refPublicKey publicKey, byte[] userID, byte[] data, Client client) throws CryptoException;

	byte[] zucdigest(int keyIndex, byte[] data, Client client) throws CryptoException;

	// symmetric: opmode 1 = encrypt, 0 = decrypt
	byte[] hsmSymmetric(int opmode, int algId, int keyIndex, byte[] iv, byte[] data, Client client)
			throws CryptoException;

	byte[] hsmSymmetric(int opmode, int algId, String keyAlias, byte[] iv, byte[] data, Client client)
			throws CryptoException;

	byte[] hsmSymmetric(int opmode, int algId, byte[] key, byte[] iv, byte[] data, Client client)
			throws CryptoException;

	// key handles: keyType 1 = AES, 2 = SM4
	String hsmKeyGenerateSymKey(int keyType, int isStore, int keyIndex, int keySize, Client client)
			throws CryptoException;

	int hsmKeySearch(int keyIndex, Client client) throws CryptoException;

	boolean hsmKeyDel(String keyHandle, Client client) throws CryptoException;

	byte[] hsmKeyTransEnc(String keyHandle, String hexData, int algType, byte[] iv, Client client)
			throws CryptoException;

	String hsmKeyDec(String keyHandle, byte[] data, int algType, byte[] iv, Client client) throws CryptoException;

	List<byte[]> hsmSymmetricUpdate(int opmode, byte[] pid, byte[] data, Client client) throws CryptoException;

	// key imports
	void hsmImportKey_tmp(String alias, byte[] key) throws CryptoException;

	void hsmImportKeyWithKEK_tmp(String alias, int kekIndex, int scheme, byte[] wrappedKey, Client client)
			throws CryptoException;

	void hsmImportKeyWithECC_tmp(String alias, int eccIndex, SM2refCipher cipher, Client client)
			throws CryptoException;

	void hsmSM4ImportKey(int kekOrEccIndex, int keyType, byte[] key, int keyIndex, Client client)
			throws CryptoException;

	// RSA
	RSArefKeyPair generateRSAKeyPair(int bits, Client client) throws CryptoException;

	RSArefSignature rsaSign(int arithmetic, int keyIndex, RSArefPrivateKey privateKey, byte[] block,
			Client client) throws CryptoException;

	boolean rsaVerify(int arithmetic, int keyIndex, RSArefPublicKey publicKey, byte[] block,
			RSArefSignature signature, Client client) throws CryptoException;
}
