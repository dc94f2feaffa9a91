package wfr.database;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;

import com.thoughtworks.xstream.XStream;

/**
 * Runs a data test with the program's classes and XStream in a child class loader, as a web application's: there
 * com.sun.rowset.CachedRowSetImpl2 loads (Surefire 3 runs forked tests on the application class loader, whose JDK
 * module owns that package) and XStream finds the program's classes.
 */
public class DataRunner extends BlockJUnit4ClassRunner {

	public DataRunner(Class<?> test) throws Exception {
		// The child loader's parent is the test's own loader. Its URLs are the code locations of
		// the program, of the test and of XStream.
		super(Class.forName(test.getName(), true, new URLClassLoader(new URL[] { location(DBConnection.class), location(test), location(XStream.class) }, test.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside these three prefixes go to the parent. These three are defined
				// child-first, even though the parent can also see them.
				if (!name.startsWith("wfr.") && !name.startsWith("com.sun.rowset.") && !name.startsWith("com.thoughtworks.xstream."))
					return super.loadClass(name, resolve);
				// This locks per name and checks findLoadedClass first, so a class is never
				// defined twice by this loader, which would be a LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		}));
	}

	private static URL location(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** A connection to the PostgreSQL on this machine, with the properties DBConnection.main sets. */
	public static DBConnection connect(boolean pooled, int pageSize) throws Exception {
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.className = "org.postgresql.Driver";
		p.url = "jdbc:postgresql://localhost:5432/wfr";
		p.drivername = DBPostgreSQLMetadata.class.getName();
		p.user = p.password = "wfr";
		p.fetchsize = pageSize;
		p.autocommit = true;
		p.pooled = pooled;
		return new DBConnection(p);
	}

	/** A table name no other test uses. */
	public static String table() {
		// For example, a nanoTime of 0x1a2b gives "wfr_t1a2b".
		return "wfr_t" + Long.toHexString(System.nanoTime());
	}
}
