/*
 * Builds one SSL context from a key store file and a trust store file, then hands out sockets from
 * it to the Apache Commons HttpClient through the SecureProtocolSocketFactory methods. The
 * constructor loads both stores, turns them into key managers and trust managers, initializes the
 * context, installs its socket factory as the default for the older HTTPS connection class and
 * sets two system properties. Every createSocket overload then asks that same context for a fresh
 * socket factory, so all sockets share the key and trust material fixed at construction.
 */
package wfr.util;

import com.sun.net.ssl.internal.www.protocol.https.HttpsURLConnectionOldImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import unnamed.a;

public class WebrunSSLSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext = null;

	static {
		// Runs once, when the class is first loaded, and prints a fixed text to standard output.
		System.out.println(a.a(""));
	}

	public WebrunSSLSocketFactory(String keyStorePath, String keyStorePassword, String trustStorePath,
			String trustStorePassword) throws Exception {
		// Keystore that holds the certificates for communication
		InputStream ksIs = new FileInputStream(keyStorePath);
		KeyStore ks = KeyStore.getInstance(a.a(""));
		// A null password stays null instead of becoming an empty char array, and the same
		// conversion is repeated for kmf.init.
		ks.load(ksIs, (keyStorePassword == null ? null : keyStorePassword.toCharArray()));

		// KeyManager's decide which key material to use.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key store password is used twice, to load the store and to unlock its private keys,
		// so the store and its keys must share one password.
		kmf.init(ks, (keyStorePassword == null ? null : keyStorePassword.toCharArray()));
		KeyManager[] kms = kmf.getKeyManagers();

		InputStream tsIs = new FileInputStream(trustStorePath);
		KeyStore ts = KeyStore.getInstance(a.a(""));
		ts.load(tsIs, (trustStorePassword == null ? null : trustStorePassword.toCharArray()));

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store needs its password only for loading; TrustManagerFactory.init takes no
		// password.
		tmf.init(ts);
		TrustManager[] tms = tmf.getTrustManagers();

		sslContext = SSLContext.getInstance(a.a(""));
		// Passing null as the SecureRandom lets the provider pick its default source of
		// randomness.
		sslContext.init(kms, tms, null);
		// This default is JVM-wide, so connections opened through that class anywhere in the
		// process use this context from now on.
		HttpsURLConnectionOldImpl.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		System.setProperty(a.a(""),
				a.a(""));
		System.setProperty(a.a(""), "");
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException,
			UnknownHostException {
		// sslContext is set before the constructor returns, or the constructor throws, so these
		// overloads can use it without a null check.
		return sslContext.getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
 
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		// The connection timeout is read from params, so a null params cannot be handled.
		if (params == null) {
			throw new IllegalArgumentException(a.a(""));
		}
		int timeout = params.getConnectionTimeout();
		SocketFactory socketfactory = sslContext.getSocketFactory();
		// A timeout of 0 connects directly with no limit; with 5000, the unconnected socket is
		// bound to the local address and connect gives up with a SocketTimeoutException after 5000
		// ms.
		if (timeout == 0) {
			return socketfactory.createSocket(host, port, localAddress, localPort);
		} else {
			Socket socket = socketfactory.createSocket();
			SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
			SocketAddress remoteaddr = new InetSocketAddress(host, port);
			socket.bind(localaddr);
			socket.connect(remoteaddr, timeout);
			return socket;
		}
	}

}
