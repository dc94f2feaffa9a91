package wfr.util;

import java.io.File;
import java.net.URLDecoder;

import unnamed.a;

/**
 * Supplies methods to extend the Java Virtual Machine and to load classes from
 * defined locations.
 * 
 */
public class WebrunClassLoader {

	private static WebrunClassLoaderInterface definedClassLoader = null;

	private static boolean initializated = false;

	public static boolean classFileExists(String packageclass) throws Exception {

		init();

		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(packageclass);
		}

		String classPath = packageclass.replace('.', File.separatorChar);

		File file = new File(Functions.classFolder() + File.separatorChar + classPath + a.a(""));

		if (file.exists()) {
			return true;
		}

		// falls back to the classes visible to the current class loader
		try {
			Class.forName(packageclass, false, WebrunClassLoader.class.getClassLoader());

			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}

	}

	public static boolean classFileExists(String packageclass, String dll) throws Exception {

		init();

		if (definedClassLoader != null) {
			return definedClassLoader.classFileExists(packageclass, dll);
		}

		packageclass = packageclass.replace('.', File.separatorChar);

		File file = new File(Functions.classFolder() + File.separatorChar + packageclass + a.a("") + dll);

		return file.exists();
	}

	/**
	 * Defines the class loader to use.
	 * @param classLoader
	 */
	public static void setClassLoader(WebrunClassLoaderInterface classLoader) {
		definedClassLoader = classLoader;
	}

	/**
	 * Verifies if it is defined an user class loder.
	 * @return
	 * @throws ClassNotFoundException 
	 */
	public static boolean hasUserDefinedClassLoader() throws ClassNotFoundException {

		init();

		return definedClassLoader != null;
	}

	public static Class<?> forName(String name, String op) throws ClassNotFoundException {

		init();

		if (definedClassLoader != null) {
			return definedClassLoader.forName(name, op);
		}

		return null;
	}

	private static void init() throws ClassNotFoundException {

		if (!initializated) {
			String classLoader = System.getProperty(a.a(""));

			if (classLoader != null && classLoader.length() > 0) {
				try {
					definedClassLoader = (WebrunClassLoaderInterface) Class.forName(classLoader).newInstance();
				} catch (Exception e) {
					throw new ClassNotFoundException(e.getMessage(), e);
				}
			}

			initializated = true;
		}
	}

	/**
	 * Returns the Class object associated with the class or interface
	 * with the given string name, using the defined class loader if any.
	 * 
	 * @param name String: the name of the class to create instance 
	 * 
	 * @return Class: the Class object associated with the class.
	 * @throws ClassNotFoundException 
	 */
	public static Class<?> forName(String name) throws ClassNotFoundException {

		init();

		if (definedClassLoader != null) {
			return definedClassLoader.forName(name);
		}

		return Class.forName(name);
	}

	public static String classFolder(Class<?> clazz, Boolean packageInPath) throws Exception {

		init();

		if (definedClassLoader != null) {
			return definedClassLoader.classFolder(clazz, packageInPath);
		}

		String classFolderName = "";

		try {

			@SuppressWarnings("rawtypes")
			Class c = WebrunClassLoader.class;

			if (c.getProtectionDomain() != null && c.getProtectionDomain().getCodeSource() != null) {
				classFolderName = URLDecoder.decode(c.getProtectionDomain().getCodeSource().getLocation().toString(), "");

				String eDots = "";

				if (Functions.isWindows()) {
					eDots = a.a("");
				}

				classFolderName = classFolderName.replaceAll(a.a("") + eDots + a.a("") + eDots + a.a("") + c.getSimpleName() + a.a(""),
						"");
			}

		} catch (Exception e) {

			classFolderName = "";
		}

		if (packageInPath) {
			return Functions.adjustPath(classFolderName + File.separatorChar + clazz.getPackage().getName().replace('.', File.separatorChar));
		}

		return Functions.adjustPath(classFolderName);
	}
}
