/*
 * Describes an SM2 private key in one of two modes: a key index stored in the device, or a private
 * value d. useKeyIndex records the mode, and SM2EncryptionEngine reads it to choose its path. Both
 * constructors require bits to equal SM2Util.BITS.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.params.AsymmetricKeyParameter;
import cn.com.brineza.util.SM2Util;

import com.brineza.pboc.hsm.HSMConstant;

import java.math.BigInteger;

public class SM2PrivateKeyParameters extends AsymmetricKeyParameter implements WSTSM2KeyParams {
    private int keyIndex;
    private BigInteger d;
    private int bits;
    /**
     * Becomes true only through the index constructor. In that case d stays null.
     */
    private boolean useKeyIndex = false;

    public int getKeyIndex() {
        return keyIndex;
    }

    public BigInteger getD() {
        return d;
    }


    public int getBits() {
        return bits;
    }

    public boolean isUseKeyIndex() {
        return useKeyIndex;
    }

    public SM2PrivateKeyParameters(int keyIndex, int bits) {
        // true marks this parameter as private in AsymmetricKeyParameter.
        super(true);
        // Accepts indexes from 0 through HSMConstant.SM2_INDEX_MAX inclusive.
        if (keyIndex < 0 || keyIndex > HSMConstant.SM2_INDEX_MAX) {
            throw new IllegalArgumentException("SM2 private key keyindex error :" + keyIndex);
        }
        if (bits != SM2Util.BITS) {
            throw new IllegalArgumentException("SM2 private key bits error :" + bits);
        }
        this.bits = bits;
        this.keyIndex = keyIndex;
        this.useKeyIndex = true;
    }

    public SM2PrivateKeyParameters(int bits, BigInteger d) {
        super(true);
        if (bits != SM2Util.BITS) {
            throw new IllegalArgumentException("SM2 private key bits error :" + bits);
        }
        this.bits = bits;
        // d is stored without any null or range check, and keyIndex stays 0.
        this.d = d;
    }

}
