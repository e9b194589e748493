// Stand-in for the host platform: SimpleKey, unique ids for keys and timestamps, only what the plug-ins call.
package com.meltavan.platform.keygen;

/**
 * Unique ids: a 17-digit number from the clock (milliseconds times 10000) that only grows, so
 * ids made in one process never repeat and sort in the order they were made.
 */
public class SimpleKey {

	private static final SimpleKey INSTANCE = new SimpleKey();

	private long last;

	private SimpleKey() {
	}

	public static SimpleKey getInstance() {
		return INSTANCE;
	}

	public synchronized String genKey() {
		long next = Math.max(System.currentTimeMillis() * 10000L, last + 1);
		last = next;
		return Long.toString(next);
	}

	/** The same as genKey(); the argument is not used. */
	public String genKey(Object unused) {
		return genKey();
	}
}
