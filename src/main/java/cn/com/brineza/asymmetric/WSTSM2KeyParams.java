package cn.com.brineza.asymmetric;

/**
 * <p>
 * SM2密钥参数基类
 * </p>
 */
public interface WSTSM2KeyParams  extends WSTKeyParams
{
	/**
	 * The key size in bits for SM2 parameters with a key index.
	 */
	public int getBits();
}
