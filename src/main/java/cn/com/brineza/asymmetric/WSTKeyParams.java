package cn.com.brineza.asymmetric;

/**
 * <p>
 * 密钥参数基类
 * </p>
 */
public interface WSTKeyParams {
	/**
	 * 0 is treated as having no key index in equality and printing.
	 */
	public int getKeyIndex();
}
