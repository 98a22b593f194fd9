/*
 * Describes an SM2 public key in one of two modes: a key index stored in the device, or explicit x
 * and y coordinates. useKeyIndex records the mode; SM2EncryptionEngine reads it when deciding
 * whether to fetch the key from the device. Both constructors require bits to equal SM2Util.BITS.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import cn.com.brineza.util.SM2Util;

import com.brineza.pboc.hsm.HSMConstant;

import java.math.BigInteger;

public class SM2PublicKeyParameters extends AsymmetricKeyParameter implements WSTSM2KeyParams {
    private int keyIndex;
    private int bits;
    private BigInteger x;
    private BigInteger y;

    /**
     * Becomes true only through the index constructor. In that case x and y stay null.
     */
    private boolean useKeyIndex = false;

    public int getKeyIndex() {
        return keyIndex;
    }


    public int getBits() {
        return bits;
    }

    public BigInteger getX() {
        return x;
    }

    public BigInteger getY() {
        return y;
    }

    public boolean isUseKeyIndex() {
        return useKeyIndex;
    }

    public SM2PublicKeyParameters(int keyIndex, int bits) {
        // false marks this parameter as public in AsymmetricKeyParameter.
        super(false);
        // Accepts indexes from 0 through HSMConstant.SM2_INDEX_MAX inclusive.
        if (keyIndex < 0 || keyIndex > HSMConstant.SM2_INDEX_MAX) {
            throw new IllegalArgumentException("SM2 public key keyindex error :" + keyIndex);
        }
        if (bits != SM2Util.BITS) {
            throw new IllegalArgumentException("SM2 public key bits error :" + bits);
        }
        this.bits = bits;
        this.keyIndex = keyIndex;
        this.useKeyIndex = true;
    }

    public SM2PublicKeyParameters(int bits, BigInteger x, BigInteger y) {
        super(false);
        if (bits != SM2Util.BITS) {
            throw new IllegalArgumentException("SM2 public key bits error :" + bits);
        }
        this.useKeyIndex = false;
        this.bits = bits;
        this.x = x;
        // The coordinates are stored without a null check, and keyIndex stays 0.
        this.y = y;
    }

}
