/*
 * Carries an SM2 public point W for the key factory. Null is refused at construction, so getW
 * never returns null.
 */
package cn.com.brineza.asymmetric;

import java.security.spec.ECPoint;
import java.security.spec.KeySpec;

public class SM2PublicKeySpec implements KeySpec{
	
	private ECPoint w;
	
	public SM2PublicKeySpec(ECPoint w) {
		if(w == null) throw new NullPointerException("w is null");
		this.w = w;
	}
	
	public ECPoint getW(){
		return this.w;
	}

}
