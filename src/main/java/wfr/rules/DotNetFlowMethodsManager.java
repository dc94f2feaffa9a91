/*
 * Extends the flow-method compiler so each Java compile is followed by a .NET step.
 * compileDotNetFunctions hashes the .NET sources of flagged methods and rewrites the generated
 * file only when that hash differs from the one in the file's header comment. It then compiles the
 * file, or binds the existing wrapper class, through the shared static DOTNET_COMPILER. Every path
 * dereferences DOTNET_COMPILER, so it must be set first.
 */
package wfr.rules;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class DotNetFlowMethodsManager extends FlowMethodsManager {
	private static final String wfrDotNetRuleName = "WebrunFunctionsDotNet";
	
	private static final long serialVersionUID = 1514116561673444889L;
	public static FlowDotNetInterface DOTNET_COMPILER;
	
	/**
	 * Writes a three-line header whose middle line holds hashCode; getHashInFileComment reads that
	 * value back to detect changed methods.
	 */
	@Override
	protected void afterMethodsCreation(int hashCode) throws Exception {
		StringBuffer res=new StringBuffer();
		res.append(a.a("")).append("\n");
		res.append(a.a("")).append(a.a("")).append(hashCode).append("\n");	
		res.append(a.a("")).append("\n");
		Functions.saveBytesToFile(res.toString().getBytes(Settings.CHARSET), fileToGenerate.replace(a.a(""), a.a("")));
	}
	
	@Override
	protected int getHashInFileComment(){
		return Functions.getHashInFileComment((fileDir+"WebrunFunctions"+a.a("")).replace(a.a(""), a.a("")));
	}
	/**
	 * Compiles the Java file produced by the parent step under the given rule name, then runs the
	 * .NET step with the same force flag.
	 */
	public String compileJavaFunctions(boolean force, String wfrRuleName) throws Exception {		
		// Compile in Java		
		Functions.compileFile(super.compileJavaFunctions(force), "WebrunFunctions", wfrRuleName);
		// Compile in .NET 		
		return compileDotNetFunctions(force);
	}	
	@Override
	public String compileJavaFunctions(boolean force) throws Exception {
		// Compile in Java		
		super.compileJavaFunctions(force);
		// Compile in .NET 		
		return compileDotNetFunctions(force);
	}	
	
	/**
	 * Concatenates sources in map iteration order, so reordering the methods changes the hash. A
	 * flagged method with a null source adds the text null.
	 */
	private int extractDotNetHash(Map<String, FlowMethod> methods){
		StringBuilder res=new StringBuilder();
		if (methods!=null && !methods.isEmpty())
			for (Iterator<FlowMethod> iterator = methods.values().iterator(); iterator.hasNext();) {
				FlowMethod method = iterator.next();
				if (method.isDotNetFunction())
					res.append(method.getDotNetSource());
			}
		return Math.abs(res.toString().hashCode());
	}	
	@Override
	public String compileJavaFunctions() throws Exception {
		// Compile in Java 
		super.compileJavaFunctions();
		// Compile in .NET 
		return compileDotNetFunctions();
	}	
	public String compileDotNetFunctions() throws Exception {
		return compileDotNetFunctions(true);
	}
	public String compileDotNetFunctions(boolean compile) throws Exception {
		File copy=null;
		String fileToGenerate=fileDir+wfrDotNetRuleName+a.a("");
		if (sys.isReloadable()){
			// Backs up the current file so a failed compile can restore it.
			if (new File(fileToGenerate).exists()){
				copy=new File(fileToGenerate+a.a(""));
				Functions.copyFileTo(new File(fileToGenerate), copy);
			}
			int dotNetHashCode=extractDotNetHash(methods);
	
			// Matching hashes mean the .NET sources are unchanged.
			boolean regenerate=dotNetHashCode!=Functions.getHashInFileComment(fileToGenerate);		
			
			// Does the class exists?
			boolean classExists=WebrunClassLoader.classFileExists(filePackage+a.a("")+wfrDotNetRuleName);		
			
			if (regenerate){
				String javaCode=getDotNetSource(methods, dotNetHashCode);								
				Functions.saveBytesToFile(javaCode.getBytes(Settings.CHARSET), fileToGenerate);
			} else if (classExists){
				// The sources are unchanged and the class is present, so this binds the class and
				// returns without compiling, even when compile is true.
				DOTNET_COMPILER.assignWrapperClass(filePackage,wfrDotNetRuleName);
				return fileToGenerate;
			}
			if (compile){
	
				try {
					DOTNET_COMPILER.compile(fileToGenerate, wfrDotNetRuleName, null, true);				
				} catch (Exception e) {
					// Restores the backup and deletes it before rethrowing, so a failed build
					// leaves the previous file in place.
					if (copy!=null){
						Functions.copyFileTo(copy, new File(fileToGenerate));
						copy.delete();
					}
					throw e;
				}	
				
			} else
				DOTNET_COMPILER.assignWrapperClass(filePackage,wfrDotNetRuleName);
		} else
			DOTNET_COMPILER.assignWrapperClass(filePackage,wfrDotNetRuleName);
		return fileToGenerate;
	}
	public DotNetFlowMethodsManager(WFRSystem sys) {
		super(sys);
	}

	/**
	 * Emits a header whose middle line holds dotNetHashCode for the next comparison, then a fixed
	 * preamble and the package and class declaration. Each flagged method with non-blank source
	 * follows, trimmed and indented under a comment built from its description.
	 */
	private String getDotNetSource(Map<String, FlowMethod> methods, int dotNetHashCode) {
		StringBuilder res=new StringBuilder();
		res.append(a.a("")).append("\n");
		res.append(a.a("")).append(a.a("")).append(dotNetHashCode).append("\n");
		res.append(a.a("")).append("\n");
		res.append(a.a(""));		
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a(""));
		res.append(a.a("")+filePackage+a.a("")).append(a.a("")); 
		res.append(a.a("")).append(wfrDotNetRuleName).append(a.a(""));
		String javaCode, summary;		
		for (Iterator<FlowMethod> iterator = methods.values().iterator(); iterator.hasNext();) {
			FlowMethod flowMethod = iterator.next();		
			if (flowMethod.isDotNetFunction()){
				javaCode=flowMethod.getDotNetSource();
				summary=flowMethod.getDescription();
				if (javaCode!=null && javaCode.trim().length()>0){
					res.append("\n");
					insertJavaComment(res, summary);
					res.append("  ").append(javaCode.trim());res.append("\n");										
				}
			}	
		}
		res.append(a.a(""));
		return res.toString();
	}
}
