/*
 * Wraps a private value s as a KeySpec and rejects null with NullPointerException.
 */
package cn.com.brineza.asymmetric;

import java.math.BigInteger;
import java.security.spec.KeySpec;

public class SM2PrivateKeySpec implements KeySpec{
	
	private BigInteger s;
	
	public SM2PrivateKeySpec(BigInteger s) {
		if(s == null) throw new NullPointerException("s is null");
		this.s = s;
	}
	
	public BigInteger getS(){
		return this.s;
	}

}
