package wfr;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Deploys the web application as the container does: Jetty over a copy of src/main/webapp below
 * target/ (the program writes into its web folder, as into an unpacked war) and the compiled classes,
 * on a free port of this machine. One server is shared by the test classes.
 */
public class WebAppServer {
	private static Server server;
	private static int port;
	private static Path webapp;

	public static synchronized void start() throws Exception {
		// Synchronized so that test classes in one JVM share a single server and a single copy.
		if (server != null)
			return;
		// A new temporary folder for each run, so files the application writes never reach
		// src/main/webapp or another run.
		webapp = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "webapp");
		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> files = Files.walk(source)) {
			// Walk yields each folder before its entries, so copying a folder creates it before
			// its files arrive. The source root is skipped because the target already exists.
			for (Path file : (Iterable<Path>) files::iterator)
				if (!file.equals(source))
					Files.copy(file, webapp.resolve(source.relativize(file).toString()));
		}
		// Port 0 lets the system pick a free port, bound to localhost only. The port is read back
		// after start.
		server = new Server(new InetSocketAddress("localhost", 0));
		WebAppContext context = new WebAppContext();
		context.setContextPath("/wfr");
		context.setResourceBase(webapp.toString());
		context.setExtraClasspath("target/classes");
		// Web application classes load before the test classpath's, as in a servlet container.
		context.setParentLoaderPriority(false);
		// The Jasper initializer lets the JSP pages compile as they do when deployed.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The web folder the application is deployed from. */
	public static Path webapp() throws Exception {
		start();
		return webapp;
	}

	/** Opens a connection to a path below the application's context. */
	public static HttpURLConnection open(String path) throws Exception {
		start();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/wfr" + path).openConnection();
		// Tests see redirect statuses and their Location header themselves.
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	/** The body of an answer, whatever its status. */
	public static String body(HttpURLConnection connection) throws IOException {
		// Statuses from 400 up carry their body on the error stream, which can be null. The body
		// is always decoded as UTF-8.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), "UTF-8");
	}
}
