package wfr.rules;

/**
 * Compiler of the .NET flow methods. The .NET host implements it and hands it in through
 * DotNetFlowMethodsManager.DOTNET_COMPILER.
 */
public interface FlowDotNetInterface {

	/**
	 * Both methods run on the .NET host, so any failure there reaches callers as a plain
	 * Exception.
	 */
	public void assignWrapperClass(String packageName, String className) throws Exception;

	public void compile(String fileName, String className, String destination,
			boolean assignWrapperClass) throws Exception;

}
