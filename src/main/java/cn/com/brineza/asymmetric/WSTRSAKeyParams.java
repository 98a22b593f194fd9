package cn.com.brineza.asymmetric;

/**
 * <p>
 * RSA密钥参数基类
 * </p>
 */
public interface WSTRSAKeyParams extends WSTKeyParams{
	/**
	 * The modulus size in bits, as held by the implementing parameters.
	 */
	public int getBits();
}
