/*
 * Converts RSA signatures between the device's byte-array form and RSASignStructure; values going
 * back to the device are written as 256-byte unsigned arrays.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.util.BigIntegerUitl;

import com.brineza.bean.RSArefSignature;

import java.math.BigInteger;

public class RSAStructureUtil {
	public static RSASignStructure convert(RSArefSignature signature){
		BigInteger d = BigIntegerUitl.toPositiveInteger(signature.getD());
		return new RSASignStructure(d);
	}
	
	public static RSArefSignature convert(RSASignStructure signatureSt){
		byte[] d = BigIntegerUitl.asUnsignedNByteArray(signatureSt.getD(), 256);
		return new RSArefSignature(d);
	}
}
