/*
 * Turns SM2 key parameter objects into SM2ref key beans, passing each BigInteger component through
 * ConvertUtil.delZero and then ConvertUtil.padd with 0 and 32.
 */
package cn.com.brineza.util;

import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;

import com.brineza.bean.SM2refPrivateKey;
import com.brineza.bean.SM2refPublicKey;

public class SM2KeyUtil
{
    public static SM2refPrivateKey convert(SM2PrivateKeyParameters keyParam)
    {
        // BigInteger.toByteArray is signed and minimal, so a 256-bit value with its top bit set
        // comes out as 33 bytes, and a small value as fewer than 32.
        byte[] d0 = keyParam.getD().toByteArray();
        byte[] d = ConvertUtil.padd(ConvertUtil.delZero(d0), 0, 32);
        
        return new SM2refPrivateKey(d);
    }
    
    public static SM2refPublicKey convert(SM2PublicKeyParameters keyParam)
    {
        byte[] x0 = keyParam.getX().toByteArray();
        byte[] y0 = keyParam.getY().toByteArray();
        byte[] x = ConvertUtil.padd(ConvertUtil.delZero(x0), 0, 32);
        byte[] y = ConvertUtil.padd(ConvertUtil.delZero(y0), 0, 32);
        
        return new SM2refPublicKey(x, y);
    }
    
}
