/*
 * Contract for a class loader that WebrunClassLoader delegates to for resolving classes, locating
 * class folders and checking whether class files exist.
 */
package wfr.util;

public interface WebrunClassLoaderInterface {

	public Class<?> forName(String name) throws ClassNotFoundException;
	
	public Class<?> forName(String name, String op) throws ClassNotFoundException;
	
	public String classFolder(Class<?> clazz, Boolean packageInPath) throws Exception;
	
	public boolean classFileExists(String packageclass, String dll) throws Exception;
	
	public boolean classFileExists(String packageclass) throws Exception;
}
