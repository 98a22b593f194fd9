// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.pboc.service;

import com.brineza.exception.CryptoException;
import com.brineza.pboc.mina.client.Client;

public interface HSMJCEApiService {

	Client getClient() throws CryptoException;

	void releaseClient(Client client) throws CryptoException;
}
