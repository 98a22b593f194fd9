/*
 * Buffers every byte passed to update in memory and sends the whole message to the HSM when
 * doFinal is called. The choice of call depends on the mode: with flag set, only the user ID is
 * sent. With digestType 0, a key index is sent. With digestType 1, the x and y coordinates are
 * sent. Call addDigestParameter or setDigestAlgFlag before doFinal. The public doFinal copies the
 * result out and then resets. The crypto instance and client service are static, so all instances
 * share them.
 */
package cn.com.brineza.digest;

import cn.com.brineza.bouncycastle.crypto.Digest;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.util.Util;

import com.brineza.WSTFactory;
import com.brineza.bean.SM2refPublicKey;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.device.hsm.HSMDevcieUtil;
import com.brineza.exception.CryptoException;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.math.BigInteger;

/**
 * SM3消息摘要运算，由密码机计算，可带公钥及用户标识
 */
public class SM3Digest implements Digest {

	/**
	 * Returned as the digest size. doFinal copies the whole array from the HSM call, so its
	 * length, not this constant, decides how many bytes are written to out.
	 */
	private static final int BYTE_LENGTH = 32;
	private static final int BLOCK_LENGTH = 64;
	private int digestType = 0; // 0代表公钥输入为索引，1代表公钥输入为公钥的两个坐标值
	private byte[] x = new byte[32];
	private byte[] y = new byte[32];

	private int keyIndex = 1;// 存放密钥索引
	private byte[] userID = HSMDevcieUtil.HSM_SM3_USERID;// 存放用户标识

	private byte[] mes = null;
	private byte[] res = new byte[BLOCK_LENGTH];// 存放摘要结果
	private boolean flag = false;// 为true时摘要运算不使用公钥

	/**
	 * Set lazily by reset or the copy constructor. If WSTFactory fails, the stack trace is printed
	 * and this stays null, so the next doFinal throws a RuntimeCryptoException.
	 */
	private static IWSTCrypto wstCrypto ; 
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	/**
	 * 构造函数 初始化mes
	 */
	public SM3Digest() {

		reset();
	}

	public SM3Digest(SM3Digest source) {
		try {
			if (null == wstCrypto) {
				wstCrypto = WSTFactory.getInstance() ;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		// Makes deep copies, so the copy and the source can be updated apart.
		mes = new byte[source.mes.length];
		System.arraycopy(source.mes, 0, mes, 0, source.mes.length);
		System.arraycopy(source.res, 0, res, 0, source.res.length);
		System.arraycopy(source.x, 0, x, 0, source.x.length);
		System.arraycopy(source.y, 0, y, 0, source.y.length);
		userID = new byte[source.userID.length];
		System.arraycopy(source.userID, 0, userID, 0, source.userID.length);
		digestType = source.digestType;
		keyIndex = source.keyIndex;
		flag = source.flag;
	}

	@Override
	public int doFinal(byte[] out, int outOff) {

		byte[] tmp = doFinal();

		System.arraycopy(tmp, 0, out, outOff, tmp.length);

		// Reset clears the message, result and coordinates but keeps digestType, keyIndex, userID
		// and flag. After a digest in mode 1, x and y are zero until addDigestParameter sets them
		// again.
		reset();
		return BYTE_LENGTH;
	}

	@Override
	public void reset() {
		mes = new byte[0];
		res = new byte[BLOCK_LENGTH];
		x = new byte[32];
		y = new byte[32];
		try {
			if (null == wstCrypto) {
				wstCrypto = WSTFactory.getInstance() ;
			}
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将输入数据追加到待摘要的消息中
	 */
	@Override
	public void update(byte[] in, int inOff, int len) {
		// Each call allocates and copies the whole buffer again. For example, 10 buffered bytes
		// plus 5 new bytes give a 15-byte array, so the cost grows with the total length.
		byte[] tmpMes = new byte[len + mes.length];
		System.arraycopy(mes, 0, tmpMes, 0, mes.length);
		System.arraycopy(in, inOff, tmpMes, mes.length, len);
		mes = new byte[len + mes.length];
		System.arraycopy(tmpMes, 0, mes, 0, tmpMes.length);
	}

	/**
	 * 当公钥以密钥索引形式被传进来时，调用该方法
	 */
	public void addDigestParameter(int keyIndex, byte[] userid) {
		digestType = 0;
		this.keyIndex = keyIndex;
		// The user ID array is stored by reference, not copied.
		userID = userid;
	}

	/**
	 * 当传递的公钥以坐标值形式被传进来时，调用该方法
	 */
	public void addDigestParameter(BigInteger affineX, BigInteger affineY,
			byte[] userid) {
		digestType = 1; // 1代表公钥信息是以坐标值形式被传递的
		// Converts each coordinate to a 32-byte unsigned array.
		x = Util.asUnsigned32ByteArray(affineX);
		y = Util.asUnsigned32ByteArray(affineY);
		userID = userid;
	}

	/*
	 * 通过密码机客户端计算消息的摘要值
	 */
	private byte[] doFinal() {
		Client client = null;
		try {
			client = service.getClient();
			// A client is borrowed for each digest and given back in finally, even when the call
			// fails.
			if (null == client){
				throw new RuntimeCryptoException("client is null");
			}
			// The flag is checked first, so it overrides digestType. Nothing clears the flag, not
			// even reset.
			if (flag) {
				res = wstCrypto.sm3digest(userID,mes,client);
			} else if(digestType==0) {
				res = wstCrypto.sm3digest(keyIndex, userID, mes, client);
			}else{
				SM2refPublicKey publicKey = new SM2refPublicKey(x, y);
				res = wstCrypto.sm3digest(publicKey, userID, mes, client);
			}
		} catch (Exception e) {
			// Every failure becomes a RuntimeCryptoException that keeps only the message. An
			// exception thrown while releasing the client replaces any earlier one.
			throw new RuntimeCryptoException("SM3 messageDigest: "
					+ e.getMessage());
		}finally {
			try {
				service.releaseClient(client);
			} catch (Exception e) {
				throw new RuntimeCryptoException("SM3 messageDigest: "
						+ e.getMessage());
			}
		}
		return res;
	}

	@Override
	public String getAlgorithmName() {
		return "SM3";
	}

	@Override
	public int getDigestSize() {
		return BYTE_LENGTH;
	}

	@Override
	public void update(byte in) {
		// Passes the single byte through the array path as a one-element array.
		byte[] buffer = new byte[1];
		buffer[0] = in;
		update(buffer, 0, 1);
	}

	/**
	 * 设置摘要算法的标识，设置后摘要运算不使用公钥
	 */
	public void setDigestAlgFlag() {
		flag = true;
	}

}
