// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza;

import com.brineza.crypto.IWSTCrypto;
import com.brineza.crypto.SoftHsm;
import com.brineza.exception.CryptoException;

public class WSTFactory {

	/** The one software device of this process. */
	public static IWSTCrypto getInstance() throws CryptoException {
		return SoftHsm.get();
	}
}
