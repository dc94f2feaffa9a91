/*
 * Exercises utilities of wfr.util and wfr.database.importfile. These cover fixed-column field
 * extraction, a list that stores each item in a numbered folder, a JSON reader with typed getters
 * and fallbacks, and a shell runner checked through a Rhino JavaScript process. They also cover
 * the SSL factory, compiler, class loader and DFM parser, which the tests show failing early.
 * thrown runs a Callable and returns whatever it throws, so the tests can check the failure's type
 * with instanceof. TemporaryFolder gives each test files that are removed afterwards.
 */
package wfr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.database.importfile.Campo;
import wfr.util.dfm.DFMParser;

public class LibraryCallsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serializable so SerializedList can write it to disk, and GUIDInterface so the tests can read
	 * items back by their guid.
	 */
	static class Item implements Serializable, GUIDInterface {
		private static final long serialVersionUID = 1L;
		final String guid;

		Item(String guid) {
			this.guid = guid;
		}

		public String getGUID() {
			return guid;
		}
	}

	/**
	 * Catches Throwable, not Exception, so errors such as StackOverflowError are returned too; a
	 * call that returns normally fails the test.
	 */
	private static Throwable thrown(Callable<?> call) {
		try {
			call.call();
		} catch (Throwable t) {
			return t;
		}
		throw new AssertionError("nothing thrown");
	}

	// The token patterns are hidden (""): no token ever matches, so parseObject nests an empty object in itself forever.
	@Test
	public void dfmParserStopsOnItsHiddenPatterns() {
		// An empty source ends differently, in StringIndexOutOfBoundsException instead of
		// recursing.
		assertTrue(thrown(() -> new DFMParser("object Form1: TForm1\n  Caption = 'Hi'\nend\n")) instanceof StackOverflowError);
		assertTrue(thrown(() -> new DFMParser("")) instanceof StringIndexOutOfBoundsException);
	}

	@Test
	public void campoCutsItsColumnsFromALine() {
		String line = "0042JOHN SMITH  SAO PAULO";
		// Offsets are start inclusive and end exclusive. Name's cut from 4 to 15 is 'JOHN SMITH '
		// and city's from 15 is ' SAO PAULO', so extractValue trims both sides. City's end of 40
		// lies past the line's 25 characters and is clipped to the line.
		Campo code = new Campo("code", 0, 4, "N"), name = new Campo("name", 4, 15, "C"), city = new Campo("city", 15, 40, "C");
		assertEquals("0042", code.extractValue(line));
		assertEquals("JOHN SMITH", name.extractValue(line));
		assertEquals("SAO PAULO", city.extractValue(line));
	}

	@Test
	public void campoGivesEmptyOutsideTheLine() {
		// A negative start is clipped to 0, giving AB from 0 to 2. A start past the end, an end
		// before the start, an empty line and null each give an empty string instead of throwing.
		assertEquals("AB", new Campo("c", -3, 2, "C").extractValue("ABC"));
		assertEquals("", new Campo("c", 5, 9, "C").extractValue("ABC"));
		assertEquals("", new Campo("c", 2, 1, "C").extractValue("ABC"));
		assertEquals("", new Campo("c", 0, 2, "C").extractValue(""));
		assertEquals("", new Campo("c", 0, 2, "C").extractValue(null));
	}

	@Test
	public void serializedListKeepsItemsInNumberedFolders() {
		File folder = new File(tmp.getRoot(), "list");
		// After four appends and three inserts at the front, the seven items sit in folders 00000
		// to 00006 with no gap, one per position.
		SerializedList<Item> list = new SerializedList<Item>(folder);
		Item a = new Item("a"), b = new Item("b"), c = new Item("c");
		for (String g : new String[] { "d", "e", "f", "g" })
			list.add(new Item(g));
		list.add(0, a);
		list.add(1, b);
		list.add(2, c);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g"), guids(list));
		assertEquals(new HashSet<String>(Arrays.asList("00000", "00001", "00002", "00003", "00004", "00005", "00006")), new HashSet<String>(Arrays.asList(folder.list())));
		assertEquals(1, list.indexOf(b));
		// Removing by object and by index both move the rest down: once b and a are gone, c is at
		// 0, and get(5), one past the last index, gives null instead of throwing.
		assertTrue(list.remove(b));
		assertEquals("a", list.remove(0).getGUID());
		assertEquals(Arrays.asList("c", "d", "e", "f", "g"), guids(list));
		assertTrue(list.contains(c));
		assertFalse(list.contains(a));
		assertNull(list.get(5));
		// clear deletes the item folders as well, leaving the list folder empty.
		list.clear();
		assertTrue(list.isEmpty());
		assertEquals(0, folder.list().length);
		// an item that cannot be written is not taken as added
		assertFalse(list.add(new Item("h") {
			private static final long serialVersionUID = 1L;
			// A plain Object is not Serializable, so writing this item fails and add returns
			// false.
			final Object lock = new Object();
		}));
	}

	private static List<String> guids(SerializedList<Item> list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			r.add(list.get(i).getGUID());
		}
		return r;
	}

	@Test
	public void jsonConverterReadsTypedValues() throws Exception {
		// id is a quoted string, yet getValueAsLong parses it; 9000000000 is beyond int's range.
		JsonConverter json = new JsonConverter("{\"id\":\"9000000000\",\"qty\":12,\"price\":\"9.5\",\"active\":true,\"born\":\"25/12/2020\"}");
		assertEquals(9000000000L, json.getValueAsLong("id"));
		assertEquals(12, json.getValueAsInt("qty"));
		assertEquals(9.5, json.getValueAsDouble("price"), 0);
		assertTrue(json.getValueAsBoolean("active"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").parse("25/12/2020"), json.getValueAsDate("born", "dd/MM/yyyy"));
		assertEquals(new HashSet<String>(Arrays.asList("id", "qty", "price", "active", "born")), json.getKeys());
	}

	@Test
	public void jsonConverterFallsBackOnBadOrMissingValues() {
		// Text that does not parse, a blank value or a missing key give 0, false or null instead
		// of throwing.
		JsonConverter json = new JsonConverter("{\"qty\":\"twelve\",\"blank\":\" \",\"born\":\"25/12/2020\"}");
		assertEquals(0, json.getValueAsInt("qty"));
		assertEquals(0L, json.getValueAsLong("qty"));
		assertEquals(0, json.getValueAsDouble("blank"), 0);
		assertEquals(0, json.getValueAsInt("none"));
		assertFalse(json.getValueAsBoolean("qty"));
		assertNull(json.getValueAsDate("none", "dd/MM/yyyy"));
		// its own date patterns are hidden (""): with none given, no pattern parses
		assertNull(json.getValueAsDate("born"));
	}

	// The key store type is hidden: KeyStore.getInstance("") refuses before any TLS context is made.
	@Test
	public void sslSocketFactoryStopsAtTheHiddenKeyStoreType() throws Exception {
		// Kept so the last check can prove that neither failed construction replaced the JVM-wide
		// default factory.
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		String store = tmp.newFile("store.p12").getPath();
		assertTrue(thrown(() -> new WebrunSSLSocketFactory(store, "secret", store, "secret")) instanceof KeyStoreException);
		// A missing key store file fails with FileNotFoundException, so the file is opened before
		// the store type is looked up.
		assertTrue(thrown(() -> new WebrunSSLSocketFactory(store + ".none", "secret", store, "secret")) instanceof FileNotFoundException);
		assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	private static String rhino() throws Exception {
		// Finds the jar that holds Rhino's shell from the class's code source, and builds a
		// command that starts that shell in a new JVM from java.home.
		String jar = new File(org.mozilla.javascript.tools.shell.Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		return System.getProperty("java.home") + "/bin/java -cp " + jar + " org.mozilla.javascript.tools.shell.Main ";
	}

	@Test(timeout = 60000)
	public void shellRunsCommandsAndReadsTheirOutput() throws Exception {
		// exec2 returns the whole output with its newline. In execCommandAsList the double-quoted
		// print('a b') stays one argument, and the lines of both prints come back joined.
		assertEquals("42\n", WebrunShell.exec2(rhino() + "-e print(6*7)"));
		assertEquals("a b\n42\n", WebrunShell.execCommandAsList(rhino() + "-e \"print('a b')\" -e print(6*7)"));
		File script = tmp.newFile("touch.js"), mark = new File(tmp.getRoot(), "mark");
		// more output than a pipe holds comes before the mark
		Files.write(script.toPath(), ("for (var i = 0; i < 20000; i++) print('0123456789');\nnew java.io.FileWriter('" + mark.getPath() + "').close();")
				.getBytes(StandardCharsets.UTF_8));
		// mark exists right after exec returns, so exec waited for the process and took in its
		// 220000 bytes of output without the process stalling.
		WebrunShell.exec(rhino() + script.getPath());
		assertTrue(mark.exists());
	}

	@Test
	public void shellHandsOnToAnotherShellOrFails() throws Exception {
		// With no other shell set, a program that does not exist fails with IOException.
		assertTrue(thrown(() -> WebrunShell.exec2("/no/such/command")) instanceof IOException);
		final List<String> seen = new ArrayList<String>();
		// Once another shell is set, exec, exec2 and execCommandAsList all go to it instead of
		// starting processes, and execCommandAsList returns what exec2 answers.
		WebrunShell.setOtherShell(new WebrunShellInterface() {
			public void exec(String s) {
				seen.add(s);
			}

			public String exec2(String s) {
				return "other:" + s;
			}
		});
		try {
			WebrunShell.exec("x");
			assertEquals(Arrays.asList("x"), seen);
			assertEquals("other:y", WebrunShell.exec2("y"));
			assertEquals("other:z", WebrunShell.execCommandAsList("z"));
		} finally {
			// The other shell is static state, so it is reset in finally so that later tests start
			// real processes.
			WebrunShell.setOtherShell(null);
		}
	}

	// The system property naming a compiler is hidden: System.getProperty("") refuses before any compiler runs.
	@Test
	public void compilerStopsAtTheHiddenPropertyName() throws Exception {
		File src = tmp.newFile("Hello.java"), out = tmp.newFolder("out");
		Files.write(src.toPath(), "public class Hello {}".getBytes(StandardCharsets.UTF_8));
		// If this compiler ran, javac would write Hello.class into out.
		WebrunCompiler.setCompiler(new WebrunCompilerInterface() {
			public void compileFile(String[] files, String outputDir, String classpath) throws Exception {
				compileFile(files, outputDir, classpath, "UTF-8");
			}

			public void compileFile(String[] files, String outputDir, String classpath, String encoding) throws Exception {
				List<String> args = new ArrayList<String>(Arrays.asList("-d", outputDir, "-cp", classpath, "-encoding", encoding));
				args.addAll(Arrays.asList(files));
				if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
					throw new Exception("javac failed");
			}
		});
		Throwable t = thrown(() -> {
			WebrunCompiler.compileFile(new String[] { src.getPath() }, out.getPath(), out.getPath());
			return null;
		});
		assertTrue(t instanceof IllegalArgumentException);
		assertEquals("key can't be empty", t.getMessage());
		assertTrue(thrown(() -> WebrunCompiler.hasUserDefinedCompiler()) instanceof IllegalArgumentException);
		// out is empty, so the javac call inside the set compiler never ran.
		assertArrayEquals(new String[0], out.list());
	}

	// Same hidden property name for the class loader to use.
	@Test
	public void classLoaderStopsAtTheHiddenPropertyName() {
		// Each lookup fails before loading anything, even for a JDK class such as String.
		assertTrue(thrown(() -> WebrunClassLoader.forName("java.lang.String")) instanceof IllegalArgumentException);
		assertTrue(thrown(() -> WebrunClassLoader.classFileExists("java.lang.String")) instanceof IllegalArgumentException);
		assertTrue(thrown(() -> WebrunClassLoader.classFolder(String.class, true)) instanceof IllegalArgumentException);
		assertTrue(thrown(() -> WebrunClassLoader.hasUserDefinedClassLoader()) instanceof IllegalArgumentException);
	}
}
