/*
 * Tests DotNetFlowMethodsManager with the static DOTNET_COMPILER replaced by a recorder that logs
 * each call into hostCalls. For a compiled system, compileJavaFunctions returns the path of its
 * library under the source folder and hands the wrapper class to the host. For a development
 * system, reading the library from the database and asking whether to compile both fail, and the
 * host is never called.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wfr.rules.RuleHost.connect;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.database.DBConnection;
import wfr.rules.RuleHost.CompiledSystem;
import wfr.rules.RuleHost.DevSystem;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class FlowMethodsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A new list per test instance, so each test sees only its own host calls.
	 */
	private final List<String> hostCalls = new ArrayList<>();

	/** The .NET host hands in its compiler. */
	@Before
	public void handInTheHostsCompiler() {
		// The field is static and shared, so it is replaced before every test to point at the
		// current instance's list.
		DotNetFlowMethodsManager.DOTNET_COMPILER = new FlowDotNetInterface() {
			public void assignWrapperClass(String packageName, String className) {
				// For the compiled system this records "tst.WebrunFunctionsDotNet".
				hostCalls.add(packageName + "." + className);
			}

			public void compile(String fileName, String className, String destination, boolean assignWrapperClass) {
				hostCalls.add("compile " + fileName);
			}
		};
	}

	@Test
	public void compiledSystemHandsItsDotNetLibraryToTheHost() throws Exception {
		// The trailing separator is needed because the returned path is built by appending to it:
		// folder, separator, then "tstWebrunFunctionsDotNet".
		Functions.setSourceFolder(folder.getRoot().getPath() + File.separator);
		DotNetFlowMethodsManager manager = new DotNetFlowMethodsManager(new CompiledSystem());
		assertEquals(folder.getRoot().getPath() + File.separator + "tstWebrunFunctionsDotNet", manager.compileJavaFunctions());
		// As a set, repeated calls count once; no "compile " entry appears.
		assertEquals(Collections.singleton("tst.WebrunFunctionsDotNet"), new HashSet<>(hostCalls));
	}

	@Test
	public void developmentSystemStopsReadingAndCompilingItsLibrary() throws Exception {
		DBConnection connection = connect();
		// no library file in the application's folder (its name is hidden: the folder itself): read from the database
		WFRConfig.setContext(new File(folder.getRoot(), "app").getPath());
		DotNetFlowMethodsManager manager = new DotNetFlowMethodsManager(new DevSystem("DEV"));
		try {
			// the library's SQL is hidden: PostgreSQL is sent an empty query
			SQLException e = assertThrows(SQLException.class, () -> manager.setWebrunFunctions(connection));
			assertEquals("No results were returned by the query.", e.getMessage());
		} finally {
			connection.closeConnection();
		}
		// whether the library is compiled is asked of WebrunClassLoader, which reads System.getProperty("")
		assertEquals("key can't be empty", assertThrows(IllegalArgumentException.class, manager::compileJavaFunctions).getMessage());
		assertEquals("key can't be empty", assertThrows(IllegalArgumentException.class, manager::compileDotNetFunctions).getMessage());
		// Neither failing call reached the host's compiler.
		assertTrue(hostCalls.isEmpty());
	}
}
