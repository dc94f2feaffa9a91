package wfr.util;

import unnamed.a;

/**
 * Useful methods for compile and use the compiler of client's choice
 */
public class WebrunCompiler {
	
	/** Defined compiler */
	private static WebrunCompilerInterface definedCompiler;
	
	/** Indicates when initializate the class */
	private static boolean initializated = false;
	
	
	/**
	 * Check if the user has defined a Compiler
	 * @return boolean Indicates if the compiler is NOT null
	 * @throws Exception if can not init the compiler, rethrow the exception
	 */
	public static boolean hasUserDefinedCompiler() throws Exception {
		init();
		return definedCompiler != null;
	}
	
	/**
	 * Compile java source code
	 * @param innerFileNames The files to compile
	 * @param outputDir The directory for save generated .class
	 * @param classpath The class path for file compilation
	 * @param encoding Encoding for open the file to be compiled
	 * @throws Exception If can not init the compiler, rethrow the exception
	 */
	public static void compileFile(String[] innerFileNames, String outputDir, String classpath, String encoding) throws Exception {
		init();
		if (definedCompiler != null) {
			definedCompiler.compileFile(innerFileNames, outputDir, classpath, encoding);
		}
	}
	
	/**
	 * Compile java source code without an explicit encoding
	 * @param innerFileNames The files to compile
	 * @param outputDir The directory for save generated .class
	 * @param classpath The class path for file compilation
	 * @throws Exception If can not init the compiler, rethrow the exception
	 * @see WebrunCompiler#compileFile(String[], String, String, String)
	 */
	public static void compileFile(String[] innerFileNames, String outputDir, String classpath) throws Exception {
		init();
		if (definedCompiler != null) {
			definedCompiler.compileFile(innerFileNames, outputDir, classpath);
		}
	}
	
	/**
	 * Allows to set the compiler at runtime
	 * @param compiler The compiler implementation to be used
	 */
	public static void setCompiler(WebrunCompilerInterface compiler) {
		definedCompiler = compiler;
	}
	
	/**
	 * Initialize the class if is not initialized  
	 * @throws Exception If can not init the compiler, rethrow the exception
	 */
	private static void init() throws Exception {
		if (!initializated) {
			String usrCompilerName = null;
			
			if ( (usrCompilerName = System.getProperty(a.a(""))) != null && usrCompilerName.length() > 0) {
				definedCompiler = (WebrunCompilerInterface)Class.forName(usrCompilerName).newInstance();
			}
			
			initializated = true;
		}
	}

}
