/*
 * Holds read-only subject fields with fixed defaults. Since there are no setters, every instance
 * returns the same strings.
 */
package cn.com.brineza.x509;

/**
 * 证书主题信息：国家(C)、组织(O)、地区(L)、通用名(CN)、电子邮件
 * <p>
 * Every field has a value by default, since WSTCertificate puts each into a Hashtable.
 */
public class WSTCertificateInfo {

	private String c = "china";
	private String o = "wst";
	private String l = "chengdu";
	private String cn = "client";
	private String email = "client@wst.com";

	public String getC() {
		return c;
	}

	public String getO() {
		return o;
	}

	public String getL() {
		return l;
	}

	public String getCn() {
		return cn;
	}

	public String getEmail() {
		return email;
	}
}
