/*
 * Stands in for a class's static client service during a test and counts the clients handed out
 * but not released, so a test can check that each client goes back exactly once. install swaps the
 * field, and the code under test calls getClient and releaseClient. The test then reads open() and
 * strayReleases, and close restores the previous service, so try-with-resources undoes the swap.
 */
package cn.com.brineza;

import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMJCEApiService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Test helper: takes the place of a class's static client service and keeps the clients handed out
 * and not yet taken back. close() puts the class's own service back.
 */
public class CountingService implements HSMJCEApiService, AutoCloseable {

	/**
	 * Identity-based, so two clients that compare equal are still tracked separately.
	 */
	private final Set<Client> open = Collections.newSetFromMap(new IdentityHashMap<Client, Boolean>());
	private final Field field;
	private final Object previous;

	/** Clients released that were not out: a double or a stray release. */
	public int strayReleases;

	private CountingService(Field field) throws IllegalAccessException {
		this.field = field;
		// Read before install overwrites the field, so that close can restore it.
		this.previous = field.get(null);
	}

	/** Installs a counting service in the static field {@code service} of owner. */
	public static CountingService install(Class<?> owner) throws Exception {
		Field field = owner.getDeclaredField("service");
		field.setAccessible(true);
		CountingService counting = new CountingService(field);
		field.set(null, counting);
		return counting;
	}

	public synchronized Client getClient() {
		Client client = new Client();
		open.add(client);
		return client;
	}

	public synchronized void releaseClient(Client client) {
		if (!open.remove(client)) {
			strayReleases++;
		}
	}

	/** Clients handed out and not released. */
	public synchronized int open() {
		return open.size();
	}

	public void close() throws IllegalAccessException {
		field.set(null, previous);
	}
}
