/*
 * Menu entry for a report defined by a form stored in the database. getForm builds the form on
 * first use inside a lock, and reload drops it so the next call rebuilds it. The constructor
 * precomputes a JavaScript link from the system code, form code and description. It has no
 * children, and permission is checked by form code.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuMakerReport extends WFRMenu {
	private WFRForm form = null;
	/**
	 * Stays -1 until the constructor sets it.
	 */
	private int formCode = -1;

	private String link = "";

	public void reload() {
		form = null;
	}

	public String jsLink() {
		return link;
	}

	public WFRForm getForm(DBConnection db) throws Exception {

		if (this.form == null)
			synchronized (this) {
				if (form == null)
					form = new WFRDBForm(system, db, formCode);
			}
		return this.form;
	}

	
	public WFRMenuMakerReport(WFRSystem system, int code, int pkCode,
			String description) throws Exception {
		super(system);
		this.description = description;
		this.code = String.valueOf(code);
		this.formCode = pkCode;
		// The description goes through stringToJs twice before it is embedded in the link.
		this.link = a.a("") + system.getCode() + a.a("") + pkCode
				+ a.a("") + Functions.stringToJs(Functions.stringToJs(description)) + a.a("");

		system.addForm(form);
	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser u, WFRAccess access)
			throws Exception {

		return access.getReportPermission(u, String.valueOf(formCode));

	}

	public int getDBCode() {
		return formCode;
	}

	@Override
	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {
		// para fazer nada aqui

	}

}
