/*
 * Represents an SM2 public key parsed from a blob made of a 4-byte little-endian bit length, a
 * 32-byte X coordinate and a 32-byte Y coordinate, optionally tagged with an hsm index and user
 * ID. getEncoded rebuilds the coordinates into an uncompressed point and hands it to SM2PublicKey,
 * which returns the DER encoding.
 */
package cn.com.brineza.ec;

import cn.com.brineza.common.array.ByteArrayUtil;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****
 * 椭圆曲线密钥
 *
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

	private  final static Logger logger = LoggerFactory.getLogger(ECPublicKey.class);
	private static final long serialVersionUID = 1L;
	private byte []pk ; //原始公钥数据
	private int bits;//密钥长度
	private byte []x = new byte[32];
	private byte []y = new byte[32];
	private int hsmIndex; //密码机公钥索引值
	private byte[] hsmDigestUserID; //密码机用户标识。

	/*****
	 * @param pk 公钥数据：4字节密钥长度（小端）+ 32字节X + 32字节Y
	 * 
	 */
	public ECPublicKey(byte[] pk) {
        try {
        	this.pk=pk;
			this.bits = ByteArrayUtil.LittleEndian.toInt(ByteArrayUtil.getSubArray(pk, 0, 4));
			this.x = ByteArrayUtil.getSubArray(pk, 4, 32);
			// Y starts at offset 36, which is the 4 length bytes plus the 32 X bytes. Any
			// exception from slicing is only logged, so fields not yet parsed keep their initial
			// values.
			this.y = ByteArrayUtil.getSubArray(pk, 36, 32);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	/*****
	 * 
	 * @param pk 公钥数据：4字节密钥长度（小端）+ 32字节X + 32字节Y
	 * @param hsmIndex 密码机公钥索引值
	 * @param hsmUserID  密码机用户标识
	 * 
	 */
	public ECPublicKey(byte[] pk,int hsmIndex,byte[] hsmUserID){
		 try {
	        	this.pk=pk;
	        	this.hsmIndex=hsmIndex;
	        	this.hsmDigestUserID=hsmUserID;
				this.bits = ByteArrayUtil.LittleEndian.toInt(ByteArrayUtil.getSubArray(pk, 0, 4));
				this.x = ByteArrayUtil.getSubArray(pk, 4, 32);
				// Same layout as the single-argument constructor; the hsm fields are assigned
				// before parsing, so they survive a slicing failure.
				this.y = ByteArrayUtil.getSubArray(pk, 36, 32);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
	}
	public int getBits() {
		return bits;
	}

	public byte[] getPk() {
		return pk;
	}

	@Override
	public ECPoint getW() {
		return null;
	}

	@Override
	public String getAlgorithm() {
		return "SM2" ;
	}

	@Override
	public byte[] getEncoded() {
		int len=32;
		 // Uncompressed point form is the 0x04 prefix, then X, then Y: 2*32+1 = 65 bytes, with X
		 // in bytes 1..32 and Y in bytes 33..64.
		 byte[] pointData=new byte[2*len+1];
		 pointData[0]=(byte)0x04;
		 System.arraycopy(x, 0, pointData, 1, len);
		 System.arraycopy(y, 0, pointData, len+1, len);
		return new SM2PublicKey(pointData).getDEREncoded();
	}

	@Override
	public String getFormat() {
		return "DER";
	}

	@Override
	public ECParameterSpec getParams() {
		return null;
	}

	public byte[] getHsmDigestUserID() {
		return hsmDigestUserID;
	}

	public int getHsmIndex() {
		return hsmIndex;
	}

}
