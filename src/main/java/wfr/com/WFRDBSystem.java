/*
 * A system definition loaded from a database: queries over the inherited connection supply its
 * system component, data types, dictionary, menus, forms and properties, and the inherited form
 * and report caches are kept in step when forms or reports are reloaded. createSystemProperties
 * sets systemComponent before reading the system row. The action, property and form accessors
 * return empty values or null while systemComponent is null. reloadForm collects a form together
 * with its sub-forms and grids, rebuilds each one as a WFRDBForm and swaps the new objects into
 * forms, formsByGuid and the menu tree. getReport serves cached reports and builds missing ones
 * under the object lock.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRDBSystem extends WFRSystem {

	/**
	 * The logger is obtained for WFRSystem.class, so its messages carry the parent class rather
	 * than this one.
	 */
	private static Logger logger = Logger.getLogger(WFRSystem.class);

	private static final long serialVersionUID = -7511906668159907122L;

	/**
	 * Holds the first own component of type 'S' found on the system's forms, or null when no form
	 * has one.
	 */
	protected WFRComponent systemComponent;

	/**
	 * Walks the rows of a query parameterized with realCode, loads each form through getForm and
	 * returns at the first own component of type 'S'. If no form has one, null is returned.
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		WFRComponent tSystemComponent = null;
		ResultSet rsTFGComponent = null;
		try {
			rsTFGComponent = db.getResultSetParameterized(a.a(""), realCode);
			while (rsTFGComponent.next()) {
				List<WFRComponent> components = getForm(rsTFGComponent.getString(1), db).getOwnComponents();
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).getType() == 'S') {
						tSystemComponent = components.get(i);
						return tSystemComponent;
					}
				}
			}
		} finally {
			// Closing in finally releases the result set on the early return and when loading a
			// form throws.
			DBConnection.close(rsTFGComponent);
		}
		return tSystemComponent;
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		ArrayList<WebrunProperties> tSystemDataTypes = new ArrayList<WebrunProperties>();
		ResultSet rsDataTypes = null;
		try {
			rsDataTypes = db.getResultSet(a.a(""));
			while (rsDataTypes.next()) {
				WebrunProperties dataType = new WebrunProperties();
				dataType.put(a.a(""), rsDataTypes.getInt(a.a("")));
				dataType.put(a.a(""), rsDataTypes.getString(a.a("")));
				dataType.put(a.a(""), rsDataTypes.getString(a.a("")));
				dataType.put(a.a(""), rsDataTypes.getString(a.a("")));
				tSystemDataTypes.add(dataType);
			}
			tSystemDataTypes.trimToSize();
		} finally {
			DBConnection.close(rsDataTypes);
		}

		return tSystemDataTypes;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		// Without a system component this returns an immutable empty map, so callers cannot add to
		// the result.
		if (systemComponent != null)
			return systemComponent.getAllActions();

		return Collections.emptyMap();
	}

	@Override
	public List<WFRAction> getActions(String code) {
		if (systemComponent != null)
			return systemComponent.getActions(code);

		return Collections.emptyList();
	}

	public WFRDBSystem(WFREFile wfreFile, boolean forCodeGeneration) throws Exception {
		// The flag is assigned before create(wfreFile) is called, so it already holds its value
		// while creation runs.
		this.forCodeGeneration = forCodeGeneration;
		this.create(wfreFile);
	}

	@Override
	public synchronized void reloadForm(String code, DBConnection db) throws Exception {
		// Only forms already cached under code are reloaded. XML forms are left untouched after
		// the rules have been processed.
		if (this.forms.containsKey(code)) {

			this.jsManager.processRules(db);

			WFRForm changedForm = this.getForm(code, db);

			if (!(changedForm instanceof WFRXMLForm)) {

				logger.info("", this.code, a.a("") + changedForm.getDescription() + a.a(""));

				ArrayList<WFRForm> newFormList = new ArrayList<WFRForm>();

				// Fills newFormList with the changed form first, followed by every form it reaches
				// through sub-forms and grids.
				this.allForms(code, db, newFormList);
				newFormList.trimToSize();

				// Forms are rebuilt in reverse collection order. For example, the list [F, S1, S2]
				// is rebuilt as S2, then S1, then F.
				for (int i = newFormList.size() - 1; i >= 0; i--) {
					WFRForm form = newFormList.get(i);
					// The replacement is read again from db by the old form's code and is cached
					// under getCodeStr and the new guid.
					WFRForm newForm = new WFRDBForm(this, db, form.getCode());

					this.forms.put(form.getCodeStr(), newForm);
					this.formsByGuid.put(newForm.getGuid(), newForm);

					// Menu items are matched by object identity, so only items holding the exact
					// old instance are switched to the new one.
					this.reloadFormFromMenu(form, newForm, this.menus);
				}
			}
		}
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		ArrayList<WebrunProperties> tSystemDictionary = new ArrayList<WebrunProperties>();
		ResultSet rsDictionaty = null;
		try {
			rsDictionaty = db.getResultSet(a.a(""));
			while (rsDictionaty.next()) {
				WebrunProperties dictionary = new WebrunProperties();
				dictionary.put(a.a(""), rsDictionaty.getInt(a.a("")));
				dictionary.put(a.a(""), rsDictionaty.getString(a.a("")));
				dictionary.put(a.a(""), rsDictionaty.getString(a.a("")));
				dictionary.put(a.a(""), rsDictionaty.getString(a.a("")));
				dictionary.put(a.a(""), rsDictionaty.getString(a.a("")));
				tSystemDictionary.add(dictionary);
			}
			tSystemDictionary.trimToSize();
		} finally {
			DBConnection.close(rsDictionaty);
		}

		return tSystemDictionary;
	}

	/**
	 * Depth-first collection of forms. The contains check stops revisits, so if A has sub-form B
	 * and B has grid A, the list ends as [A, B] without looping.
	 */
	private void allForms(String formCode, DBConnection db, List<WFRForm> formList) throws Exception {
		WFRForm form = this.getForm(formCode, db);
		if (!formList.contains(form)) {
			formList.add(form);

			List<WFRForm> refForms = form.getRecursiveSubForms();
			refForms.addAll(form.getRecursiveDistinctGrids());

			for (int i = 0; i < refForms.size(); i++) {
				this.allForms(refForms.get(i).getCodeStr(), db, formList);
			}
		}
	}

	@Override
	public String getProperty(ComponentProperty property) {
		// Returns an empty string instead of null when there is no system component.
		if (systemComponent == null)
			return "";

		return systemComponent.getProperty(property);
	}

	@Override
	public void updateSubconection(Integer changeSubFormId, String scCode, WFREFile wfreFile, Boolean isChange) throws Exception {
		// The system component property is chosen by a description built around changeSubFormId
		// and receives the file content as Base64.
		ComponentProperty cpChangeSubForm = ComponentProperty.getByDescription(a.a("") + changeSubFormId + a.a(""));
		systemComponent.setProperty(cpChangeSubForm, wfreFile.getBase64WFRE());

		String scCodeToBeSearched = scCode;
		// Only the first three characters are searched, so "ABCD1" becomes "ABC". Codes of three
		// characters or fewer are used whole.
		if (scCodeToBeSearched.length() > 3)
			scCodeToBeSearched = scCodeToBeSearched.substring(0, 3);

		// isChange is unboxed here, so a null value throws NullPointerException. Only when it is
		// false is the other database from getFile() updated too.
		if (!isChange) {
			DBConnection dbOtherFile = null;
			try {
				dbOtherFile = DBConnection.createConnection(this.getFile());

				Integer systemID = null;
				Integer subConnectionID = null;
				ResultSet rsSubConnection = null;
				try {
					rsSubConnection = dbOtherFile.getResultSetParameterized(a.a(""), scCodeToBeSearched);
					// Rows with a null system id are skipped. For each remaining row a second
					// query looks up its sub-connection id, and the loop stops at the first
					// non-null one.
					while (rsSubConnection.next()) {
						systemID = rsSubConnection.getInt(a.a(""));
						if (rsSubConnection.wasNull()) {
							systemID = null;
							continue;
						}

						ResultSet rsThisSubConnection = null;
						try {
							rsThisSubConnection = dbOtherFile.getResultSetParameterized(a.a(""), systemID);
							if (rsThisSubConnection.next()) {
								subConnectionID = rsThisSubConnection.getInt(a.a(""));
								if (rsThisSubConnection.wasNull())
									subConnectionID = null;
								else
									break;
							}
						} finally {
							DBConnection.close(rsThisSubConnection);
						}
					}
				} finally {
					DBConnection.close(rsSubConnection);
				}

				// Fails unless some row produced both a system id and a sub-connection id.
				if ((systemID == null) || (subConnectionID == null))
					throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);

				PreparedStatement psSubConnection = null;
				try {
					psSubConnection = dbOtherFile.getPreparedStatement(
							a.a(""));

					// Parameters are bound in order: the Base64 content, the property description,
					// the system id and the sub-connection id.
					psSubConnection.setString(1, wfreFile.getBase64WFRE());
					psSubConnection.setString(2, a.a("") + changeSubFormId + a.a(""));
					psSubConnection.setInt(3, systemID);
					psSubConnection.setInt(4, subConnectionID);
					psSubConnection.executeUpdate();

					// The commit follows executeUpdate so the update is kept before the statement
					// and connection are closed.
					dbOtherFile.commit();
				} finally {
					DBConnection.close(psSubConnection);
				}

			} finally {
				// The outer finally releases the separate connection even when the lookup throws
				// ERROR_SUBCONNECTION_NOT_FOUND.
				DBConnection.closeObject(dbOtherFile);
			}
		}
	}

	@Override
	protected void afterCreate() throws Exception {
		// The JS manager is created only when a system component exists, on the form that owns it.
		if (this.systemComponent != null)
			this.systemComponent.getForm().createJSManager();
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection db2) throws Exception {
		return WFRMenu.getListMenu(db2, this);
	}

	@Override
	protected List<WFRForm> createFormList() throws Exception {
		ArrayList<WFRForm> formList = new ArrayList<WFRForm>();
		// When this advanced property reads as true, no forms are read here and an empty list is
		// returned.
		boolean importForms = Functions.stringToBoolean(this.getAdvancedProperty(a.a(""), a.a("")));
		if (!importForms) {
			ResultSet rsForms = null;
			try {
				rsForms = db.getResultSetParameterized(a.a(""), realCode);
				while (rsForms.next()) {
					int formId = rsForms.getInt(a.a(""));
					try {

						WFRForm form = new WFRDBForm(this, db, formId);

						formList.add(form);
					} catch (Exception e) {
						logger.error("", this.code, a.a("") + formId + a.a(""), e);
					}
				}
				formList.trimToSize();
			}

			finally {
				DBConnection.close(rsForms);
			}
		}
		return formList;
	}

	@Override
	public synchronized void reloadReport(String code) throws Exception {
		// The report is looked up by id first and then by name. Menu reports reload in place;
		// other reports are dropped from both maps, so the next getReport builds them again.
		Object oReport = reports.get(code);
		if (oReport == null)
			oReport = reportsByName.get(code);

		if (oReport != null) {
			if (oReport instanceof WFRMenuReport)
				((WFRMenuReport) oReport).reload();
			else {
				reports.remove(((WFRReport) oReport).getID());
				reportsByName.remove(((WFRReport) oReport).getName());
			}

		}
	}

	@Override
	protected WFRForm loadForm(DBConnection db, String formCode) throws Exception {
		int formId = -1;
		// A non-numeric code is resolved to a form id by query, and a missing row throws
		// ERROR_FORM_CODE_NOT_FOUND. A numeric code such as "42" is parsed directly to 42.
		if (!Functions.isNumeric(formCode)) {
			ResultSet rsSystemForm = null;
			try {
				rsSystemForm = db.getResultSetParameterized(a.a(""), formCode);
				if (rsSystemForm.next()) {
					formId = rsSystemForm.getInt(a.a(""));
				} else
					throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
			} finally {
				DBConnection.close(rsSystemForm);
			}
		} else {
			formId = Integer.parseInt(formCode);
		}

		WFRForm form = new WFRDBForm(this, db, formId);

		// The form is cached under its numeric id string, so a form requested by a non-numeric
		// code is still stored under, for example, "42".
		forms.put(String.valueOf(formId), form);
		formsByGuid.put(form.getGuid(), form);

		return form;
	}

	@Override
	public void manageUploadOnExternalForms() throws Exception {
		// Row values are checked only under security version 1. Under any other version, uploads
		// on external forms are enabled outright.
		if (this.isSecurityVersion1()) {
			logger.info("", this.code, a.a(""));
			ResultSet rsGuids = null;
			try {
				rsGuids = db.getResultSet(a.a(""));
				while (rsGuids.next()) {
					String guid = rsGuids.getString(a.a(""));
					// Only guids listed in getExternalRules() are examined.
					if (getExternalRules().contains(guid)) {
						String value;
						int columnType = rsGuids.getMetaData().getColumnType(1);
						// The type of column 1 decides how the value is read: binary types are
						// gunzipped when compressed or else decoded with Settings.CHARSET, and
						// other types are read as strings.
						switch (columnType) {
						case Types.BINARY:
						case Types.VARBINARY:
						case Types.LONGVARBINARY:
						case Types.BLOB:
							byte[] bValue = rsGuids.getBytes(a.a(""));
							if (Functions.isGZipCompressed(bValue))
								value = Functions.uncompressing(bValue);
							else
								value = new String(rsGuids.getBytes(a.a("")), Settings.CHARSET);
							break;
						default:
							value = rsGuids.getString(a.a(""));
						}

						if (value != null && value.matches(a.a(""))) {
							logger.info("", this.code, a.a("") + guid + a.a(""));
							this.uploadAllowedOnExternalForm = true;
							this.systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "");
							// Returning at the first matching value skips the disabling step
							// below. The finally block still closes rsGuids.
							return;
						}
					}
				}
			} finally {
				DBConnection.close(rsGuids);
			}

			// Reached only when no listed guid had a matching value, so uploads are disabled.
			this.uploadAllowedOnExternalForm = false;
			this.systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, a.a(""));
		} else {
			this.uploadAllowedOnExternalForm = true;
			this.systemComponent.setProperty(ComponentProperty.UPLOAD_ALLOWED_ON_EXTERNAL_FORM, "");
		}
	}

	@Override
	public WFRForm getForm() {
		if (this.systemComponent != null)
			return this.systemComponent.getForm();

		return null;
	}

	@Override
	public WFRReport getReport(String code, DBConnection dbLocal) throws Exception {
		// The caches are read first without locking. On a miss, the lock is taken and a report is
		// built only if reports still lacks code.
		Object oReport = reports.get(code);
		if (oReport == null)
			oReport = reportsByName.get(code);

		if (oReport != null) {
			if (oReport instanceof WFRMenuReport)
				return ((WFRMenuReport) oReport).getReport(dbLocal);
			else
				return (WFRReport) oReport;
		}

		synchronized (this) {
			if (!reports.containsKey(code)) {
				WFRReport report = WFRReportFactory.getInstance(this, code, dbLocal);

				reports.put(report.getID(), report);
				reportsByName.put(report.getName(), report);

				return report;
			}
		}

		// Reached when another thread stored the report while this one waited. The recursive call
		// then reads it from the cache.
		return getReport(code, dbLocal);
	}

	private void reloadFormFromMenu(WFRForm oldForm, WFRForm newForm, List<WFRMenu> menuList) throws Exception {

		// Every menu's sub-menus are walked, not only those of menu items, so items nested at any
		// depth are updated.
		for (WFRMenu menu : menuList) {
			if (menu instanceof WFRMenuItem)
				if (((WFRMenuItem) menu).getForm() == oldForm)
					((WFRMenuItem) menu).setForm(newForm);

			reloadFormFromMenu(oldForm, newForm, menu.getSubMenus());
		}

	}

	@Override
	protected void createSystemProperties() throws Exception {

		// The system component is loaded before the system row is read, so its properties can be
		// added after the row values.
		systemComponent = createSystemComponent();

		ResultSet rsSystem = null;
		ResultSet rsDrivers = null;
		try {
			rsSystem = db.getResultSetParameterized(a.a(""), realCode);
			if (rsSystem.next()) {

				// Driver; failures here are ignored
				try {
					rsDrivers = db.getResultSet(a.a(""));

					if (rsDrivers.next())
						properties.putRsString(a.a(""), rsDrivers);
				} catch (Exception ex) {
				} finally {
					DBConnection.close(rsDrivers);
				}

				properties.putRsString(a.a(""), rsSystem);
				properties.putRsString(a.a(""), rsSystem);
				properties.putRsInt(a.a(""), rsSystem);
				properties.putRsInt(a.a(""), rsSystem);
				properties.putRsString(a.a(""), rsSystem);

				properties.putRsString(a.a(""), rsSystem);
				// This optional column is copied only when it exists and is non-blank. A blank or
				// missing column adds nothing.
				if (WFRData.hasColumn(a.a(""), rsSystem))
					if (rsSystem.getString(a.a("")) != null)
						if (rsSystem.getString(a.a("")).trim().length() > 0)
							properties.putRsString(a.a(""), rsSystem);
				properties.putRsString(a.a(""), rsSystem);
			} else
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] { realCode });
		} finally {
			DBConnection.close(rsSystem);
		}

		// Component properties are added after the row values.
		if (systemComponent != null)
			properties.putAll(systemComponent.getComponentProperties());
	}
}
