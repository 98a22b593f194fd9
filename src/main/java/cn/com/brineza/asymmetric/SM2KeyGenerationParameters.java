/*
 * Holds what SM2 key generation needs: a base point G and a certainty value, plus the random
 * source and strength kept by the superclass. The constructor rejects a strength unless either the
 * given strength or the bit size read through KeyIndexUtil equals SM2Util.BITS.
 */
package cn.com.brineza.asymmetric;

import cn.com.brineza.bouncycastle.crypto.CryptoException;
import cn.com.brineza.bouncycastle.crypto.KeyGenerationParameters;
import cn.com.brineza.util.KeyIndexUtil;
import cn.com.brineza.util.SM2Util;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SM2KeyGenerationParameters extends KeyGenerationParameters {
	
	private static  final Logger logger = LoggerFactory.getLogger(SM2KeyGenerationParameters.class);
    /**
     * Stored and returned by getG; nothing in this class uses it.
     */
    private SM2Point G;
    private int certainty;
    
    /**
     * 
     * @param G SM2标准曲线点
     * @param random 随机源
     * @param strength 密钥长度
     * @param certainty
     */
    public SM2KeyGenerationParameters(SM2Point G, SecureRandom random, int strength, int certainty) {
    	
    	super(random, strength);
    	
		// Falls back to the given strength when the lookup below throws CryptoException, which is
		// swallowed.
		int keySize = strength;
		try {
			// Reads a bit size from KeyIndexUtil.getInIndex, called on a zero-length seed from the
			// random source.
			keySize = KeyIndexUtil.getInIndex(random.generateSeed(0)).bits;
		} catch (CryptoException e) {

		}
        // SM规定SM2密钥长度必须为256bit
        if(strength != SM2Util.BITS && keySize != SM2Util.BITS) {
        	// Throws only when both values differ from SM2Util.BITS. For example, strength 512
        	// passes if keySize comes back equal to SM2Util.BITS.
        	throw new IllegalArgumentException("key strength not 256");
        }
        this.G = G;
        this.certainty = certainty;
    }

    public SM2Point getG() {
        return G;
    }


    public int getCertainty() {
        return certainty;
    }

}
