/*
 * Converts SM2 ciphertexts and signatures between the device bean types and the structures
 * SM2CipherStructure, SM2SignStructure and SM2Cipher. In the structure conversions, coordinates
 * and signature parts become positive BigIntegers on the way in and 32-byte unsigned arrays on the
 * way out. The C and M bytes pass through without re-encoding.
 */
package cn.com.brineza.pkcs;

import cn.com.brineza.util.BigIntegerUitl;

import com.brineza.bean.SM2refCipher;
import com.brineza.bean.SM2refSignature;

import java.math.BigInteger;

public class SM2StructureUtil {

	public static SM2CipherStructure convert(SM2refCipher cipher){
		int cLength = cipher.getCLength();
		
		BigInteger x = BigIntegerUitl.toPositiveInteger(cipher.getX());
		BigInteger y = BigIntegerUitl.toPositiveInteger(cipher.getY());
		// Only the first getCLength() bytes of the device's C buffer are copied, so trailing bytes
		// past that length are dropped; getC() must hold at least that many bytes.
		byte[] c = new byte[cLength];
		System.arraycopy(cipher.getC(),0, c, 0, c.length);
		byte[] m = cipher.getM();
		return new SM2CipherStructure(x,y,c,m);
	}
	
	public static SM2refCipher convert(SM2CipherStructure cipherSt){
		byte[] x = BigIntegerUitl.asUnsigned32ByteArray(cipherSt.getX());
		byte[] y = BigIntegerUitl.asUnsigned32ByteArray(cipherSt.getY());
		byte[] c = cipherSt.getC();
		byte[] m = cipherSt.getM();
		return new SM2refCipher(x,y,c,m);
	}
	
	public static SM2Cipher convertExt(SM2refCipher cipher){
		// Unlike convert, x and y stay as the device's raw byte arrays, with no integer conversion
		// or padding.
		byte[] x = cipher.getX();
		byte[] y = cipher.getY();
		byte[] C = new byte[cipher.getCLength()];
		System.arraycopy(cipher.getC(),0, C, 0, C.length);
		byte[] M = cipher.getM();
		return new SM2Cipher(x,y,C,M);
	}
	
	public static SM2refCipher convert(SM2Cipher cipherSt){
		
		byte[] x = cipherSt.getX();
		byte[] y = cipherSt.getY();
		byte[] C = cipherSt.getC();
		byte[] M = cipherSt.getM();		
		return new SM2refCipher(x,y,C,M);
	}
	
	public static SM2SignStructure convert(SM2refSignature signature){
		BigInteger r = BigIntegerUitl.toPositiveInteger(signature.getR());
		BigInteger s = BigIntegerUitl.toPositiveInteger(signature.getS());
		return new SM2SignStructure(r,s);
	}
	
	public static SM2refSignature convert(SM2SignStructure signatureSt){
		byte[] r = BigIntegerUitl.asUnsigned32ByteArray(signatureSt.getR());
		byte[] s = BigIntegerUitl.asUnsigned32ByteArray(signatureSt.getS());
		return new SM2refSignature(r,s);
	}
}
