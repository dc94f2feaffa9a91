/*
 * Checks small utilities of wfr.util: a list that ignores case, file merging, expression
 * evaluation and composite-value replacement in Functions, a named semaphore shared between
 * threads, and the parsing and validation of LogicalExpression. The semaphore test is the only one
 * that uses shared static state, and it ends by releasing the name.
 */
package wfr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Types;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listIgnoresCaseOfStrings() {
		// contains, indexOf, lastIndexOf and remove all compare without case. lastIndexOf(NAME)
		// finds the lower-case name at 2, and remove(CODE) drops Code, leaving the two spellings
		// of name.
		List<String> list = new ArrayListCI<String>();
		list.addAll(Arrays.asList("Name", "Code", "name"));
		assertTrue(list.contains("NAME"));
		assertEquals(1, list.indexOf("code"));
		assertEquals(2, list.lastIndexOf("NAME"));
		assertTrue(list.remove("CODE"));
		assertFalse(list.remove("other"));
		assertEquals(Arrays.asList("Name", "name"), list);
	}

	@Test
	public void mergesFilesInOrder() throws Exception {
		Files.write(new File(folder.getRoot(), "a.js").toPath(), "var a = 1;".getBytes("UTF-8"));
		Files.write(new File(folder.getRoot(), "b.js").toPath(), "var b = 2;".getBytes("UTF-8"));
		// Files are joined in the order of the list, b before a, each followed by a newline, into
		// all.js in the same folder.
		MergeFiles.merge(folder.getRoot().getPath(), Arrays.asList("b.js", "a.js"), "all.js");
		assertEquals("var b = 2;\nvar a = 1;\n", new String(Files.readAllBytes(new File(folder.getRoot(), "all.js").toPath()), "UTF-8"));
	}

	@Test
	public void evaluatesAnExpressionOverARowWithQuotes() throws Exception {
		CachedRowSet row = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
		meta.setColumnCount(1);
		meta.setColumnName(1, "NAME");
		meta.setColumnType(1, Types.VARCHAR);
		row.setMetaData(meta);
		// insertRow, then moveToCurrentRow, beforeFirst and next, leave the cursor on the new row
		// for evaluate to read; the value's single quote is what the check is about.
		row.moveToInsertRow();
		row.updateString(1, "O'Brien");
		row.insertRow();
		row.moveToCurrentRow();
		row.beforeFirst();
		row.next();
		// the script's joins and escapes are hidden: the column's name and its value without the quote come first
		assertTrue(Functions.evaluate("=1;NAMEOBrien == 1", row));
	}

	@Test
	public void replacesACompositeValueAfterItsKey() {
		// the marks around keys and values are hidden: the value goes in after the key, and the rest follows once
		assertEquals("a=1;b=9;c=3", Functions.replaceCompositeValue("a=1;b=;c=3", "b=", "9"));
	}

	@Test
	public void semaphoreStaysLockedForTheThreadThatWaitedOnIt() throws Exception {
		assertTrue(StringSemaphore.acquire("folder", 0));
		// The waiter blocks in acquire for up to 10 s. Polling for TIMED_WAITING makes sure it is
		// waiting before the main thread releases the name, so the waiter takes it then.
		Thread waiter = new Thread(() -> StringSemaphore.acquire("folder", 10000));
		waiter.start();
		while (waiter.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		StringSemaphore.release("folder");
		waiter.join();
		// After the waiter has ended, the name is still held by the thread that acquired it, so
		// acquire with a 0 timeout fails.
		assertFalse(StringSemaphore.acquire("folder", 0));
		StringSemaphore.release("folder");
	}

	@Test
	public void namesVariablesOfLogicalExpression() {
		LogicalExpression le = new LogicalExpression("(AGE >= 18 and NAME <> 'and X') or not ACTIVE || upper(CITY) = \"RIO\" && AGE < -1.5");
		// Names come in order of first appearance, without repeats. The keywords and, or and not,
		// the function upper, quoted text such as 'and X' and numbers such as -1.5 are not
		// counted.
		assertArrayEquals(new String[] { "AGE", "NAME", "ACTIVE", "CITY" }, le.variableNames());
	}

	@Test
	public void rejectsMalformedExpressions() {
		// Each string breaks one rule: an unclosed parenthesis or quote, a doubled or trailing
		// operator, an unknown operator sign, or two names in a row. The constructor must throw
		// IllegalArgumentException for each.
		for (String bad : new String[] { "(A = 1", "A = 'x", "A = = 1", "A and", "A # 1", "A B" }) {
			try {
				new LogicalExpression(bad);
				throw new AssertionError("accepted: " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
