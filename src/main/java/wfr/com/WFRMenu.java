/*
 * Builds trees of menu entries for a system, either from an XML file under the system class's
 * folder or from database rows keyed by the system's code. Each node keeps its children in
 * subMenus. createMenuList recurses over nested XML elements, while createSubMenus recurses over
 * one query per menu code. getMenu picks the subclass from the first character of a type column: F
 * and S give items, R gives reports, M gives maker reports, and anything else is skipped.
 * Subclasses override getPermission to ask the access object for menu or report rights; the base
 * returns the default permission.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRMenu {
	
	/**
	 * Child entries in display order. Every constructor creates this list empty, so addSubMenu and
	 * the recursive builders can append without null checks.
	 */
	protected ArrayList<WFRMenu> subMenus;

	/**
	 * Owning system; it is null after the no-argument constructor, and then getDescription returns
	 * the raw text untranslated.
	 */
	protected WFRSystem system;

	protected String description = "";
	
	private static Logger logger = Logger.getLogger(WFRMenu.class);

	protected boolean accessmode;

	protected boolean manager = false;

	/**
	 * Walks sibling elements depth-first. Each element becomes a menu object appended to
	 * arrayMenu, and the method then recurses into that element's child elements, using the new
	 * object's subMenus as the target, so XML nesting becomes menu nesting.
	 */
	private static void createMenuList(DBConnection db, WFRSystem system,
			List<Element> pai, List<WFRMenu> arrayMenu) throws Exception {

		Iterator<Element> list = pai.iterator();

		while (list.hasNext()) {
			Element e = list.next();

			WFRMenu o = null;

			// An element whose attribute matches becomes a separator. Otherwise the child elements
			// that are present decide between an item with a form, a report, or a plain item.
			if ("".equals(e.getAttributeValue(a.a("")))) {
				o = new WFRMenuSeparator();
			} else {
				if (e.getChild(a.a("")) != null) {
					// The code passes through getCode, so a non-numeric attribute becomes "0"
					// here, while the plain-item branch below keeps the attribute text as it is.
					o = new WFRMenuItem(db, String.valueOf(getCode(e
							.getAttributeValue(a.a("")))), e.getChild("")
							.getValue(), null, e.getChild(a.a("")).getValue(), system);
				} else if (e.getChild(a.a("")) != null) {
					// The menu code goes through getCode, so bad text becomes 0. The report number
					// uses Integer.parseInt, which throws on non-numeric text and ends the load.
					o = new WFRMenuReport(system,
							getCode(e.getAttributeValue(a.a(""))), Integer
									.parseInt(e.getChild(a.a("")).getValue()), e.getChild("")
									.getValue());

				} else {
					o = new WFRMenuItem(db, e.getAttributeValue(a.a("")), e
							.getChild("").getValue(), null, null, system);
				}
			}

			// The entry is added before its children are built, so siblings keep document order.
			arrayMenu.add(o);

			List<Element> l = e.getChildren(a.a(""));

			// Recursion relies on getSubMenus returning the live list that this object holds.
			createMenuList(db, system, l, o.getSubMenus());

		}

	}

	public String getDescription() {
		return (system != null ? Functions.translate(description, (String)null,
				system.getApplicationResources()) : description);
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public WFRMenu addSubMenu(WFRMenu m) {
		subMenus.add(m);
		return this;
	}

	public void setAccessMode(boolean b) {
		this.accessmode = b;
	}

	public WFRMenu() {
		super();
		subMenus = new ArrayList<WFRMenu>();
	}

	public WFRMenu(WFRSystem system) {
		super();
		subMenus = new ArrayList<WFRMenu>();
		this.system = system;
	}

	public static List<WFRMenu> getListMenu(DBConnection db, final WFRSystem system, String grupo) throws Exception {

		ArrayList<WFRMenu> list = new ArrayList<WFRMenu>();
		
		Document document = null;
		
		try {
			SAXBuilder builder = new SAXBuilder();
			document = builder.build(new File(Functions.classFolder(system.getClass()) + a.a("")));
		
			Element root = document.getRootElement();
			List<Element> pai = root.getChildren(a.a(""));

			createMenuList(db, system, pai, list);
		
		} catch (Exception e) {
			// Any failure while reading, parsing or building is logged with the system code and
			// swallowed. The caller then gets the entries built before the failure, possibly none.
			logger.error("", system.getCode(), e);
		}
		
		list.trimToSize();

		return list;

	}

	public void clear() {
		subMenus.clear();
	}

	/**
	 * Runs a parameterized query with the system's real code, filters the rows and builds each
	 * top-level entry through getMenu. createSubMenus then fills that entry's children one query
	 * per node.
	 */
	public static List<WFRMenu> getListMenu(DBConnection db, WFRSystem system) throws Exception {
		ResultSet rs = null;

		ArrayList<WFRMenu> list = new ArrayList<WFRMenu>();

		try {
			rs = db.getResultSetParameterized(a.a(""),
					system.getRealCode());

			while (rs.next()) {

				// Top-level rows matching this column test are skipped, while createSubMenus turns
				// the same condition into a separator.
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("") == 0)
					continue;

				WFRMenu m = getMenu(db, rs, system);

				// Null means getMenu did not recognise the type letter, so the row is ignored.
				if (m == null)
					continue;

				m.createSubMenus(db, system);

				list.add(m);

			}
			
			list.trimToSize();
		} finally {
			// The result set is closed even when building throws. Unlike the XML variant, the
			// exception still reaches the caller.
			DBConnection.close(rs);
		}

		return list;

	}

	public String getCode() {
		return code;
	}

	public void setManager(boolean b) {
		this.manager = b;
	}

	public boolean getAccessMode() {
		return this.accessmode;
	}

	protected String code = "";

	/**
	 * cria um Menu
	 * 
	 * @param description
	 *            Descrição que aparecerá no menu
	 * @param code
	 *            identificador do menu
	 */
	public WFRMenu(WFRSystem system, String description, String code) {
		super();
		subMenus = new ArrayList<WFRMenu>();
		this.system = system;
		this.description = description.replaceAll(a.a(""), "");
		this.code = code;
	}

	public List<WFRMenu> getSubMenus() {
		return subMenus;
	}

	public boolean getManager() {
		return manager;
	}

	public WFRAccessPermission getPermission(WFRAccessUser u, WFRAccess access)
			throws Exception {

		return access.getDefaultPermission();

	}

	/**
	 * Converte o código em inteiro; devolve 0 se não for numérico.
	 */
	private static int getCode(String code) {
		try {
			return Integer.parseInt(code);
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Loads this entry's children with SQL built by joining this entry's code into the query text,
	 * then recurses into each child. Every node therefore costs one query, and depth follows the
	 * stored menu depth.
	 */
	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {

		ResultSet rs = null;

		try {

			rs = db.getResultSet(a.a("") + code + a.a(""));

			while (rs.next()) {

				String aux;

				if ((aux = rs.getString(a.a(""))) == null)
					aux = "";

				// A matching row adds a separator that carries a column value. The row then still
				// goes through getMenu, so it may add a second entry.
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("") == 0) {

					subMenus.add(new WFRMenuSeparator(system,
							rs.getString(a.a(""))));
				}

				WFRMenu m = getMenu(db, rs, system);

				if (m == null)
					continue;

				m.createSubMenus(db, system);

				subMenus.add(m);

			}
			
			subMenus.trimToSize();
		} finally {
			DBConnection.close(rs);
		}

		
	}

	/**
	 * A null type column maps to a blank and falls to default, returning null.
	 */
	private static WFRMenu getMenu(DBConnection db, ResultSet rs,
			final WFRSystem system) throws Exception {

		String tipo;
		char code = ' ';
		tipo = null;
		if (rs.getString(a.a("")) != null) {
			tipo = rs.getString(a.a(""));
			code = tipo.charAt(0);
		} else
			code = ' '; 

		switch (code) {
		case 'F':
			return new WFRMenuItem(db, rs, system);

		case 'R':
			// Reports take the menu code and then the report code, in WFRMenuReport's constructor
			// order; maker reports take the menu code and then the form code.
			return new WFRMenuReport(system, rs.getInt(a.a("")),
					rs.getInt(a.a("")), rs.getString(a.a("")));
		case 'M':
			return new WFRMenuMakerReport(system, rs.getInt(a.a("")),
					rs.getInt(a.a("")), rs.getString(a.a("")));
		case 'S':
			return new WFRMenuItem(db, rs, system);
		default:
			return null;
		}
		
	}

}
