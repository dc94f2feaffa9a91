/*
 * Models one form component: a property map keyed by ComponentProperty, event-to-action lists,
 * layout offsets, data fields and cached SQL column metadata. Constructors fill it in one of three
 * ways: from database rows found by component and form code, from a ready WebrunProperties bundle,
 * or as a hidden component for a bare field name. Each of these paths goes through create, which
 * resets layout and flags and then runs createProperties. createProperties turns string keys into
 * enum entries, gathers query parameters and reads the font, color and type flags. Typed getters
 * parse the stored strings on every call. createSQLMetaData builds column metadata on first use
 * and reuses it afterwards.
 */
package wfr.com;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRComponent implements Cloneable, Serializable,
		ComponentInterface {
	private static final long serialVersionUID = -2926302044046636030L;
	/**
	 * This is an immutable shared empty map. A component whose actions point at it must not
	 * receive addEvent calls, because put on it throws UnsupportedOperationException.
	 */
	public static final Map<String, List<WFRAction>> EMPTY_ACTIONS = Collections
			.emptyMap();
	protected int code;
	protected DBConnection db;
	protected int formCode;
	/**
	 * getProperty and the typed getters read this map. setProperty writes to it and also copies
	 * the value into componentProperties under the property's description.
	 */
	protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
	/**
	 * The case-insensitive ordering makes event names that differ only in case share one list.
	 * create replaces this map with the one it is given.
	 */
	protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(
			String.CASE_INSENSITIVE_ORDER);
	/**
	 * top and left are added to POSICAO_Y and POSICAO_X in getY and getX. create resets both to 0.
	 */
	protected int top;
	protected int left;
	protected WFRForm form;
	protected WFRImage image;
	protected String color = "";
	/**
	 * Holds the form's FONTEDEDADOS value. getProperty returns it when the component's own data
	 * source is missing or blank.
	 */
	protected String formConnectionProperty = "";
	protected WebrunProperties componentProperties;
	protected char type;
	/**
	 * Keys are upper-cased column names. The map stays null until createSQLMetaData assigns it,
	 * and containsSQLMetaData checks for that null.
	 */
	protected Map<String, WFRMetaData> SQLMetaData;
	protected String[] tables;
	protected boolean ro;
	protected boolean hidden;
	protected boolean required;
	/**
	 * createProperties sets this from the TIPO text. isCrypt and isPassword combine it with their
	 * property checks.
	 */
	protected boolean cript = false;
	protected WFRField[] fields;
	protected int tab = 1;
	protected boolean onlyManager;
	protected boolean onlyRootManager;
	/**
	 * create replaces this list with a plain ArrayList, and findParameters replaces it again with
	 * whatever WFRData.getParams returns.
	 */
	protected ArrayList<String> parameters = new ArrayListCI<String>();
	/**
	 * getWidth sums the grid widths of these entries when TAMANHO is not set.
	 */
	public void setMetaDatas(WFRMetaData[] metadatas) {
		this.metadatas = metadatas;
	}

	/**
	 * addEvent collects the fields that each added action depends on. canChange treats a field
	 * found here as one that affects this component.
	 */
	protected ArrayList<String> dependentFields = new ArrayListCI<String>();
	protected boolean hasDependence = false;
	private static Logger logger = Logger.getLogger(WFRComponent.class);
	/**
	 * getGenCode adds this offset to small hash values. A non-negative hash therefore yields a
	 * code of at least 90000000.
	 */
	private static final int HIDDEN_FIELDS_INC_VALUE = 90000000;
	protected WFRAppearance.WFRFont font;
	public boolean visible = true;
	protected WFRMetaData[] metadatas;
	/**
	 * getName fills this on its first call. Later changes made through setProperty do not refresh
	 * it.
	 */
	protected String name = null;
public boolean onlyManager() {
	return onlyManager;
}

	/**
	 * Reads NOME once. When NOME is empty, the name becomes the text from a.a followed by the
	 * code, and the result is cached for later calls.
	 */
	public String getName() {
		if (name == null) {
			name = getProperty(ComponentProperty.NOME);
			if (name.length() == 0) {
				name = a.a("") + code;
			}
		}
		return name;
	}



	public WFRAppearance.WFRFont getFont() {
		return font;
	}

	/**
	 * The code comes from the form GUID joined with the CAMPO value. create then receives a fresh,
	 * empty case-insensitive action map, and type keeps its default char value.
	 */
	public WFRComponent(DBConnection db, WFRForm form, WebrunProperties props)
			throws Exception {
		this.code = getGenCode(form, props.getString(ComponentProperty.CAMPO.getDescription()));
		this.form = form;
		this.formCode = form.getCode();
		create(db, form, props, new TreeMap<String, List<WFRAction>>(
				String.CASE_INSENSITIVE_ORDER));
	}

	public String getDescription() {
		// Translation needs form and its system to be set, so this fails on a component built
		// without a form.
		return Functions.translate(this.getProperty(ComponentProperty.DESCRICAO), this.form, this.form.getSystem().getApplicationResources());}
	public String getDescriptionPrincipal() {
		return Functions.translate(this.getProperty(ComponentProperty.DESCRICAO_PRINCIPAL), this.form, this.form.getSystem().getApplicationResources());
	}

	public String getDescriptionSelecionados() {
		return Functions.translate(this.getProperty(ComponentProperty.DESCRICAO_SELECIONADOS), this.form, this.form.getSystem().getApplicationResources());
	}

	public void setReadOnly(boolean ro) {
		this.ro = ro;
	}

	public boolean isReadOnly() {
		return ro;
	}

	public boolean getHidden() {
		return hidden;
	}

	public int getPropertyAsInt(final ComponentProperty property) {
		return getPropertyAsInt(property, 0);
	}

	public String getCodeStr() {
		return String.valueOf(code);
	}

	public WebrunProperties getComponentProperties() {
		return componentProperties;
	}

	/**
	 * The form's non-tabable list is loaded once per form code and cached in the interface's map.
	 * A null or empty list is reloaded on each call. The component is reported as not tabable when
	 * an entry with its code string is found; the match goes through contains and so through
	 * WFRTabableField's equals. An IOException is logged and the result stays true.
	 */
	public Boolean isTabable(HTMLInterface htmlInterface) {
		boolean tabable = true;
		List<WFRTabableField> tabablesFormField;
		tabablesFormField = htmlInterface
				.getTabableFieldMap().get(getForm().getCodeStr());
		try {
			if (tabablesFormField == null
					|| tabablesFormField.isEmpty()) {
				tabablesFormField = new ArrayList<WFRTabableField>();
				WFRTabable tabables = new WFRTabable(htmlInterface);
				tabables.loadTabableFieldMap(tabablesFormField,
						getForm().getCodeStr(), getForm().getSystem()
								.getCode());
				htmlInterface.getTabableFieldMap().put(getForm().getCodeStr(), tabablesFormField);
			}
			WFRTabableField component = new WFRTabableField();
			component.setCodigo(getCodeStr());
			if (tabablesFormField.contains(component))
				tabable = false;
		} catch (IOException e) {
			logger.error(htmlInterface.getUser(), getForm().getSystem().getCode(), e.getMessage(), e);
		}

		return tabable;
	}

	public boolean isMultipleField() {
		// Reports true when splitting CAMPO yields two or more names.
		return getFields().length > 1;
	}

	
	/**
	 * props is empty here, so getGenCode hashes the GUID joined with the text "null" that Java
	 * produces for a null String.
	 */
	public static WFRComponent getComponent(WFRForm form, char type)
			throws Exception {
		Map<ComponentProperty, String> props = new java.util.HashMap<ComponentProperty, String>();
		return new WFRComponent(form, props, type);
	}

	/**
	 * TAMANHO wins when it is set. A missing or empty TAMANHO falls back to the sum of the
	 * metadata grid widths: widths 100 and 50 give 150, and no metadata gives 0. A stored "-1"
	 * takes the same fallback path.
	 */
	public int getWidth() {
		int theWidth = toInt(ComponentProperty.TAMANHO, -1);
		if (theWidth == -1) {
			theWidth = 0;
			if (metadatas != null) {
				for (WFRMetaData metadata : metadatas) {
					theWidth += metadata.getGridWidth();
				}
			}
		}
		return theWidth;

	}

	public int getHeight() {
		return toInt(ComponentProperty.ALTURA);

	}

	/**
	 * Builds a component of type 'Z' whose CAMPO and NOME are both the field name. this.db is
	 * still null when create runs, so the image is built with a null connection. hidden is set
	 * after create because create clears it.
	 */
	public WFRComponent(String field, WFRForm form) throws Exception {
		WebrunProperties props = new WebrunProperties();
		this.code = getGenCode(form, field);
		this.type = 'Z';
		this.form = form;
		this.formCode = form.getCode();
		props.put(ComponentProperty.CAMPO.getDescription(), field);
		props.put(ComponentProperty.NOME.getDescription(), field);
		create(db, form, props, EMPTY_ACTIONS);
		this.hidden = true;
	}

	public WFRForm getForm() {
		return form;
	}
	
	public boolean getDependence(){
		return hasDependence;
	}

	/**
	 * Only the fallback data source changes. A FONTEDEDADOS value stored on the component still
	 * takes precedence.
	 */
	public void defineParentForm(WFRForm form) {
		this.formConnectionProperty = form
				.getProperty(ComponentProperty.FONTEDEDADOS);
	}

	public WFRComponent() {

	}

	/**
	 * Reads three parameter properties. Each is split into lines by Functions.stringToMap, and
	 * each line's value is appended to parameters, so the same name can be added more than once.
	 */
	protected void findMoreParameters() {
		String currentKey;
		if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
			Map<String, String> params = Functions.stringToMap(
					getProperty(ComponentProperty.PARAMETROS), "\n", "");
			Object[] keys = params.values().toArray();
			for (int _t = 0; _t < keys.length; _t++) {
				currentKey = (String) keys[_t];
				// When the text from a.a occurs in the value, only the part after its first
				// occurrence is kept.
				if (currentKey.indexOf(a.a("")) != -1) {
					currentKey = currentKey.substring(currentKey.indexOf(a.a("")) + 1);
				}
				parameters.add(currentKey);
			}

		}
		if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
			Map<String, String> params = Functions.stringToMap(
					getProperty(ComponentProperty.PARAMETROS_PRINCIPAL), "\n", "");
			Object[] keys = params.values().toArray();
			for (int _t = 0; _t < keys.length; _t++) {
				currentKey = (String) keys[_t];
				if (currentKey.indexOf(a.a("")) != -1) {
					currentKey = currentKey.substring(currentKey.indexOf(a.a("")) + 1);
				}
				parameters.add(currentKey);
			}

		}
		if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
			Map<String, String> params = Functions.stringToMap(
					getProperty(ComponentProperty.PARAMETROS_SELECIONADOS), "\n", "");
			Object[] keys = params.values().toArray();
			for (int _t = 0; _t < keys.length; _t++) {
				currentKey = (String) keys[_t];
				if (currentKey.indexOf(a.a("")) != -1) {
					currentKey = currentKey.substring(currentKey.indexOf(a.a("")) + 1);
				}
				parameters.add(currentKey);
			}
		}
		// Trimming after all three loops keeps the list's capacity at its final size.
		parameters.trimToSize();
	}

	/**
	 * The order matters. db must be stored before the image is built, parameters must be reset
	 * before createProperties appends to it, and actions is assigned last. Callers that need
	 * hidden or read-only must set them after this returns.
	 */
	protected void create(DBConnection db, WFRForm form,
			WebrunProperties props, Map<String, List<WFRAction>> actions)
					throws Exception {
		this.db = db;
		this.top = 0;
		this.left = 0;
		this.ro = false;
		this.hidden = false;
		this.formConnectionProperty = form
				.getProperty(ComponentProperty.FONTEDEDADOS);
		this.image = new WFRImage(form.getSystem(), db,
				props.getInt(a.a("")));
		// From here parameters is a plain ArrayList, whose contains compares names with equals, so
		// case counts.
		this.parameters = new ArrayList<String>();
		componentProperties = props;
		createProperties(props);
		this.actions = actions;

	}

	/**
	 * String.split returns at least one element, so an empty CAMPO gives [""] and this method
	 * returns "" through the first branch.
	 */
	public String getField() {
		if (getFields().length > 0) {
			return getFields()[0];

		}
		return "";
	}

	/**
	 * The given map becomes the property map as is, so later setProperty calls also change the
	 * caller's map. No db, image or parameters are set, and the generated code is stored as
	 * formCode too.
	 */
	public WFRComponent(WFRForm form, Map<ComponentProperty, String> props,
			char type) throws Exception {
		this.top = 0;
		this.left = 0;
		this.ro = false;
		this.code = getGenCode(form,
				props.get(ComponentProperty.CAMPO));
		this.formConnectionProperty = form
				.getProperty(ComponentProperty.FONTEDEDADOS);
		this.formCode = this.code;
		this.form = form;
		this.image = null;
		this.type = type;
		this.properties = props;

	}

	/**
	 * Example: if the hash's absolute value is 12345, the code becomes 90012345; a value of
	 * 95000000 is returned unchanged. The same form GUID and field name always give the same code.
	 */
	protected static synchronized int getGenCode(WFRForm form, String fieldName) {
		int valueTmp = Math.abs((form.getGuid() + fieldName).hashCode());
		return (valueTmp < HIDDEN_FIELDS_INC_VALUE) ? valueTmp + HIDDEN_FIELDS_INC_VALUE : valueTmp;
	}

	/**
	 * db and the codes must be set before the two loaders run, because both query through db with
	 * code and formCode. createComponentActions fills this.actions and returns that same map, and
	 * create then assigns it back.
	 */
	public WFRComponent(DBConnection db, WFRForm form, int code, char type)
			throws Exception {
		this.code = code;
		this.type = type;
		this.formCode = form.getCode();
		this.db = db;
		this.form = form;
		WebrunProperties props = createComponentProperties();
		create(db, form, props, createComponentActions());

	}

	public void setDependence(boolean hasDep) {
		hasDependence = hasDep;

	}

	public boolean getPropertyAsBool(final ComponentProperty property,
			boolean defaultValue) {
		// The null default lets a missing entry be told apart from a stored value. A missing or
		// blank value yields defaultValue.
		final String str = getProperty(property, null);
		if (str == null || str.trim().length() == 0) {
			return defaultValue;
		}
		return (str.trim().equalsIgnoreCase(""));
	}

	public boolean containsSQLMetaData(String name) {
		// Names are upper-cased to match the keys that createSQLMetaData stores.
		return (SQLMetaData != null && SQLMetaData.containsKey(name
				.toUpperCase()));
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isCrypt() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("");
	}

	public boolean isRequired() {
		return required;
	}

	
	/**
	 * Replaces the whole list with parameters found in SQL alone, dropping any gathered from the
	 * other parameter properties.
	 */
	public void findParameters() {
		parameters = (ArrayList<String>) WFRData
				.getParams(getProperty(ComponentProperty.SQL));
	}

	public boolean isPassword() {
		return cript
				|| getProperty(ComponentProperty.CRIPTOGRAFADO).trim().equalsIgnoreCase("")
				|| getProperty(ComponentProperty.SENHA).trim().equalsIgnoreCase("");
	}

	public String getProperty(final ComponentProperty property) {
		return getProperty(property, "");
	}

	protected int toInt(final ComponentProperty property) {
		return toInt(property, 0);

	}

	/**
	 * Each row gives one property. The key is trimmed and the value is kept as read. The result
	 * set is closed in finally even when reading fails.
	 */
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties props = new WebrunProperties();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
					a.a(""),code, formCode);
			while (rs.next()) {
				props.put(rs.getString(a.a("")).trim(), rs.getString(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}

		return props;

	}

	public void setTables(String[] schemaTables) {
		this.tables = schemaTables;

	}

	public int getPropertyAsInt(final ComponentProperty property,
			int defaultValue) {
		// Surrounding blanks are trimmed, so " 42 " gives 42. Non-numeric text such as "12px"
		// throws NumberFormatException.
		final String str = getProperty(property, null);
		if (str == null || str.trim().length() == 0) {
			return defaultValue;
		}
		return Integer.parseInt(str.trim());
	}

	public void setOnlyManager(boolean onlyManager) {
		this.onlyManager = onlyManager;
	}

	public String[] getTables() {
		return tables;

	}

	public List<String> getDependentFields() {
		return dependentFields;
	}

	/**
	 * Returns true as soon as one non-blank parameter does not match Criteria.COMPONENT_PATTERN.
	 * Blank or null entries are skipped, and an empty list gives false.
	 */
	public boolean hasDBAwareParamsDependence() {
		boolean result = false;
		for (Iterator iterator = getParameters().iterator(); iterator.hasNext();) {
			String fieldName = (String) iterator.next();
			if (fieldName != null && fieldName.trim().length() > 0) {
				Matcher m = Criteria.COMPONENT_PATTERN.matcher(fieldName.trim());
				if (!m.find()) {
					result = true;
					break;
				}
			}
		}
		return result;

	}

	public boolean isDBAware() {
		// A component with no CAMPO splits to [""], so it counts as not DB-aware.
		return getFields()[0].length() > 0;

	}

	public String getProperty(final ComponentProperty property,
			final String defaultValue) {
		// The data source is the one property with a fallback: when the component's own value is
		// null or blank, the form's value is returned instead.
		if (property == ComponentProperty.FONTEDEDADOS) {
			String str = properties.get(property);
			if (str != null && str.trim().length() != 0) {
				return str;
			}
			return formConnectionProperty;
		}
		final String value = properties.get(property);
		// Other properties return defaultValue only when the key is absent. A stored empty string
		// is returned as is.
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	
	public boolean isEnabled() {
		// A missing or blank HABILITADO counts as enabled.
		String property = getProperty(ComponentProperty.HABILITADO)
				.trim().toLowerCase();
		if (property.length()==0)
			return true;
		return property
				.equals("");
	}

	public boolean isVisible() {
		String property = getProperty(ComponentProperty.VISIVEL)
				.trim().toLowerCase();
		if (property.length()==0)
			return true;
		return property
				.equals("");
	}

	public double getPropertyAsDouble(final ComponentProperty property) {
		return getPropertyAsDouble(property, 0.0);
	}

	public boolean getPropertyAsBool(final ComponentProperty property) {
		return getPropertyAsBool(property, false);
	}

	protected Map<String, List<WFRAction>> createComponentActions()
			throws Exception {
		ResultSet rs = null;
		try {
			// Each action row leads to a second query for that action's properties, keyed by an
			// int column of the row, formCode, code and a string column. Each nested result set is
			// closed in its own finally.
			rs = db.getResultSetParameterized(
					a.a(""), code, formCode);
			while (rs.next()) {
				WebrunProperties props = new WebrunProperties();
				ResultSet rsProps = null;
				try {
					rsProps = db.getResultSetParameterized(
							a.a(""), rs.getInt(a.a("")),
							formCode, code, rs.getString(a.a("")));
					while (rsProps.next()) {
						props.put(rsProps.getString(a.a("")),
								rsProps.getString(a.a("")));
					}
				} finally {
					DBConnection.close(rsProps);
				}
				boolean addAction = true;
				// rule actions are only kept when the referenced rule exists
				if (ActionType.getByCode(rs.getInt(a.a(""))) == ActionType.EXECUTE_RULE) {
					ResultSet rsRule = null;
					try {
						rsRule = db.getResultSetParameterized(a.a(""),
								props.getString(a.a("")));

						if (rsRule.next()) {
							// When the rule exists, a value from the rule row is added to the
							// action's properties before the action is built.
							props.put(a.a(""), rsRule.getString((a.a(""))));
						} else {
							addAction = false;
						}

					} finally {
						DBConnection.close(rsRule);
					}
				}
				if (addAction) {
					final WFRAction action = new WFRAction(ActionType
							.getByCode(rs.getInt(a.a(""))),
									rs.getString(a.a("")), props);
					// addEvent files the action under the row's event name and also gathers its
					// dependent fields.
					addEvent(rs.getString(a.a("")), action);
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		// Returns the field itself rather than a copy, so the caller and this component share one
		// map.
		return actions;
	}

	public List<WFRAction> getActions(String eventType) {
		// Returns null when no action is registered for the event.
		return actions.get(eventType);
	}

	public int getY() {
		return toInt(ComponentProperty.POSICAO_Y) + top;
	}

	public void setDataFields(WFRField[] dataFields) {
		this.fields = dataFields;

	}

	public double getPropertyAsDouble(final ComponentProperty property,
			double defaultValue) {
		// Follows the same rule as getPropertyAsInt: missing or blank gives the default, and the
		// rest is trimmed and parsed.
		final String str = getProperty(property, null);
		if (str == null || str.trim().length() == 0) {
			return defaultValue;
		}
		return Double.parseDouble(str.trim());
	}

	public boolean hasFormReference() {
		// Requires CODIGO_FORM to be present and non-empty.
		return getProperty(ComponentProperty.CODIGO_FORM).length() != 0
				&& !getProperty(ComponentProperty.CODIGO_FORM).equals("");
	}

	/**
	 * Changing a property does not refresh the cached name or SQL metadata.
	 */
	public void setProperty(ComponentProperty property, String value) {
		if (properties == null) {
			properties = new HashMap<ComponentProperty, String>();
		}
		properties.put(property, value);
		if (componentProperties != null) {
			componentProperties.put(property.getDescription(), value);
		}
	}

	/**
	 * Creates the event's list on its first action. dependentFields can collect duplicates and is
	 * trimmed after every addition.
	 */
	public void addEvent(String event, WFRAction action) {
		List<WFRAction> eventActions;
		if ((eventActions = actions.get(event)) == null) {
			eventActions = new ArrayList<WFRAction>();
			actions.put(event, eventActions);
		}
		eventActions.add(action);
		dependentFields.addAll(action.getDependentFields());
		dependentFields.trimToSize();

	}

	public WFRField getDataField(String field) {
		// The comparison is exact and case-sensitive. Without a match the first data field is
		// returned, and fields must already be set or the loop throws NullPointerException.
		for (WFRField dataField : fields) {
			String trimmedField = dataField.getField();
			if (trimmedField.equals(field)) {
				return dataField;
			}
		}
		return getDataField();
	}
	

	/**
	 * A field counts when it is among the dependent fields or equals one of the CAMPO names
	 * ignoring case. Components of type 'Z', such as those built from a bare field name, never
	 * report a change.
	 */
	public boolean canChange(String field) {
		boolean depends = dependentFields.contains(field);
		for (String comFieldName : getFields()) {
			depends = depends || comFieldName.equalsIgnoreCase(field);
		}
		return type != 'Z' && depends;
	}

	public void setTab(int i) {
		tab = i;
	}

	public int getTab() {
		return tab;
	}

	public char getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public String[] getFields() {
		// String.split reads the text from a.a as a regular expression.
		return getProperty(ComponentProperty.CAMPO).split(a.a(""));
	}

	public int getSQLTypeProperty() {
		return toInt(ComponentProperty.TIPO_SQL, 0);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public WFRMetaData getSQLMetaData(String field) {
		return SQLMetaData.get(field.toUpperCase());
	}

	/**
	 * The map is built once and reused even if SQL changes later. An empty SQL gives an empty map.
	 * When SQL is set but db is null, the field stays null so a later call can try again.
	 */
	public Map<String, WFRMetaData> createSQLMetaData(DBConnection db) {
		String property = "";
		if (SQLMetaData == null) {
			if (getProperty(ComponentProperty.SQL).length() == 0) {
				SQLMetaData = new TreeMap<String, WFRMetaData>(
						String.CASE_INSENSITIVE_ORDER);
			} else {
				if (db != null) {
					SQLMetaData = new TreeMap<String, WFRMetaData>(
							String.CASE_INSENSITIVE_ORDER);
					try {
						String db_connection = getProperty(ComponentProperty.FONTEDEDADOS);
						// The parameter is replaced by the connection for the component's data
						// source, and all column queries below use it.
						db = db.getDBConnection(db_connection);
						property = getProperty(ComponentProperty.SQL);
						ResultSet rs = db.getResultSet4Metadata(property);

						try {
							for (int i = 1; i <= rs.getMetaData()
									.getColumnCount(); i++) {
								// Binary columns are skipped and never get a metadata entry.
								if (!WFRData.isBinary(rs, rs.getMetaData()
										.getColumnName(i))) {
									WFRField f;
									// With a named data source, the connection name is prepended
									// to the table name when looking up the system field.
									if (db_connection.length() > 0) {
										f = form.getSystem()
												.getField(
														rs.getMetaData()
																.getSchemaName(
																		i),
														db_connection
																+ ""
																+ rs.getMetaData()
																		.getTableName(
																				i),
														rs.getMetaData()
																.getColumnName(
																		i));
									} else {
										f = form.getSystem()
												.getField(
														rs.getMetaData()
																.getSchemaName(
																		i),
														rs.getMetaData()
																.getTableName(
																		i),
														rs.getMetaData()
																.getColumnName(
																		i));
									}
									String description = rs.getMetaData()
											.getColumnName(i);
									// Uses the system field's description when one is found, and
									// the raw column name otherwise.
									if (f != null) {
										description = f.getDescription();
									}
									WFRMetaData metadata = new WFRMetaData(rs
											.getMetaData().getColumnName(i),
											description, rs.getMetaData()
													.getColumnDisplaySize(i),
											getProperty(ComponentProperty.SQL), rs, db_connection);

									metadata.setDataType(form.getSystem(), rs);
									SQLMetaData.put(rs.getMetaData()
											.getColumnName(i).toUpperCase(),
											metadata);
								}
							}
						} finally {
							DBConnection.close(rs);
						}
					} catch (Exception e) {
						logger.info("", getForm().getSystem()
								.getCode(), property);
						logger.error("", getForm().getSystem()
								.getCode(), e);
					}

				}
			}
		}
		return SQLMetaData;
	}

	public WFRField getDataField() {
		// Returns null when fields is unset or empty.
		if (fields != null && fields.length > 0) {
			return fields[0];
		}
		return null;
	}

	public WFRMetaData[] getMetaDatas() {
		return metadatas;
	}

	public WFRField[] getDataFields() {
		return fields;
	}

	public int getX() {
		return toInt(ComponentProperty.POSICAO_X) + left;
	}

	public void setOnlyRootManager(boolean onlyRootManager) {
		this.onlyRootManager = onlyRootManager;
	}

	public boolean onlyRootManager() {
		return this.onlyRootManager;

	}

	public Map<String, List<WFRAction>> getAllActions() {
		return actions;
	}

	public List<String> getParameters() {
		return parameters;

	}

	public String getColor() {
		return color;
	}

	protected int toInt(final ComponentProperty property, final int defaultValue) {
		// Unlike getPropertyAsInt, the text is not trimmed, so " 5" throws NumberFormatException.
		// The map is read directly, so the data-source fallback of getProperty does not apply.
		String number = properties.get(property);
		if (number == null || number.length() == 0) {
			number = "" + defaultValue;
		}
		return Integer.parseInt(number);
	}
	
	/**
	 * Keys with no matching ComponentProperty are skipped. findMoreParameters runs last because it
	 * reads properties that this loop stores.
	 */
	private void createProperties(WebrunProperties props) throws Exception{
		Iterator i = props.keySey().iterator();
		while (i.hasNext()) {
			String prop = (String) i.next();
			ComponentProperty conv = ComponentProperty.getByDescription(prop);
			if (conv == null) {
				continue;
			}
			properties.put(conv, props.getString(prop));
			if (prop.equalsIgnoreCase("SQL")) {
				parameters.addAll(WFRData.getParams(props.getString(prop)));
			}
			// This key and the next also feed their values to WFRData.getParams, adding more names
			// to parameters.
			if (prop.equalsIgnoreCase(a.a(""))) {
				parameters.addAll(WFRData.getParams(props.getString(prop)));
			}
			if (prop.equalsIgnoreCase(a.a(""))) {
				parameters.addAll(WFRData.getParams(props.getString(prop)));
			}
			if (prop.equalsIgnoreCase(a.a(""))) {
				// A font is parsed only for the key named by a.a. When it matches the default
				// appearance, font ends up null.
				font = WFRAppearance.getFont(props
						.getString(prop));
				// a font equal to the default appearance is not kept
				if (font != null && font.FONT.length() > 0
						&& font.FONT.equals(a.a("")) && font.SIZE.length() > 0
						&& font.SIZE.equals(a.a("")) && font.COLOR != null && font.COLOR.length()==0
						&& !font.BOLD && !font.ITALIC && !font.STRIKEOUT
						&& !font.UNDERLINE)
					font = null;
			}
			if (prop.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
				color = WFRAppearance.getColor(props
						.getString(prop));
				// An empty color becomes null, so getColor can return null even though the field
				// starts as "".
				if (color != null && color.length() == 0)
					color = null;
			}
			if (prop.equalsIgnoreCase(ComponentProperty.TIPO.getDescription()) && props.getString(prop) != null && props.getString(prop).startsWith(""))
			{
				// Each of the three flags is true when the TIPO text contains the marker text
				// returned by a.a for that flag.
				cript = props.getString(prop).contains(a.a(""));
				onlyRootManager = props.getString(prop).contains(a.a(""));
				onlyManager = props.getString(prop).contains(a.a(""));
			}
		}
		findMoreParameters();

	}

}
