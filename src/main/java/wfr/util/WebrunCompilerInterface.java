package wfr.util;

/**
 * Compiler interface
 */
public interface WebrunCompilerInterface {

	/**
	 * Compile java source code
	 * @param innerFileNames The filenames to be compiled
	 * @param outputDir The directory for save the generated .class
	 * @param classpath The class path for file compilation
	 * @throws Exception on compilation errors
	 */
	public void compileFile(String[] innerFileNames, String outputDir, String classpath) throws Exception;
	
	/**
	 * Compile java source code using the specified encoding
	 * @param innerFileNames The filenames to be compiled
	 * @param outputDir The directory for save the generated .class
	 * @param classpath The class path for file compilation
	 * @param encoding Encoding for open the source file
	 * @throws Exception on compilation errors
	 */
	public void compileFile(String[] innerFileNames, String outputDir, String classpath, String encoding) throws Exception;
}
