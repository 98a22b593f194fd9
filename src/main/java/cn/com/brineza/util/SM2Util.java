/*
 * Builds SM2 cipher parameter objects, all sized at BITS (256), from JCE SM2 keys or generic EC
 * keys. For the SM2 key classes, the key's isUseKeyIndex flag decides the form of the parameter.
 * It either names a key by index or carries the key material itself. The EC variants always carry
 * the material.
 */
package cn.com.brineza.util;

import cn.com.brineza.asymmetric.JCESM2PrivateKey;
import cn.com.brineza.asymmetric.JCESM2PublicKey;
import cn.com.brineza.asymmetric.SM2PrivateKeyParameters;
import cn.com.brineza.asymmetric.SM2PublicKeyParameters;
import cn.com.brineza.bouncycastle.crypto.CipherParameters;

import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

public class SM2Util
{
    public static final int BITS = 256;

    public static CipherParameters generatePublicKeyParameter(JCESM2PublicKey key)
    {
        SM2PublicKeyParameters paramKey = null;
        if (key.isUseKeyIndex())
        {
            // Index form: only the key index and size are passed, not the point coordinates.
            paramKey = new SM2PublicKeyParameters(key.getKeyIndex(), BITS);
        }
        else
        {
            // The public point W is split into its affine X and Y coordinates.
            paramKey = new SM2PublicKeyParameters(BITS, key.getW().getAffineX(), key.getW().getAffineY());
        }
        return paramKey;
    }
    
    public static CipherParameters generatePrivateKeyParameter(JCESM2PrivateKey key)
    {
        SM2PrivateKeyParameters paramKey = null;
        if (key.isUseKeyIndex())
        {
            paramKey = new SM2PrivateKeyParameters(key.getKeyIndex(), BITS);
        }
        else
        {
            // getS() supplies the private scalar.
            paramKey = new SM2PrivateKeyParameters(BITS, key.getS());
        }
        return paramKey;
    }
    

    
    
    public static CipherParameters generateECPublicKeyParameter(ECPublicKey key)
    {
        // No index check here; the key's own point is always used.
        return new SM2PublicKeyParameters(BITS, key.getW().getAffineX(), key.getW().getAffineY());
    }
    
    public static CipherParameters generateECPrivateKeyParameter(ECPrivateKey key)
    {
        return new SM2PrivateKeyParameters(BITS, key.getS());
    }
}
