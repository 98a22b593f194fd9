/*
 * Holds an SM2 private key in one of two forms. The first is a bare hsm reference made of an
 * index, a password and a user ID. The second is parsed from a byte blob whose first 4 bytes are a
 * little-endian bit length and whose next 32 bytes are the private scalar d. getS reads d as an
 * unsigned integer, and getEncoded wraps d in SM2PrivateKey to get a DER SEQUENCE holding one
 * INTEGER.
 */
package cn.com.brineza.ec;

import cn.com.brineza.common.array.ByteArrayUtil;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECPrivateKey  implements java.security.interfaces.ECPrivateKey{
	private  final static Logger logger = LoggerFactory.getLogger(ECPrivateKey.class);
	private static final long serialVersionUID = 1L;
	private byte [] sk;
	private int bits;
	private byte [] d=new byte[32];
	private int hsmIndex; //密码机私钥索引值
	private String hsmPassword;  //密码机私钥密码保护
	private byte [] hsmDigestUserID; //密码机用户标识。

		/**
		 * Builds a key that carries only the hsm fields; sk stays null and bits stays 0, so getSk
		 * returns null for such a key.
		 */
		public ECPrivateKey(int hsmIndex,String hsmPass,byte[]hsmUserID){
			this.hsmIndex=hsmIndex;
			this.hsmPassword=hsmPass;
			this.hsmDigestUserID=hsmUserID;
		}
		
		 public ECPrivateKey(byte[] sk,int hsmIndex,String hsmPass,byte []hsmUserID) {
		        try {
		        	this.sk=sk;
		        	this.hsmIndex=hsmIndex;
		        	this.hsmPassword=hsmPass;
		        	this.hsmDigestUserID=hsmUserID;
					// Slicing runs only after the hsm fields are assigned. If it throws, the catch
					// logs the error, sk and the hsm fields stay set, and bits and d keep their
					// initial values.
					this.bits = ByteArrayUtil.LittleEndian.toInt(ByteArrayUtil.getSubArray(sk, 0, 4));
					this.d = ByteArrayUtil.getSubArray(sk, 4, 32);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
		 }

		 public int getBits() {
		        return bits;
		    }

		 public byte[] getSk() {
		        return sk;
		    }

		@Override
		public String getAlgorithm() {
			return "SM2";
		}

		@Override
		public byte[] getEncoded() {
			return new SM2PrivateKey(d).getDEREncoded();
		}

		@Override
		public String getFormat() {
			return "DER";
		}

		@Override
		public ECParameterSpec getParams() {
			return null;
		}

		@Override
		public BigInteger getS() {
			// 私钥按无符号大整数解析
			return new BigInteger(1, d);
		}

		public byte[] getHsmDigestUserID() {
			return hsmDigestUserID;
		}

		public int getHsmIndex() {
			return hsmIndex;
		}

		public String getHsmPassword() {
			return hsmPassword;
		}
		
	
}
