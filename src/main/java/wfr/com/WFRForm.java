/*
 * Models a data-entry form: it loads the form's settings from a property set, builds
 * case-insensitive indexes of its components, tabs and fields, and reads column metadata from the
 * form's SQL to decide which components are editable, required, masked or keyed. Both constructors
 * first create empty collections; the three-argument one then asks the subclass for the properties
 * and runs create, which calls the subclass for the component list, indexes it with
 * createComponents, and runs analizeFields when SQL is present or analizeComponents otherwise.
 * After that, create runs checkDependences, adds the search tab, sorts the tabs and builds the JS
 * rule manager. Grid and detail sub-forms are loaded lazily, once, by processRecursiveForms. Field
 * and name indexes join the field or name, the value of a.a and a form code, so one map can hold
 * entries from several forms.
 */
package wfr.com;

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
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * The abstract hooks createFormProperties and createComponentsList are called from this class's
 * constructor through create, so by Java rules a subclass's own field initializers have not yet
 * run when those hooks execute.
 */
public abstract class WFRForm implements Serializable,ComponentInterface{

	private static final long serialVersionUID = 3790900546304204151L;
	private static Logger logger = Logger.getLogger(WFRForm.class);
	/**
	 * reportCode starts at -1 in both constructors, and create overwrites it; height keeps the
	 * stored value, and getHeight subtracts 35 from it.
	 */
	protected int code,posX,posY,width,height,reportCode;
	/**
	 * create sets both from the first character of their property strings; type stays '\0' when
	 * its string is null or empty, and creationType stays '\0' when its string is null.
	 */
	protected char creationType,type;
	/**
	 * Both start as case-insensitive maps keyed by field name, and create replaces them with
	 * whatever Functions.stringToMap returns; analizeFields uses them to give data fields a
	 * default value and a format mask.
	 */
	protected Map<String, String> defaults,masks;
	/**
	 * SQL is never null after create, which turns a missing value into "" and also clears it when
	 * it matches the pattern checked there; an empty SQL sends the form to analizeComponents
	 * instead of analizeFields.
	 */
	protected String SQL,description,table,guid,color,codeStr;
	/**
	 * gFields, sFields and pKeys hold the grid, search and key column names that analizeFields
	 * turns into gridFields, searchFields and primaryKeys; analizeFields rewrites their entries
	 * with the column names the driver reports.
	 */
	protected List<String> parameters,updatable,fieldsToUpdate,gFields,sFields,pKeys,keyFields;
	/**
	 * Metadata for every non-binary column of the SQL result; allFieldsMap indexes the same
	 * objects by column name.
	 */
	protected List<WFRMetaData> allFields;
	protected List<WFRMetaData> primaryKeys;
	protected List<WFRMetaData> searchFields;
	protected List<WFRMetaData> gridFields;
	/**
	 * Key is field, a.a value and form code; addComponent registers both a component's fields and
	 * its parameters here.
	 */
	protected Map<String, List<WFRComponent>> componentsByField;
	/**
	 * Same key format as componentsByField, but only a component's fields are registered, never
	 * its parameters.
	 */
	protected Map<String, List<WFRComponent>> componentsByField2;
	protected Map<String, WFRMetaData> allFieldsMap;
	/**
	 * ownComponents holds every non-'F' component in the order createComponents adds it, followed
	 * by the components analizeFields generates for unbound columns; addComponent itself never
	 * appends to it, so callers do.
	 */
	protected List<WFRComponent> ownComponents, mainCom, invisibles,screenEditables,mainImages;
	/**
	 * Filled in analizeFields with components that are not read-only and have a field listed in
	 * updatable.
	 */
	protected ArrayList<WFRComponent> editables;
	/**
	 * Analysis collects problems here instead of throwing, as formatted HTML errors or plain
	 * messages, so a form can still be built when some columns fail.
	 */
	protected List<Object> errors;
	/**
	 * Event name to actions, compared case-insensitively; createComponents copies in the actions
	 * of the form component.
	 */
	protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Keyed by String.valueOf of the component code, so a later component with the same code
	 * replaces the earlier one; iteration follows string order, so "10" comes before "9".
	 */
	protected Map<String, WFRComponent> components;
	protected Map<String, WFRComponent> componentsByName;
	protected Map<String, WFRTab> tabs;
	protected List<WFRTab> sortedTabs;
	/**
	 * Guards processRecursiveForms so the sub-form lists are built at most once after a run that
	 * completes.
	 */
	private boolean formsProcessed;
	/**
	 * Maps each detail sub-form to the 'D' component that embeds it; filled only by
	 * processRecursiveForms.
	 */
	protected Map<WFRForm,WFRComponent> details;

	/**
	 * The first component of type 'F' in the list passed to createComponents; getProperty returns
	 * "" while it is null.
	 */
	protected WFRComponent formComponent;
	

	protected DBConnection db;

	protected Resources resources;
	
	protected WebrunProperties formProperties;

	/**
	 * addComponent uses this tab name for a component that has none, and each addComponent call
	 * updates it, so components without a tab go to the tab used most recently.
	 */
	public String lastTabCreated;

	protected WFRSystem sys;

	protected List<WFRForm> grids,subForms,recursiveGrids,recursiveSubForms;
	/**
	 * create sets each flag to true when its property is greater than zero; img_save_more and
	 * img_log start as true and change only when their property key is present.
	 */
	protected boolean img_include,img_alter,img_delete,img_save,img_cancel,img_update,img_util,img_exit,img_print,img_help,img_next,img_last,img_first,img_previous,img_save_more,img_log;
	
	protected boolean onlyManager;
	protected boolean onlyRootManager;
	protected boolean isSystemMainForm;
	protected boolean redoAccess;
	
	/**
	 * Stays null unless create takes its external-form branch, which fills it either from a
	 * property or from the server rules found in actions.
	 */
	protected List<String> externalFormDependentRules;
	
	/**
	 * Transient, so after deserialization this is null until createJSManager runs again.
	 */
	protected transient WFRRuleJSManager ruleJSManager;
	/**
	 * analizeFields sets this when any own component reports isCrypt; it is never reset to false.
	 */
	protected boolean hasCrypt;
	/**
	 * Both minimum-area values are computed on the first call that finds them at zero or below,
	 * then cached.
	 */
	protected int componentsMinAreaHeight;
	protected int componentsMinAreaWidth;
	protected boolean logable;

	/**
	 * Starts as true and is overridden in create only when its property key is present.
	 */
	protected boolean img_default_values;
	
	public boolean getIMGDefaultValues(){
		return img_default_values;
	}
	
	/**
	 * Triggers the one-time loading of sub-forms; an exception during loading is printed, and the
	 * list is returned as far as it was filled.
	 */
	public List<WFRForm> getRecursiveGrids() {
		try {
			processRecursiveForms();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recursiveGrids;
	}

	public boolean getIMGExit() {
		return img_exit;
	}

	public boolean redoAccess() {
		return redoAccess;
	}

	public boolean getIMGPrint() {
		return img_print;
	}

	/**
	 * processRecursiveForms already removes duplicates, so this returns the same list as
	 * getRecursiveGrids.
	 */
	public List<WFRForm> getRecursiveDistinctGrids() {
		return getRecursiveGrids();
	}

	public int getReportCode() {
		return reportCode;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	/**
	 * Resolved from the COR property on first use and cached; a null result is looked up again on
	 * the next call.
	 */
	public String getColor() {
		if(color==null){
			color=WFRAppearance.getColor(getProperty(ComponentProperty.COR));
		}
		return color;
	}

	/**
	 * Walks f and then its sub-forms depth-first, adding each screen-editable component whose
	 * field plus form code has not been seen; the forms list is shared across the recursion so
	 * keys stay unique across all forms. A component with two unseen fields is added once per such
	 * field.
	 */
	private void fillComponents(List<WFRComponent> list, List<String> forms, WFRForm f) {
		List<WFRComponent> components = f.getScreenEditableComponents();
		if (components!=null && !components.isEmpty()) {
			for (WFRComponent com : components) {
				String[] saFields = com.getFields();
				for (String sField : saFields) {
					String key = sField + a.a("") + com.getForm().getCode();
					if (!forms.contains(key)) {
						forms.add(key);
						list.add(com);
					}
				}
			}
		}
		// getSubForms is filled only by processRecursiveForms, so sub-forms are visited only if
		// that loading already ran for f.
		if(f.hasSubForms()){
			for		(WFRForm sub	:	f.getSubForms())
					fillComponents(list, forms, sub);
		}
		
	}

	/**
	 * Example: a stored height of 500 gives 465.
	 */
	public int getHeight() {
		return height-35;
	}

	public String getCodeStr() {
		return codeStr;
	}

	public List<WFRComponent> getOwnComponents() {
		return ownComponents;
	}

	public List<String> getFieldsToUpdate() {
		return fieldsToUpdate;
	}

	public boolean getIMGAlter() {
		return img_alter;
	}

	public boolean getIMGUtil() {
		return img_util;
	}

	public boolean getIMGLast() {
		return img_last;
	}

	public List<WFRComponent> getAllComponents() {
		return ownComponents;
	}

	public String getDescription() {
		// The stored description is translated on every call with the system's application
		// resources; setDescription stores the raw text.
		return Functions.translate(description, this, getSystem().getApplicationResources());
	}

	public boolean getIMGPrevious() {
		return img_previous;
	}

	/**
	 * The two adjustments for a missing tab bar cancel out when navigation is on. With getHeight
	 * at 465: navigation on gives 465 with or without tabs, navigation off with tabs gives 423,
	 * and navigation off without tabs gives 403.
	 */
	public int getWindowHeight() {
		int h = getHeight();
		boolean nav = Functions.stringToBoolean(getProperty(ComponentProperty.NAVEGACAO));
		if (!nav){
			h-=42;
		}
		boolean abas = Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
		if (!abas){
			h-=20;
		}
		if (nav && !abas){
			h+=20;
		}
		return h;
	}

	public boolean getLogable() {
		return logable;
	}

	/**
	 * Writes to the form component, when one exists, and also to formProperties under the
	 * property's description, so both views stay in step.
	 */
	public void setProperty(ComponentProperty name, String value){
		if(formComponent!=null)
			formComponent.setProperty(name, value);
		formProperties.put(name.getDescription(), value);
	}


	/**
	 * The form counts as external when either its guid or its codeStr appears in the system's
	 * external form list.
	 */
	public boolean isExternal() {
		return (sys.getExternalForms().contains(getGuid())||	sys.getExternalForms().contains(getCodeStr()));
	}

	/**
	 * Empty field names are skipped. The key uses the code of the component's own form rather than
	 * this form's code, and a component is stored only once per key. The cast is valid because
	 * lists in this map are created here as ArrayList.
	 */
	protected void addComponentByField(WFRComponent component, String field){
		if(field.length()>0){
			field = field + a.a("") + component.getForm().getCode();
			ArrayList<WFRComponent> list = null;
			if(componentsByField.containsKey( field))
				list = (ArrayList<WFRComponent>) componentsByField.get( field);
			else{
				list = new ArrayList<WFRComponent> ();
				componentsByField.put( field, list);
			}
			if(!list.contains(component))
				list.add(component);
			list.trimToSize();
		}
	}
	
	/**
	 * Same lazy loading as getRecursiveGrids, returning the detail sub-forms and their own detail
	 * sub-forms.
	 */
	public List<WFRForm> getRecursiveSubForms() {
		try {
			processRecursiveForms();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recursiveSubForms;
	}

	public void setOnlyManager(boolean onlyManager) {
		this.onlyManager = onlyManager;
	}

	public boolean getIMGDelete() {
		return img_delete;
	}

	/**
	 * Takes the largest y plus height over all components and adds 20 when tabs are shown.
	 * Example: a component at y 100 with height 30 on a tabbed form gives 150. A form without
	 * components yields 0, so it is recomputed on every call.
	 */
	public int getComponentsMinAreaHeight() {
		if(componentsMinAreaHeight<=0){
			int h = 0;
			boolean abas = Functions.stringToBoolean(getProperty(ComponentProperty.ABAS));
			for (String componentName : getComponents().keySet()){
			h = getComponent(componentName).getHeight()+getComponent(componentName).getY();
			if(abas)
				h +=20;
			if (h>componentsMinAreaHeight)
				componentsMinAreaHeight=h;
			}
		}
		return componentsMinAreaHeight;
	}

	/**
	 * Looks up the field-only index with this form's code and returns an immutable empty list when
	 * nothing is registered.
	 */
	public List<WFRComponent> getComponentsByField2(String field) {
		List<WFRComponent> list = componentsByField2.get(field + a.a("") + getCode());
		if (list == null)
			list = Collections.emptyList();
		return list;
	}

	public List<WFRMetaData> getPrimaryKeys() {
		return primaryKeys;
	}

	/**
	 * Registers a component in a tab, creating the tab on first use, and in the field, parameter,
	 * name and code indexes. Parameters go only into componentsByField, not into
	 * componentsByField2. The component is also appended to allComponents but not to
	 * ownComponents.
	 */
	public void addComponent(WFRComponent component,String tab) {
		if (tab.length() == 0)
			tab = lastTabCreated;
		this.lastTabCreated = tab;
		WFRTab tt = null;
		if (this.tabs.containsKey( tab))
			tt = this.tabs.get( tab);
		else {
			tt = new WFRTab( tab, this.resources);
			this.tabs.put( tab, tt);
		}
		tt.addComponent( component);
		// The component keeps the order number of its tab rather than the tab object.
		component.setTab(tt.getOrder());
		String[] fields = component.getFields();
		for (String field : fields) {
			addComponentByField( component, field);
			addComponentByField2( component,  field);
		}
		addComponentByName( component,  component.getName());
		List<String> params = component.getParameters();
		for (int i = 0; i < params.size(); i++)
			addComponentByField( component,  params.get(i));
		this.components.put( String.valueOf( component.getCode()), component);
		this.allComponents.add(component);
	}

	public String getGuid() {
		return this.guid;
	}

	public List<WFRComponent> getScreenEditableComponents() {
		return this.screenEditables;
	}

	/**
	 * Based only on the subForms list, which stays empty until processRecursiveForms runs.
	 */
	private boolean hasSubForms() {
		return (this.getSubForms() != null && !this.getSubForms().isEmpty());
	}

	/**
	 * Called from create, during construction, to supply every component of the form, including
	 * the form component of type 'F'.
	 */
	protected abstract List<WFRComponent> createComponentsList() throws Exception;

	/**
	 * All collections are created before createFormProperties and create run, because create and
	 * the subclass hooks fill them. The WebrunProperties built first is only a placeholder that
	 * the subclass result replaces.
	 */
	public WFRForm(WFRSystem system, DBConnection connection, int formCode) throws Exception {
		this.allFields = new ArrayList<WFRMetaData>();
		this.allFieldsMap = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
		this.components = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField2 = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByName = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
		this.defaults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.details = new HashMap<WFRForm, WFRComponent>();
		this.editables = new ArrayList<WFRComponent>();
		this.errors = new ArrayList<Object>();
		this.fieldsToUpdate = new ArrayListCI<String>();
		this.formProperties = new WebrunProperties();
		this.gFields = new ArrayListCI<String>();
		this.gridFields = new ArrayList<WFRMetaData>();
		this.grids = new ArrayList<WFRForm>();
		this.img_save_more = true;
		this.img_log = true;
		this.img_default_values = true;
		this.keyFields = new ArrayListCI<String>();
		this.mainCom = new ArrayList<WFRComponent>();
		this.mainImages = new ArrayList<WFRComponent>();
		this.invisibles = new ArrayList<WFRComponent>();
		this.masks = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.ownComponents = new ArrayList<WFRComponent>();
		this.parameters = new ArrayListCI<String>();
		this.pKeys = new ArrayListCI<String>();
		this.primaryKeys = new ArrayList<WFRMetaData>();
		this.recursiveGrids = new ArrayList<WFRForm>();
		this.recursiveSubForms = new ArrayList<WFRForm>();
		this.reportCode = -1;
		this.screenEditables = new ArrayList<WFRComponent>();
		this.searchFields = new ArrayList<WFRMetaData>();
		this.sFields = new ArrayListCI<String>();
		this.sortedTabs = new ArrayList<WFRTab>();
		this.SQL = "";
		this.subForms = new ArrayList<WFRForm>();
		this.table = "";
		this.tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
		this.updatable = new ArrayListCI<String>();
		this.lastTabCreated = "";

		this.db = connection;
		this.sys = system;
		this.code = formCode;
		this.resources = system.getResources();
		this.formProperties = createFormProperties();
		create(this.formProperties);
	}

	/**
	 * The first 'F' component becomes the form component and supplies the form's actions and
	 * properties. Tabbed components are registered first, in list order. Components without a tab
	 * are deferred to the end so they join the last tab created. Example: X in tab A, Y with no
	 * tab, Z in tab B puts Y in tab B.
	 */
	protected void createComponents(List<WFRComponent> componentList) throws Exception {
		for (WFRComponent component : componentList) {
			if (component.getType() == 'F') {
				this.formComponent = component;
				this.actions.putAll(component.getAllActions());
				this.formProperties.putAll(component.getComponentProperties());
				break;
			}
		}
		// Resets the tabs, so tabs from any earlier call are dropped and only this list's tabs
		// remain.
		this.tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
		List<WFRComponent> withoutTab = new ArrayList<WFRComponent>();
		for (WFRComponent component : componentList) {
			if (component.getProperty(ComponentProperty.ABA).length() == 0) {
				withoutTab.add(component);
				continue;
			}
			if (component.getType() != 'F') {
				this.ownComponents.add(component);
				addComponent(component, component.getProperty(ComponentProperty.ABA));
			}
		}
		// Every component, including the form component, gets this form as its parent.
		for (WFRComponent component : componentList)
			component.defineParentForm(this);
		// componentes sem aba vao para a ultima aba criada
		if (withoutTab.size() > 0) {
			// If no component has a tab, lastTabCreated is still its initial value and the
			// deferred components all share that one tab.
			for (WFRComponent component : withoutTab) {
				if (component.getType() != 'F') {
					this.ownComponents.add(component);
					addComponent(component, this.lastTabCreated);
				}
			}
		}
	}

	/**
	 * Joins the index lists for each of the component's fields, using the code of the component's
	 * own form; the result includes the component itself and can repeat components that share
	 * several fields.
	 */
	public List<WFRComponent> getComponentsByField(WFRComponent component) {
		String[] fields = component.getFields();
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		for (String field : fields) {
			List<WFRComponent> found = this.componentsByField.get(field + a.a("") + component.getForm().getCode());
			if (found != null)
				list.addAll(found);
		}
		return list;
	}

	/**
	 * Resolves the data source named by the FONTEDEDADOS property from the given connection.
	 */
	public DBConnection getConnection(DBConnection connection) throws Exception {
		return connection.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
	}

	public boolean getIMGSaveMore() {
		return this.img_save_more;
	}

	public int getX() {
		return this.posX;
	}

	public Map<String, String> getDefaultValues() {
		return this.defaults;
	}

	/**
	 * Used when the form has no SQL: masks are set first, then each own component builds its SQL
	 * metadata on the form's data source. A failing component is only logged, while a failure to
	 * get the connection is also recorded in errors.
	 */
	protected void analizeComponents() {
		try{
			defineComponentMask();
			DBConnection connection = this.db	.getDBConnection( getProperty(	ComponentProperty.FONTEDEDADOS));
			for (int i = 0; i < this.ownComponents.size(); i++) {
				WFRComponent component = this.ownComponents.get(i);
				
				try {
					component.createSQLMetaData(connection);
				} catch (Exception e) {
					logger.error( "", this.codeStr, e);
				}
			}
		} catch (Exception e) {
			this.errors.add( Functions.formatHTMLError( e, this));
			logger.error( "", this.codeStr, e);
		}
	}

	/**
	 * Reads the metadata of the form's SQL, then builds allFields, gridFields, searchFields and
	 * primaryKeys. It creates components for columns that have none, and then fills each
	 * data-aware component's metadata, tables, data fields, masks and read-only, required and
	 * editable state. The result set is used only for its metadata and column lookups and is
	 * closed in the finally block.
	 */
	protected void analizeFields() {
		String s = this.SQL;

		// Starts these lists empty so the lists built below hold only this run's results.
		this.editables = new ArrayList<WFRComponent>();
		List<String> fields = new ArrayListCI<String>();
		this.screenEditables = new ArrayList<WFRComponent>();

		ResultSet rs = null;
		try {
			String fonte = getProperty(	ComponentProperty.FONTEDEDADOS );
			DBConnection conn = this.db.getDBConnection(fonte);
			rs = conn.getResultSet4Metadata(s);
			ArrayList<String> list;

			list = (ArrayList<String>) WFRData.getAllFields(rs,	false);
			list.trimToSize();
			//setando o nome real das colunas nos componentes
			for (int i = 0; i < this.ownComponents.size(); i++) {
				if(this.ownComponents.get(i).isDBAware()){
					String[] fieldsCmp = this.ownComponents.get(i).getFields();
					
					String realField = "";
					
					for(String field : fieldsCmp){
						int indexS = -1;
						if((indexS = rs.findColumn(field))>0){
							realField += a.a("")+rs.getMetaData().getColumnName(indexS);
						}
					}
					if(realField.length()>0){
						this.ownComponents.get(i).setProperty(ComponentProperty.CAMPO, realField.substring(1));
					}
				}
			}
			
			// Each non-binary column becomes one metadata entry; a failure for a single column is
			// ignored and that column is left out.
			for (int j = 0; j < list.size(); j++) {
				try{
				if (!WFRData.isBinary(rs, list.get(j))) {
					int posField = rs.findColumn( list.get(j));
					String descricao = list.get(j);
					WFRMetaData mdata = new WFRMetaData(list.get(j), descricao, rs.getMetaData().getColumnDisplaySize(posField), SQL, rs, fonte );
					WFRField field = null;
					// When the driver reports a table, the dictionary lookup uses that table,
					// prefixed with the data source name when one is set; otherwise it uses the
					// metadata's connection key and table. A dictionary hit supplies the
					// description.
					String table=rs.getMetaData().getTableName(posField);
					if(table != null && table.length()!=0)
					{
						if(fonte.length() > 0 && !fonte.equalsIgnoreCase(""))
							table = fonte + "" + table;
						field = this.sys.getField(rs.getMetaData().getSchemaName(posField),table, list.get(j));
					}
					else{
						field = this.sys.getField( rs.getMetaData().getSchemaName( posField), mdata.getConnectionKeyAndTable(), mdata.getField());
					}
					if (field != null)
						descricao = field.getDescription();
					mdata.setDescription(descricao);
					mdata.setDataType(this.sys, rs);
					this.allFields.add( mdata);
					this.allFieldsMap.put( list.get(j), mdata);
				}
				}catch(Exception e){
					
				}

			}
			// Without configured grid fields, every result column becomes a grid column.
			if (this.gFields.size() == 0)
				this.gFields = WFRData.getAllFields(rs, false);
			for (int j = 0; j < this.gFields.size(); j++){
				try{
				if (!WFRData.isBinary( rs, this.gFields.get(j))) {
					int posField = rs.findColumn(this.gFields.get(j));
					if(posField>0)
						this.gFields.set(j, rs.getMetaData().getColumnName(posField)); 
					String descricao = this.gFields.get(j);
					WFRMetaData mdata = new WFRMetaData(this.gFields.get(j), descricao, rs.getMetaData().getColumnDisplaySize(posField), SQL, rs, fonte );
					WFRField field = null;
					String table=rs.getMetaData().getTableName(posField);
					if(table != null && table.length()!=0)
					{
						if(fonte.length() > 0 && !fonte.equalsIgnoreCase(""))
							table = fonte + "" + table;
						field = this.sys.getField(rs.getMetaData().getSchemaName(posField),table, this.gFields.get(j));
					}
					else{
						field = this.sys.getField( rs.getMetaData().getSchemaName( posField), mdata.getConnectionKeyAndTable(), mdata.getField());
					}
					if (field != null)
						descricao = field.getDescription();
					mdata.setDescription(descricao);
					
					mdata.setDataType(this.sys, rs);
					this.gridFields.add(mdata);
				}
				}catch(Exception e){
					// A grid column that fails is recorded in errors and skipped, so the other
					// columns still load.
					this.errors.add( a.a("") + this.gFields.get(j) +a.a("")+e.getMessage());
				}
			}
			// Search fields have no default and stay empty unless configured.
			for (int j = 0; j < this.sFields.size(); j++){
				try{
					if (!WFRData.isBinary( rs, this.sFields.get(j))) {
						int posField = rs.findColumn( this.sFields.get(j));
						if(posField>0)
							this.sFields.set(j, rs.getMetaData().getColumnName(posField));
						String descricao = this.sFields.get(j);
						WFRMetaData mdata = new WFRMetaData( this.sFields.get(j), descricao, rs.getMetaData().getColumnDisplaySize(posField), SQL, rs, fonte );
						WFRField field = null;
						String table=rs.getMetaData().getTableName(posField);
						if(table != null && table.length()!=0)
						{
							if(fonte.length() > 0 && !fonte.equalsIgnoreCase(""))
								table = fonte + "" + table;
							field = this.sys.getField(rs.getMetaData().getSchemaName(posField),table, this.sFields.get(j));
						}
						else{
							field = this.sys.getField( rs.getMetaData().getSchemaName( posField), mdata.getConnectionKeyAndTable(), mdata.getField());
						}
						if (field != null)
							descricao = field.getDescription();
						mdata.setDescription(descricao);
						mdata.setDataType(this.sys, rs);
						this.searchFields.add(mdata);
					}
				}catch(Exception e){
					this.errors.add( a.a("") + this.sFields.get(j)+	a.a("")+e.getMessage());
					logger.error( "", this.codeStr, e);
				}

			}
			// Collects every field bound to an own component, so the generation loop below can
			// skip columns that already have a component.
			for (int f = 0; f < this.ownComponents.size(); f++) {
				String[] saFields = this.ownComponents.get(f)	.getFields();
				for (String sField : saFields)
					fields.add(sField);
			}

			// primaryKeysUnderDB collects the result columns that also appear among the columns
			// read for this.table; auxKeys collects every result column.
			List<String> primaryKeysUnderDB = new ArrayListCI<String>();
			List<String> auxKeys = new ArrayListCI<String>();
			List<String> realFields = WFRData.getAllFields( this.table, conn, false);
			ArrayList<String> nomes = (ArrayList<String>) WFRData.getAllFields( rs, false);
			nomes.trimToSize();

			for (int j = 0; j < nomes.size(); j++) {
				String key = nomes.get(j);
				if (realFields.indexOf( key) != -1)
					primaryKeysUnderDB.add( key);
				auxKeys.add( key);
			}
			// With no configured keys, the key list is that intersection of result columns and
			// table columns.
			if (this.pKeys.size() == 0)
				this.pKeys = primaryKeysUnderDB;
			boolean flagKeys = false;
			// Rewrites configured key names to the reported column names and removes the key that
			// fails, after logging it.
			for (int j = 0; j < this.pKeys.size(); j++) {
				try{
					int index = rs.findColumn( this.pKeys.get(j));
					if(index > 0)
						this.pKeys.set(j, rs.getMetaData().getColumnName(index));
				}
				catch (Exception e1) {
					logger.error("", a.a("") + this.description + a.a("") + this.code	+ a.a("") + this.pKeys.get(j) + a.a("") , e1);
					this.pKeys.remove( this.pKeys.get(j));
				}
			}
			// If removals emptied the list, it falls back to the table-column intersection.
			if (flagKeys || this.pKeys.size() == 0)
				this.pKeys = primaryKeysUnderDB;

			for (int j = 0; j < this.pKeys.size(); j++) {
				try{
				if ( !WFRData.isBinary( rs, this.pKeys.get(j))) {
					int posField = rs.findColumn( this.pKeys.get(j));
					String descricao = this.pKeys.get(j);
					WFRMetaData mdata = new WFRMetaData( this.pKeys	.get(j), descricao, rs.getMetaData().getColumnDisplaySize(posField), SQL, rs, fonte);
					WFRField field = null;
					String table=rs.getMetaData().getTableName(posField);
					if(table != null && table.length()!=0)
					{
						if(fonte.length() > 0 && !fonte.equalsIgnoreCase(""))
							table = fonte + "" + table;
						field = this.sys.getField(rs.getMetaData().getSchemaName(posField),table, this.pKeys.get(j));
					}
					else{
						field = this.sys.getField( rs.getMetaData().getSchemaName( posField), mdata.getConnectionKeyAndTable(), mdata.getField());
					}
					if (field != null)
						descricao = field.getDescription();
					mdata.setDescription(descricao);
					mdata.setDataType(this.sys, rs);
					this.primaryKeys.add( mdata);
				}
				}catch (Exception e1) {
					this.errors .add( a.a("") + this.pKeys.get(j) +	a.a("")+e1.getMessage());
					logger.error( "", this.sys.getCode(), e1);
				}
			}

			// The flag ends false as soon as one key is not found, because findColumn throws and
			// the catch sets false; any missing key makes the fallback below replace the whole
			// list.
			boolean flag = true;
			for (int j = 0; j < this.pKeys.size(); j++) {
				try{
					flag=(( rs.findColumn( this.pKeys.get(j))) > 0);
				}
				catch (Exception e1) {
					flag = false;
				}
				if (!flag)
					break;
			}

			if (!flag)
				this.pKeys = primaryKeysUnderDB;

			// Generates a component for each non-binary result column without one. It goes in the
			// first tab in case-insensitive key order, or in lastTabCreated when no tab exists.
			// The non-short-circuit | means isBinary runs even when the field is already bound.
			for (int j = 0; j < auxKeys.size(); j++) {
				String field = auxKeys.get(j);
				if (	fields.contains( auxKeys.get(j)) | WFRData.isBinary( rs, field)) {
					continue;
				}
				WFRComponent component = new WFRComponent( field, this);
				String tab = lastTabCreated;
				if (this.tabs.keySet().toArray().length > 0) 
					tab = (String)this.tabs.keySet().toArray()[0];
				addComponent( component,  tab);
				this.ownComponents.add( component);
			}
			// Repeats the CAMPO rewrite so the generated components also carry the reported column
			// names.
			for (int f = 0; f < this.ownComponents.size(); f++) {
				WFRComponent component = this.ownComponents.get(f);
				if(component.isDBAware()){
					String[] fcmp = component.getFields();
					String re = "";
					for(String key : fcmp){
						int posField = rs.findColumn( key);
						if(posField>0){
								re +=	a.a("")+rs.getMetaData().getColumnName(posField);
						}
						
					}
					if(re.length()>0)
						component.setProperty(ComponentProperty.CAMPO, re.substring(1));
				}
			}
			// Each own component is handled in its own try, so one failure is recorded with that
			// component and the loop continues.
			for (int f = 0; f < this.ownComponents.size(); f++) {
				WFRComponent component = this.ownComponents.get(f);
				try {
					if(component.isCrypt())
						hasCrypt=true;
					
					if(component.isDBAware()){
						String[] fieldComponent = this.ownComponents.get(f).getFields();
						// The metadata, table and data-field arrays are sized to the component's
						// field count, so index ii refers to the same field in all three.
						component.setMetaDatas(new WFRMetaData[component.getFields().length]);
						component.setTables(new String[component.getFields().length]);
						component.setDataFields(new WFRField[component.getFields().length]);
						
						for (int ii = 0; ii < fieldComponent.length; ii++) {
							component.getMetaDatas()[ii] = new WFRMetaData( fieldComponent[ii], fieldComponent[ii], rs.getMetaData().getColumnDisplaySize( rs.findColumn( fieldComponent[ii])), SQL, rs, fonte);
							component.getMetaDatas()[ii].setDataType(this.sys, rs);
							// Table choice: the table the result set reports for the column, else
							// the metadata's table, else the form's main table.
							component.getTables()[ii] = WFRData.getTable( rs, fieldComponent[ii]);
							if (component.getTables()[ii] == null|| component.getTables()[ii].length() == 0) {
								component.getTables()[ii] = component.getMetaDatas()[ii].getTable();
								if (component.getTables()[ii] == null|| component.getTables()[ii].length() == 0)
									component.getTables()[ii] = this.table;
							}
							int posField = rs
									.findColumn(fieldComponent[ii]);
							component.getDataFields()[ii] = this.sys
									.getField( rs.getMetaData().getSchemaName(posField), component.getTables()[ii], fieldComponent[ii]);
							// Without a dictionary entry, a new field is built from the
							// component's DESCRICAO, the chosen table and a data type from the
							// JDBC type; otherwise the dictionary result is replaced by its
							// cloneObj result before it is modified.
							if (component.getDataFields()[ii] == null) {
								WFRDataType wt = new WFRDataType(WFRData.getIntDataType(rs, fieldComponent[ii]), this.sys);
								component.getDataFields()[ii] = new WFRField	(this.sys,
																													component.getProperty(ComponentProperty.DESCRICAO),
																													component.getTables()[ii], 
																													fieldComponent[ii], 
																													"", 
																													wt);
							} else {
								component.getDataFields()[ii] = (component
										.getDataFields()[ii]).cloneObj();
							}
							if (component.getDataFields()[ii].getDataType() == null) {
								WFRDataType wt = new WFRDataType(WFRData.getIntDataType(rs, fieldComponent[ii]), this.sys);
								component.getDataFields()[ii].setDataType(wt);
							}
							// The SQL type is always set from the result set column, whichever way
							// the data field was obtained.
							component.getDataFields()[ii].getDataType().setSQLType(rs.findColumn(fieldComponent[ii]), rs, this.sys);

							// A default value is applied only when it is present and not empty.
							String defaultValue = this.defaults	.get(fieldComponent[ii]);
							if ((defaultValue != null)	&& (defaultValue.length() > 0))
								component.getDataFields()[ii].setDefaultValue(defaultValue);

							// A mask that names a known data type contributes that type's
							// presentation mask; any other mask text is used as the mask itself.
							if (masks.containsKey(fieldComponent[ii])&&masks.get(fieldComponent[ii]) != null) {
								WFRDataType t = this.sys.getAllDataTypesByName().get(masks.get(fieldComponent[ii]));
								if (t != null) {
									component.getDataFields()[ii]
											.getDataType()
											.setFormatMask(
													t.getPresentationMask());
								} else {
									component.getDataFields()[ii]
											.getDataType()
											.setFormatMask(
													masks
															.get(fieldComponent[ii]));
								}
							}

							// Runs after the mask step, so a TIPO that names a known data type
							// overrides both the type and the mask.
							String nomeTipo = component.getProperty(ComponentProperty.TIPO);
							if ((nomeTipo.length() > 0)&& (this.sys.getAllDataTypesByName().containsKey(nomeTipo))) {
								WFRDataType dt = this.sys.getAllDataTypesByName().get(nomeTipo);
								if (dt != null) {
									component.getDataFields()[ii].getDataType().setType(nomeTipo);
									component.getDataFields()[ii].getDataType().setFormatMask(dt.getPresentationMask());
								}
							} 
							if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) 
								( component.getDataFields()[ii].getDataType()).setFormatMask(a.a(""));
							
							if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a(""))) 
								( component.getDataFields()[ii].getDataType()).setFormatMask(a.a(""));
						}
						if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
							component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));

						if (component.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
							component.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));

						// The description comes from the first data field, falling back to the
						// component's field name, and is given to every metadata entry together
						// with the component name as grid field; a 'Z' component with an empty
						// DESCRICAO also takes it.
						String desc = component.getDataFields()[0].getDescription();
						if (desc.trim().length() == 0)
							desc = component.getField();

						for (int ii = 0; ii < component.getDataFields().length; ii++){
							component.getMetaDatas()[ii].setDescription(desc);
							component.getMetaDatas()[ii].setGridField(component.getName());
						}
						if ((component.getType() == 'Z')&& (component.getProperty(ComponentProperty.DESCRICAO).trim().length() == 0))
							component.setProperty(ComponentProperty.DESCRICAO, desc);

						boolean editavel = false;
						for (String sfield : fieldComponent)
							editavel = (editavel || !primaryKeysUnderDB.contains(sfield));

						// A component with at least one field outside primaryKeysUnderDB is added
						// to mainCom, to mainImages when its type is 'I', and to screenEditables
						// unless its type is 'Z' or 'I'; the break keeps it to one addition per
						// list.
						for (String sfield : fieldComponent) {
							if ((!primaryKeysUnderDB.contains(sfield))) {
								this.mainCom.add( component);
								if (component.getType() == 'I')
									this.mainImages.add( component);
								if ((component.getType() != 'Z') && (component.getType() != 'I')) 
									this.screenEditables.add( component);
								break;
							}
						}
						component.setReadOnly(editavel);

						// An auto-increment column makes the component read-only.
						for (String sfield : fieldComponent){
							if ((!component.isReadOnly()) && (rs.getMetaData().isAutoIncrement( rs.findColumn(sfield)))) {
								component.setReadOnly(true);
							}
						}

						// A component that is not read-only and has a field listed in updatable
						// becomes editable. It is required when the column is NOT NULL, or always
						// when the advanced system property read here is not empty.
						for (String sfield : fieldComponent) {
							if ((!component.isReadOnly())	&& (this.updatable.contains(sfield))) {
								boolean temS = !this.sys	.getAdvancedProperty( a.a(""), this.sys.isLegacy()?"":a.a("")	).equals(	"");
								if ((!temS) ) {
									component.setRequired(	WFRData.isNoNull( rs, sfield));
									
								} else {
									component.setRequired(true);
								}

								this.editables.add( component);
								break;
							}
						}
					}
					
					// Every own component, data-aware or not, builds its SQL metadata on the
					// form's data source.
					component.createSQLMetaData(conn);
				} catch (Exception exception5) {
					this.errors.add( Functions.formatHTMLError(exception5, component, this));
					logger.error( "", this.codeStr, exception5);
				}
			}
			
			// Runs again now that data fields exist, so the data-field part of defineComponentMask
			// applies as well.
			defineComponentMask();
		} catch (Exception exception) {
			this.errors.add( Functions.formatHTMLError(exception, this));
			logger.error( "", this.codeStr, exception);
		} finally{
			DBConnection.close(rs);
		}

	}

	public Map<String, List<WFRComponent>> getComponentsGroupByField() {
		return this.componentsByField;
	}

	/**
	 * Builds the rule manager only when the system has a JS manager, and processes it on this
	 * form's connection.
	 */
	public void createJSManager() throws Exception {
		if (this.sys.getJSManager() != null) {
			WFRRuleJSManager wfrJSManager = new WFRRuleJSManager(this.sys,
					this);
			this.ruleJSManager = wfrJSManager;
			this.ruleJSManager.process(this.db);
		}
	}

	public WebrunProperties getFormProperties() {
		return this.formProperties;
	}

	public WFRRuleJSManager getRuleJSManager() {
		return this.ruleJSManager;
	}

	public List<WFRTab> getSortedtabs() {
		return this.sortedTabs;
	}

	public List<String> getExternalFormDependentRules() {
		return externalFormDependentRules;
	}

	public boolean isSystemMainForm() {
		return this.isSystemMainForm;
	}

	public void setOnlyRootManager(boolean field) {
		this.onlyRootManager = field;
	}

	protected abstract WebrunProperties createFormProperties()
	throws Exception;

	/**
	 * Lets a caller look up a component registered under another form's code, since the key
	 * carries the code the component was added with.
	 */
	public WFRComponent getComponentByName( String name, String formCode) {
		return this.componentsByName.get(name + a.a("") + formCode);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Marks each non-'D' component as dependent when one of its fields is bound by more than one
	 * component. It is also dependent when another non-'D' component canChange one of its fields
	 * or parameters. Example: two combo components bound to field X are both dependent.
	 */
	public void checkDependences() {
		Object[] all = this.components.values().toArray();
		for (int x = 0; x < all.length; x++){
			boolean dependence = false;
			WFRComponent temp = (WFRComponent) all[x];
			if(temp.getType()!='D'){
				String[] tempFields = temp.getFields();
				if(temp.isDBAware()){
					for(String stringDone : tempFields){
						// getComponentsByField(String) builds the key with this form's code.
						if(getComponentsByField(stringDone).size() > 1){
							dependence = true;
							break;
						}
					}
				}
				if(!dependence){
					ArrayList<String> names = new ArrayListCI<String>();
					if(temp.isDBAware()){
						for(String stringDone : tempFields)
							names.add(stringDone);
					}
					names.addAll(temp.getParameters());
					names.trimToSize();
					for (int i = 0; i < names.size(); i++){
						for (int j = 0; j < all.length; j++){
							if(all[j]!=temp && ((WFRComponent) all[j]).getType()!='D'
									&& ((WFRComponent) all[j]).canChange(names.get(i))){
								dependence = true;
								break;
							}
						}
						if(dependence)
							break;
					}
				}
				temp.setDependence(dependence);
			}
		}
	}

	public WFRForm getForm() {
		return this;
	}

	public boolean onlyRootManager() {
		return this.onlyRootManager;
	}

	/**
	 * The first component registered under a name keeps it, and later ones are ignored.
	 */
	protected void addComponentByName(WFRComponent component, String name) {
		if (name.length() > 0) {
			name = name + a.a("") + component.getForm().getCode();
			if (!this.componentsByName.containsKey(name))
				this.componentsByName.put(name, component);
		}
	}

	public List<WFRAction> getActions(String event) {
		return this.actions.get(event);
	}

	public String getTable() {
		return this.table;
	}

	/**
	 * Builds a statement from group 1 of the match on the SQL, the real column names of
	 * primaryKeys joined by the a.a value, a closing piece and group 3; group 2 is dropped.
	 * Returns "" when the pattern does not match.
	 */
	protected String getPrimaryKeysSQL() {
		Pattern p1 = Pattern.compile(a.a(""),
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = p1.matcher(this.SQL.trim());

		StringBuffer sbWhereClause = new StringBuffer();
		if (m.find()) {
			sbWhereClause.append(m.group(1));
			for (int i = 0; i < this.primaryKeys.size(); i++) {
				WFRMetaData metaData = this.primaryKeys.get(i);
				sbWhereClause.append(metaData.getRealField());
				if (i != this.primaryKeys.size() - 1) {
					sbWhereClause.append(a.a(""));
				}
			}
			sbWhereClause.append(a.a(""));

			sbWhereClause.append(m.group(3));
		}
		return sbWhereClause.toString();
	}

	public List<WFRMetaData> getGridFields() {
		return this.gridFields;
	}

	public boolean getIMGHelp() {
		return this.img_help;
	}

	public int getY() {
		return this.posY;
	}

	public boolean getIMGFirst() {
		return this.img_first;
	}

	public boolean getIMGSave() {
		return this.img_save;
	}

	public Map<String, List<WFRComponent>> getComponentsGroupByField2() {
		return this.componentsByField2;
	}

	/**
	 * Loads, for each 'G' component, the form named by CODIGO_FORM as a grid, including that
	 * form's recursive grids. For each 'D' component it adds the form as a detail sub-form with
	 * its recursive sub-forms and grids, and records which component embeds it. Loading each child
	 * through getRecursiveGrids or getRecursiveSubForms makes the child process its own components
	 * first.
	 */
	private void processRecursiveForms() throws Exception {
		if (this.formsProcessed)
			return;

		Iterator<WFRComponent> it = this.components.values().iterator();
		while (it.hasNext()) {
			WFRComponent component = it.next();
			if (component.getType() == 'G') {
				WFRForm subForm = this.sys.getForm(component.getProperty( ComponentProperty.CODIGO_FORM), this.db);
				this.recursiveGrids.add( subForm);
				this.recursiveGrids.addAll( subForm.getRecursiveGrids());
				this.grids.add( subForm);
			}
			if (component.getType() == 'D') {
				WFRForm subForm = this.sys	.getForm( component.getProperty( ComponentProperty.CODIGO_FORM), this.db);
				this.recursiveSubForms.add( subForm);
				this.recursiveSubForms.addAll( subForm.getRecursiveSubForms());
				this.recursiveGrids.addAll( subForm.getRecursiveGrids());
				this.details.put( subForm, component);
				this.subForms.add( subForm);
			}
		}
		// Both lists are replaced by their distinct versions, so a form reached through several
		// paths appears once.
		this.recursiveSubForms = Functions.extractDistinctList(this.recursiveSubForms);
		this.recursiveGrids = Functions.extractDistinctList(this.recursiveGrids);

		this.formsProcessed = true;
	}

	public boolean getIMGNext() {
		return this.img_next;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Rebuilds sortedTabs in tab-key order without the sort that create applies.
	 */
	public void processForm() {
		this.sortedTabs = new ArrayList<WFRTab>(this.tabs.values());
	}

	public WFRComponent getComponentByName(String name) {
		return this.componentsByName.get(name + a.a("") + getCode());
	}

	public WFRMetaData getFieldMetaData(String field) {
		return this.allFieldsMap.get(field);
	}

	public boolean onlyManager() {
		return this.onlyManager;
	}

	/**
	 * Creates the same empty collections without loading anything, so sys, db and formComponent
	 * stay null and getProperty returns "".
	 */
	public WFRForm() {
		this.allFields = new ArrayList<WFRMetaData>();
		this.allFieldsMap = new TreeMap<String, WFRMetaData>(String.CASE_INSENSITIVE_ORDER);
		this.components = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByField2 = new TreeMap<String, List<WFRComponent>>(String.CASE_INSENSITIVE_ORDER);
		this.componentsByName = new TreeMap<String, WFRComponent>(String.CASE_INSENSITIVE_ORDER);
		this.defaults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.details = new HashMap<WFRForm, WFRComponent>();
		this.editables = new ArrayList<WFRComponent>();
		this.errors = new ArrayList<Object>();
		this.fieldsToUpdate = new ArrayListCI<String>();
		this.formProperties = new WebrunProperties();
		this.gFields = new ArrayListCI<String>();
		this.gridFields = new ArrayList<WFRMetaData>();
		this.grids = new ArrayList<WFRForm>();
		this.img_save_more = true;
		this.img_log = true;
		this.img_default_values = true;
		this.keyFields = new ArrayListCI<String>();
		this.mainCom = new ArrayList<WFRComponent>();
		this.mainImages = new ArrayList<WFRComponent>();
		this.invisibles = new ArrayList<WFRComponent>();
		this.masks = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		this.ownComponents = new ArrayList<WFRComponent>();
		this.parameters = new ArrayListCI<String>();
		this.pKeys = new ArrayListCI<String>();
		this.primaryKeys = new ArrayList<WFRMetaData>();
		this.recursiveGrids = new ArrayList<WFRForm>();
		this.recursiveSubForms = new ArrayList<WFRForm>();
		this.reportCode = -1;
		this.screenEditables = new ArrayList<WFRComponent>();
		this.searchFields = new ArrayList<WFRMetaData>();
		this.sFields = new ArrayListCI<String>();
		this.sortedTabs = new ArrayList<WFRTab>();
		this.SQL = "";
		this.subForms = new ArrayList<WFRForm>();
		this.table = "";
		this.tabs = new TreeMap<String, WFRTab>(String.CASE_INSENSITIVE_ORDER);
		this.updatable = new ArrayListCI<String>();
		this.lastTabCreated = "";
	}

	public Map<String, WFRComponent> getComponents() {
		return this.components;
	}

	public List<String> getKeyFields() {
		return this.keyFields;
	}

	/**
	 * Reads identity, toolbar flags, geometry, SQL, table, field lists, defaults and masks from
	 * the properties, then builds and analyses the components. The order matters: createComponents
	 * needs the field lists, and analizeFields needs both the lists and the indexed components.
	 */
	protected void create(WebrunProperties properties) throws Exception {
		this.code = properties.getInt(a.a(""));
		this.codeStr = properties.getString(a.a(""));
		this.description = properties.getString(a.a(""));

		logger.info("",
				this.sys.getCode(), (a.a("")+this.code + a.a(""))+
				properties.getString(a.a("")));

		this.img_include = (properties.getInt(a.a("")) > 0);
		this.img_alter = (properties.getInt(a.a("")) > 0);
		this.img_delete = (properties.getInt(a.a("")) > 0);
		this.img_save = (properties.getInt(a.a("")) > 0);
		this.img_cancel = (properties.getInt(a.a("")) > 0);
		this.img_update = (properties.getInt(a.a("")) > 0);
		this.img_util = (properties.getInt(a.a("")) > 0);
		this.img_exit = (properties.getInt(a.a("")) > 0);
		this.img_print = (properties.getInt(a.a("")) > 0);
		this.img_help = (properties.getInt(a.a("")) > 0);
		this.img_next = (properties.getInt(a.a("")) > 0);
		this.img_last = (properties.getInt(a.a("")) > 0);
		this.img_first = (properties.getInt(a.a("")) > 0);
		this.img_previous = (properties.getInt(a.a("")) > 0);
		// These three flags keep their true default when the key is missing.
		if(properties.containsKey(a.a(""))){
			this.img_save_more = (properties.getInt(a.a("")) > 0);
		}
		if(properties.containsKey(a.a(""))){
			this.img_log = (properties.getInt(a.a("")) > 0);	
		}
		if(properties.containsKey(a.a(""))){
			this.img_default_values = (properties.getInt(a.a("")) > 0);	
		}
		this.logable = properties.getBoolean(a.a(""));
		this.reportCode = properties.getInt(a.a(""));
		if ((properties.getString(a.a("")) != null)&& (properties.getString(a.a("")).length() > 0)) {
			this.type = properties.getString(a.a("")).charAt(0);
		}
		this.posX = properties.getInt(a.a(""));
		this.posY = properties.getInt(a.a(""));
		this.width = properties.getInt(a.a(""));
		this.height = properties.getInt(a.a(""));
		this.guid = properties.getString(a.a(""));
		if (properties.getString(a.a("")) != null)
			this.creationType = properties.getString(a.a("")).charAt(0);
		this.SQL = properties.getString(a.a(""));
		if (this.SQL == null)
			this.SQL = "";
		// Pattern.DOTALL has the value 32, so the combined flags equal DOTALL alone; the SQL is
		// matched trimmed and upper-cased, and a full match clears it.
		Pattern expressionRegular = Pattern.compile(a.a(""), 32|Pattern.DOTALL);
		Matcher expressionMatcher = expressionRegular.matcher(this.SQL.trim().toUpperCase());
		if(expressionMatcher.matches()) {
			this.SQL = "";
		}
		// The main table comes from the SQL, then from a property, and is never null afterwards.
		this.table = WFRData.getMainTable(this.SQL);
		if ((this.table == null) || (this.table.length() == 0))
			this.table = properties.getString(a.a(""));
		if (this.table == null)
			this.table = "";

		this.gFields = Functions.stringToList(properties.getString(a.a("")),	a.a(""));
		this.sFields = Functions.stringToList(properties.getString(a.a("")),	a.a(""));
		// Key names are read only from non-blank text; otherwise pKeys becomes an immutable empty
		// list, which analizeFields replaces because its size is zero.
		if ((properties.getString(a.a("")) != null)
				&& (properties.getString(a.a("")).trim().length() > 0))
			this.pKeys = Functions.stringToList(properties.getString(a.a("")),
					a.a(""), "\n");
		else {
			this.pKeys = Collections.emptyList();
		}
		this.fieldsToUpdate = Functions.stringToList(properties.getString(a.a("")),	"\n", a.a(""));
		this.keyFields = Functions.stringToList(properties.getString(a.a("")),	"\n", a.a(""));
		// Separators are turned into newlines before the text is split into field/value pairs.
		this.defaults = Functions.stringToMap(properties.getString(a.a(""), true).replaceAll(a.a(""), "\n"), "\n", "");
		this.masks = Functions.stringToMap(properties.getString(a.a("")),	"\n", "");
		String up = properties.getString(a.a(""));
		if (up != null)
			up = up.replaceAll(a.a(""), "\n").trim();
		this.updatable = Functions.stringToList(up, "\n");
		// Parameters are sorted and then reversed into descending order. Example: A, AB, B becomes
		// B, AB, A, so a longer name with a shared prefix comes before the prefix.
		this.parameters = WFRData.getParams(this.SQL);
		Collections.sort(this.parameters);
		Collections.reverse(this.parameters);

		List<WFRComponent> components = createComponentsList();
		createComponents(components);

		// A form whose SQL is blank is analysed component by component, without column metadata.
		if(this.SQL.trim().length()>0)
			analizeFields();
		else
			analizeComponents();

		checkDependences();

		// The search tab is added after analysis, so generated components are never placed in it;
		// sortedTabs then follows WFRTab's own ordering.
		WFRTab searchTab = new WFRTab(a.a("")+ this.resources.getString(ExceptionMessage.LABEL_FIND), this.resources, true);
		this.tabs.put(a.a(""), searchTab);
		this.sortedTabs = new ArrayList<WFRTab>(this.tabs	.values());
		Collections.sort(this.sortedTabs);

		createJSManager();

		// The flag is true whenever the system's CODIGO_FORM parses as a positive integer, and
		// this form's own code is not compared with it; a parse failure leaves it false.
		int formCode = -1;
		try {
			formCode = Integer.parseInt(this.sys.getProperty(ComponentProperty.CODIGO_FORM));
		} catch (Exception exception1) {
		}
		this.isSystemMainForm = (formCode > 0);

		this.onlyManager = Functions.stringToBoolean(getProperty( ComponentProperty.SOMENTE_ADMINISTRADOR));
		this.onlyRootManager = Functions.stringToBoolean(getProperty(	ComponentProperty.SOMENTE_SUPER_ADMINISTRADOR));
		
		
		// Runs only for external forms whose description differs from the a.a value. It uses the
		// configured rule list if one exists. Otherwise it gathers, without duplicates, the
		// server-rule names from the form's actions for one event and from all actions of non-'F'
		// components. It then stores the list through setProperty.
		if ( !a.a("").equals( this.description) && isExternal()) {
			String externalRules = getProperty( ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES);
			externalRules = externalRules.trim();
			if (externalRules.length() > 0) {
				this.externalFormDependentRules = Functions.stringToList(externalRules,
						a.a(""), "\n");
			} else {
				this.externalFormDependentRules = new ArrayList<String>();
				List actions = this.actions.get(a.a(""));

				if (actions != null) {
					for (Object actionObj : actions) {
						WFRAction action = (WFRAction)actionObj;
						if (action.isServerRule()) {
							String ruleName = action.getParam(	a.a(""));
							if (!this.externalFormDependentRules.contains(ruleName))
								this.externalFormDependentRules.add(ruleName);
						}
					}
				}

				for (String component : this.components.keySet()) {
					WFRComponent c = this.components.get(component);

					if (c.getType() != 'F') {
						for (List<WFRAction> lists : c.getAllActions().values()) {
							for (Object actionObj : lists) {
								WFRAction action = (WFRAction)actionObj;
								if (action.isServerRule()) {
									String ruleName = action.getParam(	a.a(""));
									if (!this.externalFormDependentRules.contains(ruleName)) {
										this.externalFormDependentRules.add(ruleName);
									}
								}
							}
						}

					}

				}

				setProperty( ComponentProperty.EXTERNAL_FORM_DEPENDENT_RULES,
						Functions.listToString(this.externalFormDependentRules,	a.a("")));
			}
		}
	}

	/**
	 * Takes the largest x plus width over all components, with no adjustment for tabs, and caches
	 * it once it is positive.
	 */
	public int getComponentsMinAreaWidth() {
		if(componentsMinAreaWidth<=0){
			int w = 0;
			for (String componentName : getComponents().keySet()){
				w = getComponent(componentName).getWidth()+getComponent(componentName	).getX();
				if (w>componentsMinAreaWidth)
					componentsMinAreaWidth=w;
			}
		}
		return componentsMinAreaWidth;
	}

	public List<WFRComponent> getEditableComponents() {
		return this.editables;
	}

	/**
	 * Sets the flag and calls the subclass's updateLog. When subForms is true it repeats the call
	 * for each distinct recursive grid, which repeats it for its own grids; detail sub-forms
	 * themselves are not visited.
	 */
	public final void setLogable(boolean flag, boolean subForms, DBConnection connection) throws Exception {
		logable = flag;
		updateLog(flag,connection);
		if(subForms){
			Iterator<WFRForm> itForms = Functions.extractDistinctList(getRecursiveGrids()).iterator();
			while(itForms.hasNext()){
				WFRForm next = itForms.next();
				next.setLogable(flag, subForms, connection);
			}
		}

	}

	/**
	 * For each own component whose TIPO names a known data type, it sets REGULAR_EXPRESSION when
	 * the presentation mask carries a regular expression. Otherwise it sets a number, date or
	 * string JS mask according to CONTEUDO. The data-field part runs only for components whose
	 * data fields are set, as analizeFields does before its final call.
	 */
	private void defineComponentMask() throws Exception {
		for(WFRComponent com : ownComponents){
				String type = com.getProperty(ComponentProperty.TIPO);
				if ((type.length() > 0)
						&& (this.sys.getAllDataTypesByName().containsKey(type))) {
					WFRDataType dt = this.sys.getAllDataTypesByName().get(type);
					if (dt != null){				
						Matcher m = WFRDataType.REGULAR_EXPRESSION_PATTERN.matcher( dt.getPresentationMask());
						if(m.find()){
							com.setProperty( ComponentProperty.REGULAR_EXPRESSION, m.group( 1));
						}else if (com.getProperty(ComponentProperty.CONTEUDO).equals(""))
							com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertNumberMask(dt.getPresentationMask()));
						else if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
							com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertDateMask(dt.getPresentationMask()));
						else
							com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(dt.getPresentationMask()));
						
						if (dt.getPresentationMask().matches(a.a("")) && !com.getProperty(	ComponentProperty.MASCARA_JS).matches(a.a("")))
							com.setProperty(ComponentProperty.MASCARA_JS, dt.getPresentationMask());
					}
					
					
					if(type.equals(a.a(""))) com.setProperty( ComponentProperty.CPF, "");
					if(type.equals(a.a(""))) com.setProperty( ComponentProperty.CNPJ, "");
				}
				if(com.getDataFields()!=null){
					for(WFRField f: com.getDataFields()){
						if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
							f.getDataType().setFormatMask(a.a(""));
						if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
							f.getDataType().setFormatMask(a.a(""));
					}
					if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
						com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
					if (com.getProperty(ComponentProperty.CONTEUDO).equals(a.a("")))
						com.setProperty(ComponentProperty.MASCARA_JS, WFRDataType.convertStringMask(a.a("")));
					
				}
			}
		
	}

	public List<WFRComponent> getMainComponents() {
		return this.mainCom;
	}

	/**
	 * A null component is ignored; otherwise it is listed and its visible field is set to false
	 * directly.
	 */
	public void addInvisibleComponent(WFRComponent component) {
		if (component != null) {
			this.invisibles.add( component);
			component.visible = false;
		}
	}

	public List<Object> getErrors() {
		return this.errors;
	}

	/**
	 * Returns a new list on each call, built across this form and its loaded sub-forms, with keys
	 * compared case-insensitively.
	 */
	public List<WFRComponent> getScreenEditableAllFormsComponents() {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		List<String> forms = new ArrayListCI<String>();
		fillComponents(list, forms, this);

		return list;
	}

	public boolean getIMGCancel() {
		return this.img_cancel;
	}

	public boolean getIMGUpdate() {
		return this.img_update;
	}

	/**
	 * Returns "" when there is no form component; otherwise it returns whatever the form component
	 * holds for that property.
	 */
	public String getProperty(ComponentProperty name) {
		String retorno = "";

		if (this.formComponent == null)
			return retorno;
		retorno = this.formComponent.getProperty(name);
		return retorno;
	}

	/**
	 * Returns an immutable empty list when nothing is registered under the field and the given
	 * form code.
	 */
	public List<WFRComponent> getComponentsByField(String field, String formCode) {
		List<WFRComponent> list = this.componentsByField	.get(field + a.a("") + formCode);
		if (list == null)
			list = Collections.emptyList();
		return list;
	}

	public Map<String, List<WFRAction>> getAllActions() {
		return this.actions;
	}

	public List<WFRForm> getSubForms() {
		return this.subForms;
	}

	public List<WFRForm> getGrids() {
		return this.grids;
	}

	public boolean hasCryptComponent() {
		return hasCrypt;
	}
	
	public Map<String, WFRTab> getTabs() {
		return this.tabs;
	}

	/**
	 * False for non-external forms and when no rule list was built; otherwise true when the list
	 * contains the name.
	 */
	public boolean isExternalFormDependentRule(String ruleName) {
		if (!isExternal())
			return false;
		if (this.externalFormDependentRules == null)
			return false;
		return this.externalFormDependentRules.contains(ruleName);
	}

	public List<WFRMetaData> getSearchFields() {
		return this.searchFields;
	}

	public boolean getIMGLog() {		
		return this.img_log;
	}

	public List<WFRMetaData> getAllFields() {
		return this.allFields;
	}

	public int getWidth() {
		return this.width;
	}

	public boolean getIMGInclude() {
		return this.img_include;
	}

	protected abstract void updateLog(boolean logable, DBConnection db) throws Exception;

	public List<WFRComponent> getMainImages() {
		return this.mainImages;
	}

	/**
	 * Sets the flag for this form only, without visiting grids.
	 */
	public final void setLogable(boolean flag, DBConnection connection) throws Exception {
		setLogable(flag, false, connection);
	}

	/**
	 * Same logic as addComponentByField, but for the field-only index that never holds parameters.
	 */
	protected void addComponentByField2(WFRComponent component, String field){
		if(field.length()>0){
			field = field + a.a("") + component.getForm().getCode();
			ArrayList<WFRComponent> list = null;
			if(componentsByField2.containsKey( field))
				list = (ArrayList<WFRComponent>) componentsByField2.get( field);
			else{
				list = new ArrayList<WFRComponent> ();
				componentsByField2.put( field, list);
			}
			if(!list.contains(component))
				list.add(component);
			list.trimToSize();
		}
	}
	
	public String getSQL() {
		return this.SQL;
	}

	/**
	 * Uses this form's code, so components registered under another form's code are not found
	 * here.
	 */
	public List<WFRComponent> getComponentsByField(String field) {
		List<WFRComponent> list = this.componentsByField	.get(field+ a.a("") + getCode());
		if (list == null)
			list = Collections.emptyList();
		return list;
	}

	public WFRComponent getComponent(String name) {
		return this.components.get(name);
	}

	/**
	 * Null until processRecursiveForms has run, and for any form that is not a detail of this one.
	 */
	public WFRComponent getDetailPanel(WFRForm form) {
		return this.details.get(form);
	}

	public static final String DEFAULT_TAB_NAME = "";

	/**
	 * Every component passed to addComponent, in call order, including those generated in
	 * analizeFields.
	 */
	protected List<WFRComponent> allComponents = new ArrayList<WFRComponent>();
}
