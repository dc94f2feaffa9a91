package wfr.sys.HTMLInterface;

import java.util.HashMap;

import wfr.util.RandomGUID;

public class HTMLDownload {
    private static HashMap<String, String> requests = new HashMap<String, String>();

    public static String createRequest(String fileName) {
        String key = new RandomGUID().toString();
        requests.put(key, fileName);
        return key;
    }

    public static String getRequest(String key) {
        return requests.get(key);
    }

}
