package wfr.util;

import java.util.UUID;

/**
 * A random globally unique identifier: 32 upper-case hex digits in groups 8-4-4-4-12.
 */
public class RandomGUID {

	/**
	 * Fixed at construction, so toString returns the same 36 characters, hyphens included, on
	 * every call.
	 */
	private final String guid = UUID.randomUUID().toString().toUpperCase();

	public static String newGUID() {
		return new RandomGUID().toString();
	}

	@Override
	public String toString() {
		return guid;
	}
}
