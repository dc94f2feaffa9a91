/*
 * Menu entry for a report loaded through WFRReportFactory by report code. The constructor builds a
 * JavaScript link and registers the entry with the system. getReport creates the report once
 * inside a lock; reload clears it, and isLoaded tells whether it is cached. Permission uses the
 * menu code, not the report code.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu {
	private WFRReport report = null;

	private int reportCode = -1;

	private String link = "";

	public boolean isLoaded() {
		return this.report != null;
	}

	public String jsLink() {
		return link;
	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser u, WFRAccess access)
			throws Exception {

		return access.getMenuPermission(u, this.code);

	}

	public WFRReport getReport(DBConnection db) throws Exception {

		if (this.report == null)
			synchronized (this) {
				if (report == null)
					report = WFRReportFactory.getInstance(system, String.valueOf(reportCode),db);
			}

		return this.report;
	}

	@Override
	public void createSubMenus(DBConnection db, WFRSystem system)
			throws Exception {
		// para fazer nada aqui

	}

	public WFRMenuReport(WFRSystem system, int menuCode,
			int reportCode, String description) throws Exception {
		super(system);
		this.description = description;
		this.code = String.valueOf(menuCode);
		this.reportCode = reportCode;
		link = a.a("") + system.getCode() + a.a("") + reportCode
				+ a.a("") + Functions
						.stringToJs(Functions.stringToJs(description))
				+ a.a("");

		// Registering here means that createMenuList and getMenu register every report entry as a
		// side effect of building the menu.
		system.addReport(this);
	}

	public void reload() {
		report = null;

	}

	public int getDBCode() {
		return reportCode;
	}

}
