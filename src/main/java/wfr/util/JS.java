/*
 * Keeps a shared map from file paths to a hash string so that getPath can append that hash to a
 * path. load fills the map once, either from a properties file or, if that fails, by walking
 * WFRConfig.dir() for files with a matching name suffix and hashing each one. getPath falls back
 * to hashing a single file on a lookup miss. Every write to the map runs inside the semaphore
 * lock.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import unnamed.a;

public class JS {
	/**
	 * Lock shared by saving, loading and hashing, so a rebuild and the file I/O never interleave
	 * with each other.
	 */
	private static Object semaphore = new Object();
	private static Logger logger = Logger.getLogger(JS.class);
	/**
	 * CASE_INSENSITIVE_ORDER makes lookups ignore case, so "JS/x" and "js/x" find one entry; the
	 * synchronized wrapper lets getPath read without taking semaphore.
	 */
	private static Map<String, String> paths = Collections.synchronizedMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
	private static boolean loaded = false;

	/**
	 * Writes every map entry to a properties file, rewriting the part of each key that matches a
	 * form of WFRConfig.dir(); it returns false and logs the error on any exception.
	 */
	public static boolean saveToFile(File file) {
		synchronized (semaphore) {
			boolean result = false;
			try {
				
				logger.debug(a.a("")
						+ file.getAbsolutePath() + a.a(""));
				if (file.exists())
					file.delete();
				Properties prop = new Properties();
				for (Object key : paths.keySet()) {
					prop.put(key.toString().replace(WFRConfig.dir().replace(a.a(""), a.a("")),
							a.a("")), paths.get(key));
				}
				file.getParentFile().mkdirs();
				FileOutputStream stream = new FileOutputStream(file);
				try {
					prop.store(stream, "");
				} finally {
					stream.close();
				}
				result = true;
			} catch (Exception e) {
				logger.error(e);
			}
			return result;
		}
	}

	/** 載入js的hash */
	public static void load() {
		// Double-checked: the outer test skips the lock once loaded, and the inner test stops a
		// thread that waited on the lock from loading a second time.
		if (!loaded) {
			synchronized (semaphore) {
				if (!loaded) {
					// loadFromFile returns false when the file is absent or unreadable; only then
					// are the hashes rebuilt by walking the directory.
					if (!loadFromFile(new File(WFRConfig.dir() + a.a("")))) {
						logger.debug(a.a(""));
						List<File> files = new ArrayList<File>();
						getJSFiles(new File(WFRConfig.dir()), files);
						for (File f : files)
							createFileHash(f);
						// Saving happens only when the path tested here already exists; otherwise
						// the rebuilt hashes stay in memory only.
						if(new File(WFRConfig.dir() + a.a("")).exists())
							saveToFile(new File(WFRConfig.dir() + a.a("")));
					}
					// Set even when no files were hashed, so load never retries.
					loaded = true;
				}
			}
		}
	}

	public static void reloadHash(String filePath) {
		createFileHash(new File(Functions.fixPath(WFRConfig.dir() + File.separatorChar + filePath)));
	}

	/**
	 * The random GUID is kept if the signature call throws, and replaced by a new one if the
	 * signature is empty. The prefixed hash is stored under three keys. For example, with dir /app
	 * and file /app/js/x.js, the keys are "/app/js/x.js", "js/x.js", and a key built from the
	 * servlet context name plus "js/x.js".
	 */
	private static String createFileHash(File file) {
		String hash = null;
		synchronized (semaphore) {
			hash = RandomGUID.newGUID();
			try {
				hash = Functions.getSignatureFromFile(file);
			} catch (Exception e) {
				logger.error("", "", e);
			}
			if (hash.length() == 0)
				hash = RandomGUID.newGUID();
			hash = a.a("") + hash;

			paths.put(file.getAbsolutePath().replace('\\', '/'), hash);
			paths.put(file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), hash);
			paths.put(a.a("") + WFRConfig.getServletContextName() + a.a("")
					+ file.getAbsolutePath().replace(WFRConfig.dir() + File.separatorChar, "").replace('\\', '/'), hash);
		}
		return hash;
	}

	/**
	 * Entries are added on top of the current map, which is not cleared first; a missing file
	 * returns false without logging.
	 */
	private static boolean loadFromFile(File file) {
		synchronized (semaphore) {
			boolean result = false;
			try {
				if (!file.exists())
					return false;
				logger.debug(a.a("") + file.getAbsolutePath() + a.a(""));
				Properties prop = new Properties();
				FileInputStream stream = new FileInputStream(file);
				try {
					prop.load(stream);
					for (Object key : prop.keySet())
						paths.put(key.toString().replace(a.a(""), WFRConfig.dir()).replace(a.a(""), a.a("")), prop
								.get(key).toString());
				} finally {
					stream.close();
				}
				result = true;
			} catch (Exception e) {
				logger.error(e);
			}
			return result;
		}
	}

	/**
	 * Depth-first recursion; listFiles returns null for non-directories or on I/O errors, so those
	 * paths add nothing.
	 */
	private static void getJSFiles(File path, List<File> files) {
		File[] fs = path.listFiles();
		if (files != null && fs != null)
			for (File f : fs) {
				if (f.isDirectory())
					getJSFiles(f, files);
				else if (f.getName().endsWith(a.a("")))
					files.add(f);
			}
	}

	/**
	 * Backslashes become slashes before lookup, so "js\x.js" matches the relative key "js/x.js"
	 * and returns "js/x.js" plus its hash.
	 */
	public static String getPath(String path) {
		if(path.contains(a.a("")))
			return path;
		path = path.replace('\\', '/');
		if(paths.containsKey(path)){
			String ret = paths.get(path);
			return path + (ret != null ? ret : "");
		}
		// On a miss, the file under the config dir is hashed now; if the recomputed keys still
		// don't match, the path comes back with nothing appended.
		reloadHash(path);
		String ret = paths.get(path);
		return path + (ret != null ? ret : "");
	}
}
