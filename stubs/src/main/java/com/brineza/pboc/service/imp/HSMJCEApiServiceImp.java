// Stand-in for the HSM client SDK (not the real one): a software device for building and testing.
package com.brineza.pboc.service.imp;

import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;

public class HSMJCEApiServiceImp implements HSMJCEApiService {

	public Client getClient() {
		return new Client();
	}

	public void releaseClient(Client client) {
	}
}
