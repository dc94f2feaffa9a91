/*
 * Resolves and caches static configuration for a web application: the web root folder, a
 * configuration folder with folders derived from it, and Config objects loaded on first use.
 * setContext fills webdir, contextPath, name, serverHash and filesDir once under a lock. configDir
 * derives confdir and the local, reports, systems and deploy folders from webdir, so it does
 * nothing until webdir is set. Each Config accessor loads from a file under configDir() when that
 * file exists and from one under dir() otherwise. reset deletes the server-hash copy folder,
 * clears every cached value, reruns setContext and then reloads through WFRLoader.
 */
package wfr.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.WFRLoader;

public class WFRConfig {

	private static String contextPath = "";

	/**
	 * Real path of the web root; null until setContext runs, and every folder derived by configDir
	 * depends on it.
	 */
	private static String webdir = null;
	private static Config admin;
	private static Config skins;
	private static String systemsdir;
	private static String deploydir;
	private static Logger logger = Logger.getLogger(WFRConfig.class);
	private static String filesDir;
	private static String localdir;
	private static Config users;
	private static String generateddir;
	private static Config database;
	private static ServletContext context = null;

	private static Config config;
	private static String confdir = null;
	private static String SYSTEMS_DIR;
	private static String AUTODEPLOY_DIR;
	private static String name = "";
	/**
	 * Lock that serializes the first setup in setContext.
	 */
	private static Object semaphore = new Object();
	/**
	 * Set while reset runs from inside setContext, so a setup that keeps failing is retried only
	 * once instead of recursing.
	 */
	private static boolean retrying;
	private static String drive;
	private static String reportsdir;
	/**
	 * A random GUID until setContext replaces it with an uppercase MD5 of webdir and name; it
	 * names the per-server copy of the configuration folder in the shared folder.
	 */
	private static String serverHash = RandomGUID.newGUID();

	public static String reportsDir() {

		// configDir() runs first so reportsdir is filled once webdir is known; before that this
		// returns null.
		configDir();

		return reportsdir;
	}

	public static void setName(String name) {
		WFRConfig.name = name;
	}

	public static String systemsDir() {

		// Cached after the first non-null result; while webdir is unset systemsdir is null, so the
		// value is recomputed on the next call.
		if (SYSTEMS_DIR == null) {

			configDir();

			SYSTEMS_DIR = systemsdir;

			// A subfolder named after the application is appended only when name is non-empty,
			// differs from two excluded values and the folder exists on disk.
			if (name.length() > 0 && !name.equals(a.a("")) && !name.equals(a.a(""))) {

				if (new File(systemsdir + a.a("") + name).exists()) {
					SYSTEMS_DIR += a.a("") + name;
				}
			}

		}

		return SYSTEMS_DIR;
	}

	public static String filesDir() {

		// Null until setContext completes.
		return filesDir;
	}

	public static String schemasDir() {

		return dir() + File.separatorChar + a.a("");
	}

	public static String helpURL() {
		return a.a("");
	}

	public static String reportsExecutable(String file) {

		configDir();

		String f = a.a("") + localdir + a.a("") + file + a.a("");

		if (Functions.isLinux()) {
			return a.a("") + f;
		}

		return f;
	}

	public static String reportsExecutable() {
		return reportsExecutable(a.a(""));
	}

	public static String reportsGeneratedDir() {

		configDir();

		if (generateddir == null) {
			// Computed once from webdir and stays null while webdir is null.
			if (webdir != null)
				generateddir = Functions.fixPath(webdir + a.a(""));
		}

		return generateddir;
	}

	public static String reportsGeneratedURL() {
		return a.a("");
	}

	/**
	 * Directório de deploy, definido por variável de ambiente ou relativo
	 * à directoria de configuração.
	 * @return
	 */
	public static String deployDir() {

		configDir();

		return deploydir;
	}

	/**
	 * Directório de autodeploy, dentro da directoria web.
	 * @return
	 */
	public static String autodeployDir() {

		if (AUTODEPLOY_DIR == null) {
			AUTODEPLOY_DIR = dir() + a.a("");
		}

		return AUTODEPLOY_DIR;
	}

	public static Config users() {

		if (users == null) {
			// configDir() is checked first, so a file there takes precedence over the one under
			// dir().
			if (new File(configDir() + a.a("")).exists()) {
				users = new Config(configDir() + a.a(""));
			} else {
				users = new Config(dir() + a.a(""));
			}
		}

		return users;
	}

	public static void setContext(ServletContext context, HttpServletRequest request) throws UnsupportedEncodingException,
			MalformedURLException {

		// the files folder is set last, so a request that finds it set finds the whole setup done
		if (filesDir == null) {
			// The unlocked filesDir check skips the lock once setup is done; the webdir check
			// inside the lock stops a second thread from repeating the setup.
			synchronized (semaphore) {
				if (webdir == null) {
					try {
						WFRConfig.context = context;
						webdir = WFRConfig.context.getRealPath("");
						contextPath = WFRConfig.context.getContextPath();

						if (contextPath.startsWith(a.a(""))) {
							contextPath = contextPath.substring(1, contextPath.length());
						}

						if (webdir == null && WFRConfig.context.getServerInfo().startsWith(a.a(""))) {
							String uri = a.a("");

							URL url = WFRConfig.context.getResource(uri);

							webdir = URLDecoder.decode(url.toString(), "");

							if (Functions.isWindows()) {
								webdir = webdir.replace(a.a(""), "");
								webdir = webdir.replace(a.a(""), "");
							} else {
								webdir = webdir.replace(a.a(""), "");
								webdir = webdir.replace(a.a(""), "");
							}

							if (webdir.endsWith(a.a("")) || webdir.endsWith(a.a(""))) {
								webdir = webdir.substring(0, webdir.length() - 1);
							}
						}

						name = WFRConfig.context.getContextPath().replaceAll(a.a(""), "");
						// name and serverHash must be set before config() below, because config()
						// calls configDir(), which reads name for an environment variable and
						// serverHash for the shared folder path.
						serverHash = Functions.MD5AsString(webdir + a.a("") + name).toUpperCase();
						String filesDir = config().get(a.a(""), a.a(""));

						// An empty setting falls back to a folder under confdir; otherwise one
						// trailing character is dropped when it matches either of two endings.
						if (filesDir.trim().length() > 0) {
							if (filesDir.endsWith(a.a("")) || filesDir.endsWith(a.a(""))) {
								filesDir = filesDir.substring(0, filesDir.length() - 1);
							}

							WFRConfig.filesDir = filesDir;
						} else {
							WFRConfig.filesDir = confdir + a.a("");
						}

						WFRConfig.filesDir = Functions.fixPath(WFRConfig.filesDir);

						logger.debug(a.a("") + contextPath + a.a("") + webdir + a.a("") + name + a.a("") + serverHash);
					} catch (Exception e) {
						logger.error("", "", e);

						// one more try after a reset; a failure that stays is not retried again
						if (!retrying) {
							retrying = true;
							try {
								// reset calls setContext again while this thread still holds the
								// lock; Java monitors are reentrant, and reset has set webdir to
								// null, so the setup runs again.
								reset(context, request);
							} catch (Exception e2) {
								logger.error("", "", e2);
							} finally {
								retrying = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the shared folder of this server hash, if it exists.
	 */
	public static void clearServerHashFolder() {

		// Uses the current serverHash, so reset must call this before it replaces the hash.
		File configFolder = new File(Functions.sharedFolder() + a.a("") + serverHash);

		if (configFolder.exists()) {
			Functions.deleteFolder(configFolder);
		}

	}

	public static void reset(ServletContext context, HttpServletRequest request) throws Exception {

		// The old serverHash folder is removed before the fields are nulled and a new random hash
		// is drawn.
		Resources.reset();
		clearServerHashFolder();

		confdir = null;
		localdir = null;
		reportsdir = null;
		systemsdir = null;
		generateddir = null;
		deploydir = null;
		webdir = null;
		filesDir = null;
		admin = null;
		config = null;
		database = null;
		skins = null;
		users = null;
		SYSTEMS_DIR = null;
		AUTODEPLOY_DIR = null;
		serverHash = RandomGUID.newGUID();
		contextPath = "";

		// Nulling every cached field first makes the lazy getters rebuild from the new context;
		// reloadAll runs last so loaders see the rebuilt configuration.
		setContext(context, request);

		WFRLoader.reloadAll();
	}

	/**
	 * Sets only webdir; filesDir, name and serverHash are left as they are.
	 */
	public static void setContext(String path) {
		WFRConfig.webdir = path;
	}

	public static Config skins() {

		if (skins == null) {
			if (new File(configDir() + a.a("")).exists()) {
				skins = new Config(configDir() + a.a(""));
			} else {
				skins = new Config(dir() + a.a(""));
			}
		}

		return skins;
	}

	public static String drive() {

		if (drive == null) {
			if (Functions.isWindows()) {
				// On Windows the first two characters of the web root, e.g. "C:\app" gives "C:";
				// elsewhere an empty string; cached after the first call.
				drive = dir().substring(0, 2);
			} else {
				drive = "";
			}
		}

		return drive;
	}

	public static Config admin() {

		if (admin == null) {

			if (new File(configDir() + a.a("")).exists()) {
				admin = new Config(configDir() + a.a(""));
			} else {
				admin = new Config(dir() + a.a(""));
			}
		}

		return admin;
	}

	public static Config config() {

		if (config == null) {
			if (new File(configDir() + a.a("")).exists()) {
				config = new Config(configDir() + a.a(""));
			} else {
				config = new Config(dir() + a.a(""));
			}

			// These side effects run once for each time config is built: proxy settings go to
			// Functions.setProxyServer, and each key of one map section is copied into the JVM
			// system properties.
			Functions.setProxyServer(config.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")),
					config.get(a.a(""), a.a("")), config.get(a.a(""), a.a("")));

			Map<String, String> systemMap = config.getMapStringItems(a.a(""));

			if (systemMap != null) {
				for (String key : systemMap.keySet()) {
					System.setProperty(key, config.get(a.a(""), key));
				}
			}

		}

		return config;
	}

	public static String configDir() {

		// Runs only once webdir is known and confdir is still unset; otherwise it returns the
		// cached confdir, which is null before setup.
		if (webdir != null && confdir == null) {

			String confDirName = System.getProperty(a.a("")) + a.a("");
			String appName = name;

			if (appName == null || appName.length() == 0) {
				appName = a.a("");
			}

			// The variable name ends with the uppercased application name, e.g. name "crm" gives a
			// name ending in "CRM"; its path wins when it exists.
			String path = System.getenv(a.a("") + appName.toUpperCase());

			File dirFolder = null;

			if (path != null && new File(path).exists()) {
				confDirName = path;
			} else {

				File f = new File(dir() + a.a(""));

				logger.debug(a.a("") + f.getAbsolutePath() + a.a("") + f.exists());

				if (f.exists()) {
					File serverHashFolder = new File(Functions.sharedFolder() + a.a("") + serverHash + a.a(""));

					logger.debug(a.a("") + serverHashFolder.getAbsolutePath() + a.a("") + serverHashFolder.exists());

					// The copy is made only when the hash folder is new, so an existing copy is
					// reused unchanged until clearServerHashFolder removes it.
					if (!serverHashFolder.exists()) {
						try {
							serverHashFolder.mkdirs();
						} catch (Exception e) {
							logger.error("", "", e);
						}

						Functions.copyFolderTo(new File(dir() + a.a("")), serverHashFolder, false);
					}

					if (serverHashFolder.exists()) {
						confDirName = serverHashFolder.getAbsolutePath();
					} else {
						// Falls back to the folder under dir() when the shared copy could not be
						// created.
						confDirName = dir() + a.a("");
					}

				} else {

					path = System.getenv("");

					if (path != null) {
						dirFolder = new File(path);

						if (dirFolder.exists() && dirFolder.isDirectory()) {
							confDirName = path;
						}
					}

					// Reached when that second variable is unset or its path does not exist; the
					// path is then read from a file in the system folder, if present.
					if (dirFolder == null || !dirFolder.exists()) {
						dirFolder = new File(Functions.systemFolder() + a.a(""));

						if (dirFolder.exists()) {
							try {
								StringBuffer b;
								confDirName = (b = Functions.getFileContent(Functions.systemFolder() + a.a(""))).substring(
										b.indexOf("") + 1, b.length()).trim();
							} catch (Exception e) {
								// keeps the previously resolved folder
							}
						}
					}
				}
			}

			localdir = Functions.fixPath(confDirName);
			confdir = Functions.fixPath(confDirName + a.a(""));
			reportsdir = Functions.fixPath(confDirName + a.a(""));
			systemsdir = Functions.fixPath(confDirName + a.a(""));
			// An environment variable overrides the deploy folder; otherwise it is derived from
			// confDirName like the other folders.
			path = System.getenv(a.a(""));

			if (path != null) {
				deploydir = path;
			} else {
				deploydir = Functions.fixPath(confDirName + a.a(""));
			}

			logger.info(a.a("") + localdir + a.a("") + reportsdir + a.a("") + systemsdir + a.a("") + deploydir);
		}

		return confdir;
	}

	public static Config database() {

		if (database == null) {
			if (new File(configDir() + a.a("")).exists()) {
				database = new Config(configDir() + a.a(""));
			} else {
				database = new Config(dir() + a.a(""));
			}
		}

		return database;
	}

	public static boolean hasDigitalCaptureSuport() {
		// True only when a given file exists under the web root.
		return new File(dir() + a.a("")).exists();
	}

	public static String dir() {
		// Null until setContext or setContext(String) sets webdir.
		return webdir;
	}

	public static String getServletContextName() {
		return contextPath;
	}

}
