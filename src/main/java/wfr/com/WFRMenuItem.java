/*
 * Menu entry that may open a form and shows an image. It can be built from a database row, from
 * strings read out of XML, or from a ready form. The row and string variants fetch the form from
 * the system only when the form code is non-zero. Permission is looked up by menu code.
 */
package wfr.com;

import java.sql.ResultSet;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuItem extends WFRMenu { 
	
	protected WFRForm form = null;

	public WFRForm getForm() {
		return this.form;
	}

	protected DBConnection db;

	protected WFRImage image;

	public WFRImage getImage() {
		return this.image;
	}

	public WFRMenuItem(DBConnection db, ResultSet rs, final WFRSystem system)
			throws Exception {

		this(system);

		this.db = db;
		String aux;

		code = rs.getString(a.a(""));

		if ((aux = rs.getString(a.a(""))) == null)
			aux = "";

		// A null column becomes empty first, so trim cannot fail; the trimmed text then has a
		// pattern removed.
		description = aux.trim().replaceAll(a.a(""), "");

		image = new WFRImage(system, db, rs.getInt(a.a("")));

		// The null check comes first because getInt reports SQL NULL as 0. Only a non-zero code
		// triggers system.getForm.
		if (rs.getString(a.a("")) != null)
			if (rs.getInt(a.a("")) != 0) {

				String formCode = rs.getString(a.a(""));

				form = system.getForm(formCode, db);

			}

	}

	public WFRMenuItem(WFRSystem system, String description, String code,
			WFRForm form) throws Exception {

		this(system);

		this.code = code;

		this.description = description.replaceAll(a.a(""), "");
		this.form = form;

	}

	public WFRMenuItem(DBConnection db, String code, String description,
			String imageCode, String form, final WFRSystem system1) throws Exception {

		this(system1);

		this.db = db;
		String aux;

		this.code = code;

		if ((aux = description) == null)
			aux = "";

		this.description = aux.trim().replaceAll(a.a(""), "");

		// A null image code becomes 0. A non-numeric image code or form code throws
		// NumberFormatException.
		image = new WFRImage(system1, db, (imageCode != null) ? Integer.parseInt(imageCode)
				: 0);

		if (form != null && Integer.parseInt(form) != 0) {

			String formCode = form;

			this.form = system1.getForm(formCode, db);
		}

	}

	public void setForm(WFRForm f) {
		this.form = f;

	}

	public WFRMenuItem(WFRSystem system) {
		
		super(system);

	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser u, WFRAccess access) throws Exception {
		return access.getMenuPermission(u, this.code);
	}
	 
}
