/*
 * Presents a hardware crypto device's key slots as a Java KeyStore, keeping a map from alias to
 * key. engineLoad fills the map with fixed slot aliases: SM2 and RSA slots start with null values,
 * and SM4 slots hold index-backed key objects. Lookups, alias enumeration and certificate building
 * all read that map; SM2 public keys are instead built from the slot number in the alias.
 * engineSetKeyEntry imports SM4 keys into the device through a client borrowed from a shared
 * service. Deleting entries and setting certificates always throw.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.bouncycastle.asn1.ASN1Object;
import cn.com.brineza.bouncycastle.asn1.ASN1Sequence;
import cn.com.brineza.bouncycastle.asn1.SM2Cipher;
import cn.com.brineza.bouncycastle.asn1.x509.X509Extension;
import cn.com.brineza.bouncycastle.asn1.x509.X509Name;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.bouncycastle.jce.X509KeyUsage;
import cn.com.brineza.bouncycastle.x509.WSTX509V3CertificateGenerator;
import cn.com.brineza.symmetric.JCESM4Key;
import cn.com.brineza.symmetric.SM4Parameters;
import cn.com.brineza.util.BigIntegerUitl;
import cn.com.brineza.util.PrintUtil;
import cn.com.brineza.util.SM2Util;

import com.brineza.WSTFactory;
import com.brineza.bean.SM2refCipher;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * 数字证书功能模块
 */
public class JDKKeyStore1 extends KeyStoreSpi {

	static final int NULL = 0;

	static final int CERTIFICATE = 1;

	static final int KEY = 2;

	static final int SECRET = 3;

	static final int SEALED = 4;

	static final int KEY_PRIVATE = 0;

	static final int KEY_PUBLIC = 1;

	static final int KEY_SECRET = 2;

	/**
	 * Number of SM2 slot aliases engineLoad creates, so the aliases run from "SM20" to "SM263".
	 */
	static final int SM2_INDEX_SIZE = 64;

	/**
	 * Number of RSA slot aliases engineLoad creates, from "RSA0" to "RSA19".
	 */
	static final int RSA_INDEX_SIZE = 20;

	// 0-1023用来做索引号
	static final int SM4_INDEX_SIZE = 1024;

	/**
	 * Creation date handed out for every alias; engineLoad replaces it with the load time.
	 */
	protected SecureRandom random = new SecureRandom();

	private Date date = new Date();

	//如果是true，则生成加密证书，否则生成签名证书
	private boolean forEncryption = false;

	/**
	 * Shared by all instances; each import borrows a client from it and returns it in a finally
	 * block.
	 */
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();

	public JDKKeyStore1() {
	}

	/**
	 * Store variant whose SM2 certificates carry signature key usage.
	 */
	public static class BrinezaStoreSig extends JDKKeyStore1 {
		public BrinezaStoreSig() {
			//如果是false，则生成签名证书
			super.forEncryption = false;
		}
	}

	/**
	 * Store variant whose SM2 certificates carry encipherment and key-agreement key usage.
	 */
	public static class BrinezaStoreEnc extends JDKKeyStore1 {
		public BrinezaStoreEnc() {
			//如果是true,则生成加密证书
			super.forEncryption = true;
		}
	}

	/**
	 * Alias to key map that every query reads; null values mark slots that exist but have no key
	 * held here.
	 */
	private HashMap<String, Key> cache = new HashMap<String, Key>();

	@Override
	public Enumeration<String> engineAliases() {
		// Copies the keys into a Vector, so the returned enumeration is a snapshot in HashMap
		// order and is unaffected by later loads or imports.
		Iterator iterator = this.cache.keySet().iterator();
		Vector aliasesVector = new Vector();
		String alias = null;
		while (iterator.hasNext()) {
			alias = (String) iterator.next();
			aliasesVector.add(alias);
		}
		return aliasesVector.elements();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		// True for loaded slots even when their value is null.
		return this.cache.containsKey(alias);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("加密机不支持删除操作");
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		Certificate cert = null;
		try {
			// Any failure while building the certificate is turned into a null result.
			cert = genCert(alias);
		} catch (KeyStoreException e) {
			cert = null;
		}
		return cert;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		String alias = null;

		PublicKey publicKey = cert.getPublicKey();
		if (publicKey == null) {
			return null;// 没有正确的Cert
		} else {
			// Found by comparing encoded public keys across all aliases, not by reading the
			// certificate.
			alias = findAlias(publicKey);
		}
		return alias;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// Same instant for every alias, including unknown ones.
		return this.date;
	}

	@Override
	public Key engineGetKey(String alias, char[] passw)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		IWSTCrypto crypto = null;
		try {
			crypto = WSTFactory.getInstance();
			// The first three characters are the algorithm prefix; for "SM25" the index is "5". An
			// alias shorter than three characters throws, and that is caught below.
			String index = alias.substring(3);
			if (alias.contains("SM2")) {
				// SM2 keys are not read from the map; a key object is built from the slot number,
				// so "SM25" gives slot 5 at SM2Util.BITS bits.
				SM2PublicKeyParameters pkPara = new SM2PublicKeyParameters(
						new Integer(index).intValue(), SM2Util.BITS);
				return new JCESM2PublicKey(pkPara);
			} else {
				return this.cache.get(alias);
			}
		} catch (Exception e) {
			// Bad suffixes, short aliases and other failures all yield null rather than an
			// exception; the password is never checked.
			return null;
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// A slot counts as a key entry as soon as it has been loaded, whatever its value.
		return this.cache.containsKey(alias);
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {
		PublicKey pubkey = null;
		IWSTCrypto crypto = null;
		try {
			//cache是一个HashMap对象
			this.cache.clear();
			crypto = WSTFactory.getInstance();
			String index = null;
			// <SM20, null> ... <SM263, null>
			for (int i = 0; i < SM2_INDEX_SIZE; ++i) {
				index = String.valueOf(i);
				this.cache.put("SM2" + index, pubkey);
			}
			// <RSA0, null> ... <RSA19, null>
			for (int i = 0; i < RSA_INDEX_SIZE; ++i) {
				index = String.valueOf(i);
				this.cache.put("RSA" + index, pubkey);
			}

			// <SM40, 索引密钥> ... <SM41023, 索引密钥>
			for (int i = 0; i < SM4_INDEX_SIZE; ++i) {
				index = String.valueOf(i);
				try {
					SM4Parameters keyparam = new SM4Parameters(i);
					Key sm4keywithKeyIndex = new JCESM4Key(keyparam);
					this.cache.put("SM4" + index, sm4keywithKeyIndex);
				} catch (Exception e) {
					// 无法创建该索引的密钥时跳过
					continue;
				}
			}
			this.date = new Date();
			return;
		} catch (Exception e) {
			// Any other failure is rethrown unchecked with only the message kept.
			throw new RuntimeCryptoException(e.getMessage());
		}
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		throw new KeyStoreException("加密机不支持此操作");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
		throw new KeyStoreException("加密机不能导入内部密钥");
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] passwd,
			Certificate[] cert) throws KeyStoreException {
		if (!(key instanceof JCESM4Key)) {
			throw new KeyStoreException("keystore only could import sm4 key!");
		}

		IWSTCrypto crypto = null;
		Client client = null;
		try {
			client = service.getClient();
			crypto = WSTFactory.getInstance();
			JCESM4Key sm4key = (JCESM4Key) key;
			SM4Parameters para = sm4key.getPara();
			int keyType = para.getCipherType();
			int kekOrEccIndex = para.getCipherParameter();

			// The suffix decides where the key goes: "SM4100" gives 100 and a permanent import
			// into slot 100, while "SM4tmp" or "SM41024" give -1 or an out-of-range number and a
			// temporary import under the alias.
			String aliasSuffix = alias.substring(3);
			boolean save4ever = false;
			int sm4Index = -1;
			try {
				sm4Index = new Integer(aliasSuffix);
			} catch (Exception e) {
				sm4Index = -1;
			}
			// sm4Index在0-1023之间代表是以永久索引号导入的密钥
			if (sm4Index > -1 && sm4Index < SM4_INDEX_SIZE) {
				save4ever = true;
			}
			// Plain, KEK-encrypted and SM2-encrypted key material each call a different device
			// import; temporary imports also add an alias-backed key to the map, permanent ones do
			// not.
			if (keyType == SM4Parameters.PLAIN_CIPHER) {
				if (!save4ever) {
					crypto.hsmImportKey_tmp(alias, para.getKey());
					SM4Parameters keyparamwithalias = new SM4Parameters(
							alias);
					Key sm4keywithalias = new JCESM4Key(
							keyparamwithalias);
					this.cache.put(alias, sm4keywithalias);
				} else {
					crypto.hsmSM4ImportKey(kekOrEccIndex,
							keyType, para.getKey(), sm4Index, client);
				}
			} else if (keyType == SM4Parameters.KEK_ENC_CIPHER) {
				if (!save4ever) {
					// 1025 is passed as the agreed protection scheme for keys wrapped under the
					// KEK at kekOrEccIndex.
					crypto.hsmImportKeyWithKEK_tmp(
							alias,
							kekOrEccIndex,
							1025, // 约定的保护密钥方案
							para.getKey(), client);
					SM4Parameters keyparamwithalias = new SM4Parameters(
							alias);
					Key sm4keywithalias = new JCESM4Key(
							keyparamwithalias);
					this.cache.put(alias, sm4keywithalias);
				} else {
					crypto.hsmSM4ImportKey(kekOrEccIndex,
							keyType, para.getKey(), sm4Index, client);
				}
			} else if (keyType == SM4Parameters.ECC_ENC_CIPHER) {
				// ASN1对于SM2密文的解析
				SM2Cipher sm2cipher = null;
				try {
					// The key bytes must be a DER sequence that SM2Cipher can read.
					sm2cipher = new SM2Cipher((ASN1Sequence) ASN1Object
							.fromByteArray(para.getKey()));
				} catch (IOException e1) {
					throw new KeyStoreException("SM2 密文ASN1结构转换错误 ："
							+ e1.getMessage());
				}
				SM2refCipher sm2RefCipher = getSM2RefCipher(sm2cipher);
				if (!save4ever) {
					crypto.hsmImportKeyWithECC_tmp(alias,
							kekOrEccIndex, sm2RefCipher, client);
					SM4Parameters keyparamwithalias = new SM4Parameters(
							alias);
					Key sm4keywithalias = new JCESM4Key(
							keyparamwithalias);
					this.cache.put(alias, sm4keywithalias);
				} else {
					// Permanent imports send the device-format encoding of the parsed SM2
					// ciphertext instead of the raw ASN.1 bytes.
					crypto.hsmSM4ImportKey(kekOrEccIndex,
							keyType, sm2RefCipher.encode(), sm4Index,
							client);
				}
			} else {
				throw new KeyStoreException("sm4 import key type only between 0 and 2!");
			}
		} catch (Exception e) {
			// All failures, including the KeyStoreExceptions thrown above, reach the caller as a
			// new KeyStoreException carrying the old one's toString text.
			throw new KeyStoreException(e.toString());
		} finally {
			try {
				// Runs on every path so the borrowed client is returned; a failure while releasing
				// it is only printed.
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return;
	}

	private SM2refCipher getSM2RefCipher(SM2Cipher sm2cipher)
			throws KeyStoreException {
		try {
			// Both coordinates are written as unsigned 32-byte arrays; the device structure takes
			// x, y, ciphertext and then hash in that order.
			byte[] x = BigIntegerUitl.asUnsigned32ByteArray(sm2cipher
					.getXCoordinate().getValue());
			byte[] y = BigIntegerUitl.asUnsigned32ByteArray(sm2cipher
					.getYCoordinate().getValue());
			byte[] hash = sm2cipher.getHash().getOctets();
			byte[] cipherText = sm2cipher.getCipherText().getOctets();
			return new SM2refCipher(x, y, cipherText, hash);
		} catch (Exception e) {
			throw new KeyStoreException("Change cipher bytes to sm2 ref cipher error:" + e.getMessage());
		}

	}

	@Override
	public int engineSize() {
		// Counts every loaded slot, null-valued ones included, plus temporary imports.
		return this.cache.size();
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException,
			NoSuchAlgorithmException, CertificateException {
	}

	private Certificate genCert(String alias) throws KeyStoreException {
		try {
			// Aliases containing "SM2" get an SM2 certificate and all others an RSA one, each
			// self-issued with the same name as issuer and subject.
			if (alias.contains("SM2")) {
				return genSm2Cert(alias, "CN=WST", "CN=WST");
			} else {
				return genRsaCert(alias, "CN=WST", "CN=WST");
			}
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage());
		}
	}

	private Certificate genRsaCert(String alias, String issuerDN,
			String subjectDN) throws CertificateEncodingException,
			InvalidKeyException, IllegalStateException,
			NoSuchAlgorithmException, SignatureException,
			NoSuchProviderException {
		// Every generated certificate has serial number 1.
		BigInteger serialNumber = BigInteger.ONE;
		// x509证书生成器
		WSTX509V3CertificateGenerator certGen = new WSTX509V3CertificateGenerator();
		certGen.setIssuerDN(new X509Name(issuerDN));
		certGen.setSubjectDN(new X509Name(subjectDN));
		Date startDate = new Date();
		Date endDate = new Date();
		// Valid for one year from now; setYear works on years counted from 1900, so adding one
		// moves the date forward exactly one calendar year.
		endDate.setYear(startDate.getYear() + 1);
		certGen.setNotBefore(startDate);
		certGen.setNotAfter(endDate);
		certGen.setSerialNumber(serialNumber);

		certGen.setSignatureAlgorithm("SHA1WithRSA");
		certGen.setPublicKey((PublicKey) this.cache.get(alias));

		// The alias is passed to the generator along with the certificate fields.
		return certGen.generate(alias);
	}

	private X509Certificate genSm2Cert(String alias, String issuerDN,
			String subjectDN) throws Exception {
		BigInteger serialNumber = BigInteger.ONE;
		// x509证书生成器
		WSTX509V3CertificateGenerator certGen = new WSTX509V3CertificateGenerator();
		certGen.setIssuerDN(new X509Name(issuerDN));
		certGen.setSubjectDN(new X509Name(subjectDN));
		Date startDate = new Date();
		Date endDate = new Date();
		endDate.setYear(startDate.getYear() + 1);
		certGen.setNotBefore(startDate);
		certGen.setNotAfter(endDate);
		certGen.setSerialNumber(serialNumber);

		certGen.setSignatureAlgorithm("SM3WithoutKeyWithSM2");
		certGen.setPublicKey((PublicKey) this.cache.get(alias));

		X509KeyUsage usage = null;
		// Set by the subclass constructors: encryption stores get encipherment and key-agreement
		// bits, signature stores get digitalSignature and nonRepudiation.
		if (forEncryption) {
			usage = new X509KeyUsage(X509KeyUsage.keyEncipherment | X509KeyUsage.dataEncipherment
					| X509KeyUsage.keyAgreement | X509KeyUsage.encipherOnly);
		} else {
			usage = new X509KeyUsage(X509KeyUsage.digitalSignature | X509KeyUsage.nonRepudiation);
		}
		// Marked critical, so relying parties must honour the chosen usage.
		certGen.addExtension(X509Extension.keyUsage, true, usage);
		return certGen.generate(alias);
	}

	private String findAlias(PublicKey publicKey) {
		Iterator iterator = this.cache.keySet().iterator();
		String currentAlias = null;
		PrintUtil.toHexString(publicKey.getEncoded());
		while (iterator.hasNext()) {
			currentAlias = (String) iterator.next();
			// SM2 entries hold null: their public keys come from the device, as engineGetKey gives them
			Key entry = null;
			try {
				// Goes through engineGetKey so that SM2 slots give their device public keys
				// instead of the nulls stored in the map.
				entry = engineGetKey(currentAlias, null);
			} catch (Exception e) {
				entry = null;
			}
			// 只比较公钥条目，跳过空条目和SM4密钥
			if (entry instanceof PublicKey
					&& Arrays.equals(((PublicKey) entry).getEncoded(),
							publicKey.getEncoded())) {
				return currentAlias;
			}
		}
		return null;
	}

}
