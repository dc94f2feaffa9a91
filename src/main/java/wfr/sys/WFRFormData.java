package wfr.sys;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.util.Functions;

/**
 * A form's record being inserted, edited or deleted: its fields and values, the parameters of the SQL that
 * WFRData builds from them, and the form's triggers and rules run on it.
 */
public class WFRFormData {

	/** A field of the record. Changed fields go into the INSERT or UPDATE; autoincrement ones never do. */
	public static class FormFieldItem {
		public String field;
		public Object value;
		public WFRComponent component;
		public boolean autoinc;
		public boolean changed;
	}

	private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
	private WFRResultSet rs;
	private HttpServletRequest request;
	private WFRForm form;
	private WFRData data;
	private PrintWriter out;
	private String sql;
	private boolean cached;
	private boolean developmentMode;

	public WFRFormData() {
	}

	public WFRFormData(WFRResultSet rs, HttpServletRequest request, WFRForm form, WFRData data, PrintWriter out) {
		this.rs = rs;
		this.request = request;
		this.form = form;
		this.data = data;
		this.out = out;
	}

	public void add(String field, Object value, WFRComponent component) throws SQLException {
		add(field, value, component, false);
	}

	public void add(String field, Object value, WFRComponent component, boolean changed) throws SQLException {
		FormFieldItem item = new FormFieldItem();
		item.field = field;
		item.value = value;
		item.component = component;
		item.changed = changed;
		// autoinc holds only when the result set has the column and its metadata marks it
		// autoincrement. With no result set it is false.
		item.autoinc = this.rs != null && WFRData.hasColumn(field, this.rs) && this.rs.getMetaData().isAutoIncrement(this.rs.findColumn(field));
		this.items.add(item);
	}

	public void changeValue(String field, Object value) throws SQLException {
		changeValue(field, value, true);
	}

	/** Sets a field's value (adding the field if the record lacks it); changed marks it for the SQL. */
	public void changeValue(String field, Object value, boolean changed) throws SQLException {
		// Fields match ignoring case.
		FormFieldItem item = getItem(field);
		if (item == null) {
			List<WFRComponent> components = this.form != null ? this.form.getComponentsByField2(field) : null;
			// A new field takes the first component bound to it, or none. A field with no
			// component always goes into getValues, changed or not.
			add(field, value, components != null && components.size() > 0 ? components.get(0) : null, changed);
		} else {
			item.value = value;
			// changed never goes back to false here: once a field is changed, a later call with
			// false keeps it changed.
			item.changed = item.changed || changed;
		}
	}

	public boolean contains(String field) {
		return getItem(field) != null;
	}

	/** The value of the first of the fields the record holds. */
	public Object getValue(String... fields) {
		// Fields are tried in order. A held field whose value is null answers null without trying
		// the rest.
		for (String field : fields) {
			FormFieldItem item = getItem(field);
			if (item != null)
				return item.value;
		}
		return null;
	}

	public List<FormFieldItem> getItems() {
		return this.items;
	}

	/** The values setParams gives, in order: those of the changed fields, then the keys WFRData adds for a WHERE. */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		// Items follow the order they were added, which must match the placeholders of the SQL.
		// Items with no component go in even when unchanged.
		for (FormFieldItem item : this.items)
			if (!item.autoinc && (item.changed || item.component == null))
				values.add(item.value);
		return values;
	}

	public void setParams(PreparedStatement statement, StringBuffer log) throws SQLException {
		Functions.setParams(statement, getValues(), log);
	}

	/** The autoincrement field, which receives the generated key; taken from the result set when no component shows it. */
	public FormFieldItem getAutoincField() throws SQLException {
		for (FormFieldItem item : this.items)
			if (item.autoinc)
				return item;
		// Only the first autoincrement column is taken; a second call finds the added item in the
		// loop above.
		if (this.rs != null) {
			ResultSetMetaData meta = this.rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				if (meta.isAutoIncrement(i)) {
					add(meta.getColumnName(i), null, null, false);
					return this.items.get(this.items.size() - 1);
				}
		}
		return null;
	}

	public String getSQL() {
		return this.sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/** The INSERT of a record kept in the cache: to the database every field of it is new. */
	public String getInsertSQL() throws Exception {
		// This sets changed on every field for good, so later calls to getValues include all of
		// them.
		for (FormFieldItem item : this.items)
			item.changed = true;
		return this.data.getInsertSQL(this.form, this.rs, this);
	}

	/** The record's values from the request: what the form's components post. */
	public void fill() throws Exception {
		load(null, false, true);
	}

	/** The record's values from the current row of the result set. */
	public void fill(WFRResultSet rs) throws Exception {
		load(rs, false, false);
	}

	/** The record's values from the current row; with fromRequest, a value the request posts for a component goes first. */
	public void fill(CachedResultSet rs, boolean changed, boolean fromRequest) throws Exception {
		load(rs, changed, fromRequest);
	}

	private void load(WFRResultSet source, boolean changed, boolean fromRequest) throws Exception {
		// Fields already held are skipped, so values set before load win, and a field shared by
		// two components is taken from the first.
		for (WFRComponent c : this.form.getMainComponents())
			for (String field : c.getFields()) {
				if (field.length() == 0 || contains(field))
					continue;
				// The posted value is looked up by the component's code.
				String posted = fromRequest && this.request != null ? this.request.getParameter(a.a("") + c.getCode()) : null;
				if (posted != null) {
					posted = Functions.fromISOtoBASE(posted).trim();
					if (c.isMultipleField())
						posted = Functions.extractCompositeValue(posted).get(field);
					add(field, c.getDataField(field).getDataType().getUpdateObjectValue(posted, true), c, changed);
				} else if (source != null && WFRData.hasColumn(field, source))
					add(field, source.getObject(field), c, changed);
			}
	}

	/** Writes the record's values into the result set's current row. */
	public void updateResultSet() throws SQLException {
		for (FormFieldItem item : this.items)
			update(this.rs, item);
	}

	/** Writes the fields a rule changed into the form's result set; answers the components that show them. */
	public List<WFRComponent> updateResultSetWithChanged(WFRData data) throws Exception {
		// With no result set of its own, the form's stored result set is the one written.
		WFRResultSet target = this.rs != null ? this.rs : (WFRResultSet) data.getFormResultSet(this.form.getCodeStr());
		List<WFRComponent> components = new ArrayList<WFRComponent>();
		for (FormFieldItem item : this.items)
			if (item.changed) {
				update(target, item);
				// Each component is listed once, even when it shows several changed fields.
				for (WFRComponent c : this.form.getComponentsByField2(item.field))
					if (!components.contains(c))
						components.add(c);
			}
		return components;
	}

	private static void update(WFRResultSet target, FormFieldItem item) throws SQLException {
		// Skipped when there is no target, the target lacks the field, or the value is a
		// Criteria.AutoincValue.
		if (target == null || !WFRData.hasColumn(item.field, target) || item.value instanceof Criteria.AutoincValue)
			return;
		Object value = Data.getObject(item.value);
		// Byte arrays go through updateBytes; every other value goes through updateObject.
		if (value instanceof byte[])
			target.updateBytes(item.field, (byte[]) value);
		else
			target.updateObject(item.field, value);
	}

	public Variant executeRule(String event) throws Exception {
		return executeRule(event, true);
	}

	/**
	 * Runs the form's rules for the event, giving each input the record's field of its name; answers the last
	 * result. With checkCached nothing runs while the record waits in the cache: the cache runs them when applied.
	 */
	public Variant executeRule(String event, boolean checkCached) throws Exception {
		Variant result = null;
		// With no form, or a cached record under checkCached, no rule runs and null is answered.
		List<WFRAction> actions = this.form != null && !(checkCached && this.cached) ? this.form.getActions(event) : null;
		if (actions != null)
			for (WFRAction action : actions)
				if (action.isRule()) {
					// Each rule gets its own client.
					WFRRuleClient client = new WFRRuleClient(this.form.getSystem(), this.data, this.out, this.request);
					WFRRule rule = this.form.getSystem().getRuleManager().getRuleClass(action.getParam(a.a("")), client, this.data.connection(), this, this.developmentMode);
					String[] inputs = rule.getInputNames();
					Variant[] params = new Variant[inputs.length];
					for (int i = 0; i < inputs.length; i++) {
						Object value = getValue(inputs[i]);
						// An input with no field of its name, or a null value, passes
						// VARIANT_NULL.
						params[i] = value == null ? Variant.VARIANT_NULL : VariantPool.get(value);
					}
					// Only the last rule's result is kept.
					result = rule.execute(params);
				}
		return result;
	}

	public boolean executeTrigger(String trigger) throws Exception {
		return executeTrigger(trigger, true);
	}

	/** Runs the table's stored procedure named by the suffix (WFRData.execTriggerBefore); with checkCached, not while cached. */
	public boolean executeTrigger(String trigger, boolean checkCached) throws Exception {
		// A cached record counts as success without running the procedure.
		if (checkCached && this.cached)
			return true;
		// The procedure name is the form's table name followed by trigger.
		return this.data.execTriggerBefore(this.form, this, this.form.getTable() + trigger, true);
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public WFRForm getForm() {
		return this.form;
	}

	public WFRResultSet getResultSet() {
		return this.rs;
	}

	private FormFieldItem getItem(String field) {
		for (FormFieldItem item : this.items)
			if (item.field.equalsIgnoreCase(field))
				return item;
		return null;
	}
}
