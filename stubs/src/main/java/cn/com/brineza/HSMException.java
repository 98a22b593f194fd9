// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package cn.com.brineza;

public class HSMException extends Exception {

	private static final long serialVersionUID = 1L;

	public HSMException(String message) {
		super(message);
	}

	public HSMException(String message, Throwable cause) {
		super(message, cause);
	}
}
