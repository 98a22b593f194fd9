/*
 * Buffers all input in memory and, on doFinal, sends the message with keyIndex to the HSM's ZUC
 * call. The result depends only on keyIndex and the buffered bytes. The public doFinal copies the
 * result into out, resets the buffer and returns 4. The client service is static and shared by all
 * instances, and a crypto instance is fetched on each digest.
 */
package cn.com.brineza.digest;

import cn.com.brineza.bouncycastle.crypto.Digest;
import cn.com.brineza.bouncycastle.crypto.RuntimeCryptoException;
import cn.com.brineza.util.Util;

import com.brineza.WSTFactory;
import com.brineza.crypto.IWSTCrypto;
import com.brineza.device.hsm.HSMDevcieUtil;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;
import com.brineza.pboc.service.imp.HSMJCEApiServiceImp;

import java.math.BigInteger;

/**
 * ZUC消息摘要运算，由密码机计算
 */
public class ZUCDigest implements Digest {

	private static final int BYTE_LENGTH = 32;
	private static final int BLOCK_LENGTH = 64;
	private int digestType = 0; // 0代表公钥输入为索引，1代表公钥输入为公钥的两个坐标值
	private byte[] x = new byte[32];
	private byte[] y = new byte[32];

	private int keyIndex = 1;// 存放密钥索引
	private byte[] userID = HSMDevcieUtil.HSM_SM3_USERID;// 存放用户标识

	private byte[] mes = null;
	private byte[] res = new byte[BLOCK_LENGTH];// 存放摘要结果
	private boolean flag = false;
	private static HSMJCEApiService service = new HSMJCEApiServiceImp();
	
	/**
	 * 构造函数 初始化mes
	 */
	public ZUCDigest() {
		reset();
	}

	/**
	 * Deep-copies all state. It needs no crypto instance because doFinal fetches one itself.
	 */
	public ZUCDigest(ZUCDigest source) {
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

		reset();
		// Returns 4 whatever the copy length was; the number of bytes copied is the length of the
		// array the HSM call returns.
		return 4;
	}

	@Override
	public void reset() {
		// Clears the message and coordinates but keeps keyIndex, userID and digestType for the
		// next digest.
		mes = new byte[0];
		res = new byte[BLOCK_LENGTH];
		x = new byte[32];
		y = new byte[32];
	}

	/**
	 * 将输入数据追加到待摘要的消息中
	 */
	@Override
	public void update(byte[] in, int inOff, int len) {
		// Regrows the buffer on every call. For example, 8 buffered bytes plus 4 new bytes give a
		// fresh 12-byte array.
		byte[] tmpMes = new byte[len + mes.length];
		System.arraycopy(mes, 0, tmpMes, 0, mes.length);
		System.arraycopy(in, inOff, tmpMes, mes.length, len);
		mes = new byte[len + mes.length];
		System.arraycopy(tmpMes, 0, mes, 0, tmpMes.length);
	}

	/**
	 * 当密钥以索引形式被传进来时，调用该方法
	 */
	public void addDigestParameter(int keyIndex, byte[] userid) {
		digestType = 0;
		this.keyIndex = keyIndex;
		userID = userid;
	}

	/**
	 * 当传递的公钥以坐标值形式被传进来时，调用该方法
	 */
	public void addDigestParameter(BigInteger affineX, BigInteger affineY,
			byte[] userid) {
		digestType = 1; // 1代表公钥信息是以坐标值形式被传递的
		x = Util.asUnsigned32ByteArray(affineX);
		y = Util.asUnsigned32ByteArray(affineY);
		userID = userid;
	}

	/*
	 * 通过密码机客户端，用keyIndex对应的密钥计算消息的摘要值
	 */
	private byte[] doFinal() {
		Client client = null;
		try {
			client = service.getClient();
			// The crypto instance is fetched on each call. Any failure here or in the HSM call
			// becomes a RuntimeCryptoException.
			IWSTCrypto wstCrypto = WSTFactory.getInstance();
			res = wstCrypto.zucdigest(keyIndex, mes, client);
		} catch (Exception e) {
			throw new RuntimeCryptoException("ZUC messageDigest: "
					+ e.getMessage());
		}finally {
			try {
				// A failure to release the client is only printed, so the result or the earlier
				// exception stands.
				service.releaseClient(client);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	@Override
	public String getAlgorithmName() {
		return "ZUC";
	}

	@Override
	public int getDigestSize() {
		// Matches the value returned by doFinal.
		return 4;
	}

	@Override
	public void update(byte in) {
		// Passes the single byte through the array path as a one-element array.
		byte[] buffer = new byte[1];
		buffer[0] = in;
		update(buffer, 0, 1);
	}

	public void setDigestAlgFlag() {
		flag = true;
	}

}
