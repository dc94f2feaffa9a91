package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.Test;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;

public class HTMLFormElementsTest {
	/**
	 * A bare form with no components, empty properties and no log writes.
	 */
	private static final WFRForm FORM = new WFRForm() {
		private static final long serialVersionUID = 1L;

		protected List<WFRComponent> createComponentsList() {
			return new ArrayList<WFRComponent>();
		}

		protected WebrunProperties createFormProperties() {
			return new WebrunProperties();
		}

		protected void updateLog(boolean logable, DBConnection db) {
		}
	};

	private static WFRComponent component(char type) throws Exception {
		return new WFRComponent(FORM, new HashMap<ComponentProperty, String>(), type);
	}

	/**
	 * A form builds each component through the factory, which picks the element's kind by the component's
	 * type; every kind's constructor ends in HTMLElement's, whose tab index is parsed from a hidden constant.
	 * (The session, data and system the form passes are first read after that point.)
	 */
	@Test
	public void everyKindStopsAtTheHiddenTabIndex() throws Exception {
		// Letters and classes are paired by position, so both lists must change together.
		char[] types = "EMBGCHLDIRVAKUZTNS".toCharArray();
		List<Class<?>> kinds = Arrays.<Class<?>>asList(HTMLEdit.class, HTMLMemo.class, HTMLButton.class, HTMLGrid.class,
				HTMLComboBox.class, HTMLCheckbox.class, HTMLLabel.class, HTMLDetailPanel.class, HTMLImage.class,
				HTMLRadioGroup.class, HTMLGroupBox.class, HTMLChart.class, HTMLLookup.class, HTMLDualList.class,
				HTMLHidden.class, HTMLTreeview.class, HTMLTreeViewLevel.class, HTMLSerie.class);
		PrintWriter out = new PrintWriter(new StringWriter());
		for (int i = 0; i < types.length; i++) {
			try {
				HTMLElementFactory.getInstance(null, null, component(types[i]), null, null, out);
				fail("kind " + types[i] + " was created");
			} catch (NumberFormatException e) {
				assertEquals("For input string: \"\"", e.getMessage());
				StackTraceElement[] stack = e.getStackTrace();
				int factory = 0;
				// Walks down to the factory's frame; the frame just before it in the trace is the
				// constructor the factory called.
				while (!stack[factory].getClassName().equals(HTMLElementFactory.class.getName())) {
					factory++;
				}
				assertEquals(kinds.get(i).getName(), stack[factory - 1].getClassName());
				int element = 0;
				// The innermost HTMLElement frame must be its constructor, where the parse fails.
				while (!stack[element].getClassName().equals(HTMLElement.class.getName())) {
					element++;
				}
				assertEquals("<init>", stack[element].getMethodName());
			}
		}
		// An unknown type gives no element and no exception.
		assertNull(HTMLElementFactory.getInstance(null, null, component('X'), null, null, out));
	}

	/**
	 * A grid (or search pop-up) shows its rows a page at a time: from the current row, its navigation goes
	 * back to the row before the page that holds it (before the first row on the first page).
	 */
	@Test
	public void gridGoesToTheStartOfTheCurrentRowsPage() throws Exception {
		CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		metaData.setColumnCount(1);
		metaData.setColumnType(1, Types.INTEGER);
		rs.setMetaData(metaData);
		// Seven rows holding 1 to 7; moveToCurrentRow after each insert leaves the insert row.
		for (int i = 1; i <= 7; i++) {
			rs.moveToInsertRow();
			rs.updateInt(1, i);
			rs.insertRow();
			rs.moveToCurrentRow();
		}
		// Pages of 3 rows: 1-3, 4-6 and 7.
		HTMLNavigation navigation = new HTMLNavigation(null, null, 3, null, null, component('G'), rs, "", null);

		rs.absolute(5);
		// Row 5 lies on the page 4-6, so navigation lands on row 3.
		navigation.gotoFirstFromPage(rs);
		assertEquals(3, rs.getRow());
		rs.absolute(6);
		navigation.gotoFirstFromPage(rs);
		assertEquals(3, rs.getRow());
		rs.absolute(3);
		navigation.gotoFirstFromPage(rs);
		assertTrue(rs.isBeforeFirst());
		rs.afterLast();
		// Past the last row counts as the page that starts at 7, so navigation lands on row 6.
		navigation.gotoFirstFromPage(rs);
		assertEquals(6, rs.getRow());
	}
}
