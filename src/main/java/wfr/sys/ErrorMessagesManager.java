package wfr.sys;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import wfr.util.RandomGUID;

/**
 * Keeps messages a page shows after a redirect, under a key the redirect's address carries.
 * The oldest are dropped past MAX_MESSAGES.
 */
public class ErrorMessagesManager {

	private static final int MAX_MESSAGES = 1000;

	/**
	 * Wrapped so that puts from concurrent requests do not interleave inside the map.
	 */
	private final Map<String, String> messages = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			// Insertion order is kept, so the 1001st put drops the first message put.
			return size() > MAX_MESSAGES;
		}
	});

	/**
	 * @return the key to find the message by
	 */
	public String put(String message) {
		String key = RandomGUID.newGUID();
		messages.put(key, message);
		return key;
	}
}
