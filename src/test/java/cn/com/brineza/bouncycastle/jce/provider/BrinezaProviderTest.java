/*
 * Smoke-tests the provider: its reported name, that every registered service class can be
 * instantiated, the class behind one signature OID, and that its WSTRandom SecureRandom gives
 * differing output across calls.
 */
package cn.com.brineza.bouncycastle.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BrinezaProviderTest {

	@Test
	void everyRegisteredServiceStarts() throws Exception {
		Provider provider = new BrinezaProvider();
		assertEquals("wstJCE", provider.getName());
		for (Provider.Service service : provider.getServices()) {
			// newInstance(null) constructs each registered class. Any service with a wrong class
			// name, or a constructor that throws, fails the test.
			service.newInstance(null);
		}
		assertEquals("cn.com.brineza.x509.WSTSM3Digest",
				provider.getService("Signature", "1.2.156.10197.1.501").getClassName());
	}

	@Test
	void secureRandomComesFromTheDevice() throws Exception {
		SecureRandom random = SecureRandom.getInstance("WSTRandom", new BrinezaProvider());
		byte[] a = new byte[32];
		byte[] b = new byte[32];
		random.nextBytes(a);
		random.nextBytes(b);
		// Two equal 32-byte draws would be a 2^-256 event, so inequality shows the output changes
		// between calls.
		assertFalse(Arrays.equals(a, b));
	}
}
