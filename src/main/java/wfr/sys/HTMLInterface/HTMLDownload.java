/*
 * Keeps a process-wide synchronized map from random GUID keys to file names, so a file can be
 * referred to later by an opaque key.
 */
package wfr.sys.HTMLInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wfr.util.RandomGUID;

public class HTMLDownload {
    private static Map<String, String> requests = Collections.synchronizedMap(new HashMap<String, String>());

    public static String createRequest(String fileName) {
        String key = new RandomGUID().toString();
        requests.put(key, fileName);
        return key;
    }

    /**
     * Returns null for a key that was never created.
     */
    public static String getRequest(String key) {
        return requests.get(key);
    }

}
