// Stand-in for com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl (a JDK 8 internal, gone since
// JDK 9): its default socket factory is that of javax.net.ssl.HttpsURLConnection, to which it hands on.
package com.sun.net.ssl.internal.www.protocol.https;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsURLConnectionOldImpl {

	public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
		HttpsURLConnection.setDefaultSSLSocketFactory(factory);
	}
}
