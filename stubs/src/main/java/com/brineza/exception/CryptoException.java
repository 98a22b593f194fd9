// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.exception;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
