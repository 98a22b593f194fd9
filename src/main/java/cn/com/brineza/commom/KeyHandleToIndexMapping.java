/*
 * Has only a private constructor and no members, so code outside the class cannot create an
 * instance.
 */
package cn.com.brineza.commom;

/**
 * 密钥返回句柄与客户端索引映射表
 */
public class KeyHandleToIndexMapping {
	private KeyHandleToIndexMapping() {

	}
}
