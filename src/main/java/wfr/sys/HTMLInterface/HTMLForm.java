/*
 * Renders one form of a system as a browser page and drives that form's record operations against
 * a single result set held in rs. Construction (create or a constructor) checks security, loads rs
 * from a cache, a fresh search or the form's result-set rule, and sets the include, edit and
 * browse flags. Components become HTMLElement objects only when createElements first runs;
 * navigation, insert, edit, delete, post and cancel then move rs and repeat the call on each
 * element, so elements follow the same row. design writes the full page and innerHTML writes a
 * command's response, both to the shared PrintWriter out. postUpdates and delete may open a
 * transaction that error() and their own catch blocks roll back, and end() finishes a post using
 * flags postUpdates leaves behind.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.ImageType;
import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.com.WFRTab;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.WFRAvailableRuleType;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.ResultSetModes;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRNavigation;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.MergeFiles;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Instances are created per request with a request, a writer and a data holder; their fields are
 * filled by create or a constructor, and most methods assume form, data, sys and htmli are already
 * set.
 */
public class HTMLForm implements ResultSetModes
{
	/**
	 * Replaced by the constructor argument or the stored form filter; never null after
	 * construction, since a null argument becomes BLANK_CRITERIA. applyFilters copies its key
	 * values into a new row.
	 */
	protected  Criteria           filter          = Criteria.BLANK_CRITERIA;
	/**
	 * Set from the refresh argument of postUpdates; end() reads it to decide whether to cancel
	 * pending updates with a row refresh.
	 */
	protected  boolean            refreshData;
	/**
	 * The record source for the form. Several methods cast it to CachedResultSet or WFRResultSet,
	 * so the object loaded here must be both.
	 */
	protected  ResultSet          rs;
	/**
	 * Set by postUpdates: a blank before work starts, 'I' for an insert, 'A' for an update;
	 * error() cancels row updates only for 'A'.
	 */
	protected  char               type;
	/**
	 * browseMode starts true and is cleared when the form opens in insert mode or allows neither
	 * insert nor alter.
	 */
	protected  boolean            showMenu, editMode, browseMode = true;
	/**
	 * update and include are set by postUpdates and read later by end(): update triggers
	 * rs.updateRow, include reopens a blank insert row.
	 */
	protected  boolean            update, include, filterMode, developmentMode;
	protected  HttpServletRequest request;
	protected  AccessType         access          = AccessType.NORMAL;
	protected  HTMLFormSearch     search;
	protected  WFRForm            form;
	protected  PrintWriter        out;
	protected  HTMLAction         action;
	/**
	 * tabTop starts at 42; designJsTabs resets it to 3 or adds 20 to it before laying out tabs.
	 */
	protected  int                top, left, mode, tabLeft, tabTop = 42;
	protected  WFRData            data;
	/**
	 * Fixed script lists handed to mergeImports by designImportLight: the first for forms, the
	 * second for reports.
	 */
	private    static final      String[] DEFAULT_FORM_JS_IMPORT = new String[] {a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};
	private    static final      String[] DEFAULT_REPORT_JS_IMPORT = new String[] {a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};
	protected  Resources          resources;
	protected  HTMLInterface      htmli;
	/**
	 * Taken when the instance is built; create and the constructor store the elapsed time since
	 * then in loadTime.
	 */
	private    long               tini            = System.currentTimeMillis();
	private    static             Logger logger = Logger.getLogger(HTMLForm.class);
	public     static final String DESKTOP_PRESENTATION = "";
	public     static final String WEB_PRESENTATION     = "";
	/**
	 * Shared by every instance: index 1 marks the form script bundle as merged, index 0 the other
	 * bundle. Once set, merging is skipped unless DEBUG is on.
	 */
	protected  static             boolean[] merged = new boolean[2];
	/**
	 * These three patterns classify each line of a rule's parameter text in designExecuteRule;
	 * each captures the value in group 1.
	 */
	private    static final      Pattern literalPattern = Pattern.compile(a.a(""));
	private    static final      Pattern fieldPattern = Pattern.compile(a.a(""));
	private    static final      Pattern fieldNoDBAwarePattern = Pattern.compile(a.a(""));
	/**
	 * Read from configuration at creation. When true, scripts are listed one by one and no merge
	 * is done.
	 */
	private    boolean            DEBUG;
	protected  String             url             = "";
	protected  List<HTMLForm>     children        = new ArrayList<HTMLForm>();
	/**
	 * Script lines collected by addOnLoad and written inside the onload block by designOnload.
	 */
	protected  List<String>       onLoad          = new ArrayList<String>();
	protected  String             id, comID;
	private    String             image           = "";
	/**
	 * Editable subset of elements: only those permit() accepts, sorted by their natural order.
	 */
	protected  List<HTMLElement>  edtelements;
	/**
	 * Null until createElements runs; delete() sets it back to null and rebuilds it.
	 */
	protected  List<HTMLElement>  elements;
	protected  WFRSystem          sys;
	protected  Map<WFRComponent, HTMLElement> elemsByCom;
	protected  Map<String, HTMLElement> elemsByName;
	/**
	 * Keyed by a fixed prefix plus the tab's hashCode; designJsTabs must build the same key to
	 * find a tab's elements.
	 */
	protected  Map<String, List<HTMLElement>> tabs;
	/**
	 * A null list means no restriction; see isAllowedField and isAllowedComponent.
	 */
	private    List allowedFields, allowedComponents;
	private    long loadTime;
	/**
	 * wasIncludeMode and wasEditMode keep the insert and edit state seen at construction, so
	 * innerHTML can report the state before the command changed it.
	 */
	protected  boolean inserted, wasIncludeMode, wasEditMode;      
	protected  HttpServletResponse response;
	/**
	 * True only while a transaction opened by delete or postUpdates is pending; rollback in
	 * error() and the catch blocks depends on it.
	 */
	private    boolean            transactionStarted;
	protected  boolean            includeMode;
	public  HTMLFormSearch  getSearch() {
		return search;
	}
	/**
	 * Writes the response to a client command for the current record. Each element renders its
	 * markup for the command, then the method emits command-specific lines, the insert and edit
	 * state, runs a form rule, prints navigation flags, the row number, the primary key values and
	 * finally every element error.
	 */
	public void innerHTML(String command, int option) throws Exception {
		long start = System.currentTimeMillis();
		createElements();
		List list = getElements();
		List errors = new ArrayList();
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		// Each element is handed the current request, response and rs before rendering, because
		// createElements only refreshes rs on elements that already exist.
		for (Iterator i = list.iterator(); i.hasNext();) {
			HTMLElement element = (HTMLElement) i.next();
			long elementStart = System.currentTimeMillis();
			element.setHttpServletRequest(request);
			element.setHttpServletResponse(response);
			element.setResultSet(rs);
			WFRPrintWriter writer = new WFRPrintWriter(out);
			element.innerHTML(writer, command);
			// In development mode a timing line per element, in milliseconds, follows its markup.
			if (developmentMode) {
				out.println(a.a("") + element.getComponent().getCode() + a.a("") + (System.currentTimeMillis() - elementStart));
			}
		}
		// Errors are collected in a second pass, after every element has rendered, so errors
		// raised during rendering are included.
		for (Iterator i = list.iterator(); i.hasNext();) {
			errors.addAll(((HTMLElement) i.next()).getErrors());
		}
		out.println(a.a(""));
		// Uses the state captured at construction, so a form that was inserting before the command
		// still reports it here.
		if (command.equalsIgnoreCase(a.a("")) || command.equalsIgnoreCase(a.a(""))) {
			if (wasEditMode) {
				out.println(a.a(""));
			}
			if (wasIncludeMode) {
				out.println(a.a(""));
			}
		}
		if (command.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		if (command.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} else if (command.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		} else if (command.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		} else if (command.equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		} else if (command.equalsIgnoreCase(a.a("")) && includeMode) {
			out.println(a.a(""));
		}
		out.println(a.a("") + data.isInEdit(rs) + a.a(""));
		out.println(a.a("") + data.isInInsert(rs) + a.a(""));
		out.println(a.a(""));
		executeRule(a.a(""));
		printNavigation();
		out.println(a.a("") + getRow() + a.a(""));
		// Empty when there is no data or a new row is being inserted; see primaryKeys.
		out.println(a.a("") + Functions.stringToJs(primaryKeys()) + a.a(""));
		for (Iterator i = errors.iterator(); i.hasNext();) {
			Object error = i.next();
			// HTMLError entries are turned into messages through the resources; any other object
			// is reported by its toString text.
			if (error instanceof HTMLError) {
				out.println("  " + Functions.getInteractionErrorMessage((HTMLError) error, resources));
			} else {
				out.println("  " + Functions.getInteractionErrorMessage(error.toString()));
			}
		}
		out.println(a.a(""));
		out.println(a.a("") + (System.currentTimeMillis() - start));
	}
	public void innerHTML(String command) throws Exception {
		innerHTML(command, 0);
	}
	/**
	 * Writes the script that builds the form's tab area. Elements are created first because each
	 * tab's elements come from the tabs map that createElements fills.
	 */
	protected void designJsTabs() throws Exception {
		createElements();
		List<WFRTab> tabs;
		int width;
		boolean canNav;
		boolean abas = form.getProperty(ComponentProperty.ABAS).equalsIgnoreCase(a.a(""));
		// With the navigation property matching, tabs start at 3 pixels; otherwise tabbed forms
		// add 20 to the current tabTop, so the default 42 becomes 62.
		if((form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a("")))) {
			tabTop = 3;
		} else if (abas) {
			tabTop += 20;
		}
		width = form.getWidth();
		// The emitted width is the form width less 174, e.g. 800 gives 626.
		width -= 174;
		out.println(a.a("") + width + a.a(""));
		if(form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));

			out.println(a.a(""));
		}
		out.println(a.a(""));

		out.print(a.a("") + form.getSystem().getCode() + a.a("") + form.getCode() + a.a(""));
		// The tab area takes the larger of the components' minimum area and the space left in the
		// window; e.g. form width 800 and tabLeft 0 give 795, which wins over a minimum of 600 but
		// not over 900.
		int tabWidth = form.getComponentsMinAreaWidth();
		if (form.getWidth() - tabLeft - 5 > tabWidth) {
			tabWidth = form.getWidth() - tabLeft - 5;
		}
		// Same rule for height: window height 600 and tabTop 42 give 555 unless the components
		// need more.
		int tabHeight = form.getComponentsMinAreaHeight();
		if ((form.getWindowHeight() - tabTop - 3) > tabHeight) {
			tabHeight = (form.getWindowHeight() - tabTop - 3);
		}

		out.println(tabLeft + a.a("") + tabTop + a.a("") +  tabWidth + a.a("") + tabHeight + a.a("") + abas + a.a(""));
		if (abas) out.print(a.a(""));
		if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
		}
		if (image.length() > 0) {
			out.println(a.a(""));
		} else if (form.getColor() != null) {
			out.println(a.a("") + form.getColor() + a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		tabs = form.getSortedtabs();
		// A search tab only emits a find entry; any other tab emits its translated caption
		// followed by the script of each of its elements.
		for (WFRTab tab : tabs) {
			if (tab.isSearchTab()) {
				canNav = canNavigate();
				// The find entry needs navigation allowed, no tab strip, the ABA_LOCALIZAR check
				// to fail, non-blank form SQL and no action for the event checked below.
				if (canNav && !abas && !form.getProperty(ComponentProperty.ABA_LOCALIZAR).equalsIgnoreCase(a.a("")) && 
						form.getSQL().trim().length() > 0) {
					if (form.getActions(a.a("")) == null) {
						out.print(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + form.getWidth() + a.a(""));
						out.println(form.getHeight() + a.a(""));
						String imgQueryString = a.a("");
						out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_FIND)) + a.a("") + imgQueryString + a.a(""));
						out.println(a.a(""));
						if ( form.getProperty( ComponentProperty.ENTRAR_COMO_PESQUISA ).equalsIgnoreCase("") && filter.size() == 0) {
							out.println(a.a(""));
						}               
					}  
				}
			} else {
				String tabDescription = Functions.translate(tab.getName(), form, sys.getApplicationResources());
				out.println(a.a("") + Functions.stringToJs(tabDescription) + a.a(""));
				// Same key format as in createElements; a tab with no allowed components still has
				// an empty list here.
				List comps = this.tabs.get(a.a("") + tab.hashCode());
				for (HTMLElement element : (List<HTMLElement>) comps) {
					element.designJsComponent();
					// Elements may also register an onLoad call; see addOnLoad.
					addOnLoad(element);
				}
			}
		}
		out.println(a.a(""));
	}
	/**
	 * Deletes the current row only when rs has data, its mode is 0 and no insert is pending;
	 * afterwards only elements belonging to this form are told the delete ended.
	 */
	public void endDelete() throws Exception {
		ResultSetProperties props = data.getResultSetProperties(rs);
		if (data.hasData(rs) && (props.getMode() == 0) && !data.isInInsert(rs)) {
			rs.deleteRow();
		}
		createElements();
		for (int i=0; i < elements.size(); i++) {
			if (own(elements.get(i))) elements.get(i).endDelete();
		}
	}
	/**
	 * Compares form objects by identity, so elements of subforms count as not owned.
	 */
	private boolean own(Object object) {
		return (( HTMLElement ) object).getComponent().getForm() == this.form;
	}
	/**
	 * Joins the primary key column values of the current row in key order. A null value or a
	 * failed read contributes an empty string, so e.g. keys with values 5 and null still give two
	 * positions.
	 */
	private String primaryKeys() throws Exception {
		List pks = form.getPrimaryKeys();
		String ret = "";
		if (data.hasData(rs) && !data.isInInsert(rs)) {
			for (int i = 0; i < pks.size(); i++) {
				if (ret.length() > 0) ret += a.a("");
				String v = "";
				try {
					if (rs.getString(((WFRMetaData) pks.get(i)).getField()) != null)
						v = rs.getString(((WFRMetaData) pks.get(i)).getField());
				} catch (Exception e) {}
				ret += v;
			}
		}
		return ret;
	}
	public boolean isInBrowseMode() {
		return browseMode;
	}
	public int getTabLeft() {
		return tabLeft;
	}
	public void setTabLeft(int tabLeft) {
		this.tabLeft = tabLeft;
	}
	/**
	 * Reads a list of component ids from a request parameter and marks each matching component of
	 * the form invisible; ids with no component are skipped.
	 */
	private void defineInvisibleFields(
			javax.servlet.http.HttpServletRequest request) {
		String hideFields = null, fieldId;
		String[] ids;
		if (request.getParameter(a.a("")) != null) {
			hideFields = request.getParameter(a.a(""));
			ids = hideFields.split(a.a(""));
			if (ids != null) {
				for(int i=0; i < ids.length; i++) {
					WFRComponent com;
					fieldId = ids[i];
					com = form.getComponent(fieldId);
					if (com != null)
						form.addInvisibleComponent(com);
				}
			}
		}

	}
	/**
	 * Builds the element list once. Components are skipped when not allowed by type or role, when
	 * their fields are not allowed, or when they belong to another form; the factory may also
	 * return null. Later calls only hand the current rs to the existing elements.
	 */
	public void createElements() throws Exception {
		if (elements == null) {
			edtelements = new ArrayList<HTMLElement>();
			tabs = new HashMap<String, List<HTMLElement>>();
			elements = new ArrayList<HTMLElement>();
			List<WFRTab> pTabs; 
			pTabs = form.getSortedtabs();
			List<HTMLElement> list;
			WFRComponent com;
			boolean sameForm;
			HTMLElement temp;
			elemsByCom = new HashMap<WFRComponent, HTMLElement>();
			elemsByName = new HashMap<String, HTMLElement>();
			for(int t=0; t < pTabs.size(); t++) {
				WFRTab tab = pTabs.get(t);
				List coms = tab.getComponents();
				list = new ArrayList<HTMLElement>();
				// Every tab gets a list, even if it ends up empty.
				tabs.put(a.a("") + tab.hashCode(), list);
				for(Iterator i=coms.iterator(); i.hasNext();) {
					com = (WFRComponent) i.next();
					if (!isAllowedComponent(com)) {
						continue;
					}
					if (!isAllowedField(com)) {
						continue;
					}
					// Identity check: components shown here but owned by another form get no
					// element.
					sameForm = com.getForm() == form;
					if (sameForm) {    
						temp = HTMLElementFactory.getInstance(htmli, data, com, sys, rs, out);     
						if (temp != null) {
							elemsByName.put(com.getName(), temp);
							elemsByCom.put(com, temp);
							temp.setOffSetTop(top);
							temp.setOffSetLeft(left);
							temp.setParentForm(this);
							temp.setHttpServletRequest(request);
							temp.setHttpServletResponse(response);
							elements.add(temp);
							list.add(temp);
							// Only elements that permit() accepts are also kept as editable.
							if ( permit(temp) && !temp.isReadOnly() ) {
								edtelements.add(temp);
							}
						}
					}
				}
				// Each tab's list is sorted by the elements' natural order.
				Collections.sort(list);
			}
			Collections.sort(edtelements);
			// detail grids are placed after their master grid
			Collections.sort(elements, new Comparator<HTMLElement>() {
				// When both are grids and one is the other's detail, the detail sorts after its
				// master; every other pair falls back to natural order. delete() depends on this
				// order when it walks the list backwards.
				public int compare(HTMLElement o1, HTMLElement o2) {
					if (o1 instanceof HTMLGrid && o2 instanceof HTMLGrid) {
						HTMLGrid firstGrid = HTMLGrid.class.cast(o1); 
						HTMLGrid secondGrid = HTMLGrid.class.cast(o2);
						if (firstGrid.getMasterGridComponent() != null
								&& firstGrid.getMasterGridComponent().getCode() == secondGrid.getComponent().getCode()) {
							return 1;
						}
						if (secondGrid.getMasterGridComponent() != null
								&& secondGrid.getMasterGridComponent().getCode() == firstGrid.getComponent().getCode()) {
							return -1;
						}
					}
					return o1.compareTo(o2);
				}
			});
		}
		else {
			// Elements already exist, so only the result set is rebound; request and response are
			// not refreshed here.
			Iterator iTemp = elements.iterator();
			HTMLElement temp;
			while(iTemp.hasNext()) {
				temp = (HTMLElement) iTemp.next();
				temp.setResultSet(rs);
			}
		}
	}
	public int getTabTop() {
		return tabTop;
	}
	public void setTabTop(int top) {
		tabTop = top;
	}
	public HTMLAction getAction() {
		return action;
	}
	/**
	 * Merges the form script bundle if not yet done or in DEBUG; outside DEBUG it then writes one
	 * import for the merged file.
	 */
	public void mergeImports() {
		if (!merged[1] || DEBUG) {
			doMergeImports();
		} 
		if (!DEBUG) out.println(a.a("")+JS.getPath(a.a("")) + a.a(""));
	}
	/**
	 * Passing true for all makes a needed reload use refreshAll rather than refreshPK.
	 */
	public void cancelUpdates(boolean refresh) throws Exception {
		cancelUpdates(refresh, true);
	}
	public String getFormOpenCommand() {
		return getFormOpenCommand(form, filter.toString());
	}
	/**
	 * Wraps the rule calls produced by designExecuteRule between two fixed lines of client script;
	 * the other before/after methods follow the same shape.
	 */
	public void afterDeleteClientMethod() throws Exception {

		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	/**
	 * Delegates to the data holder with this form and the current result set.
	 */
	public void writeDigitalToStream(String fileName, String statusName, byte[] result, String digitalType, boolean ignoreMaster) throws Exception{
		data.writeDigitalToStream(fileName, statusName, result, digitalType, ignoreMaster, form, rs);
	}
	public List<HTMLElement>  getEditableElements() {
		return edtelements;
	}
	public void close() throws Exception{

	}
	/**
	 * Builds an ordered list of script paths: the core script, the grid script when not a report
	 * and a grid is present, the i18n file when one exists, and for forms the rule scripts.
	 * Nothing is written unless importDependencies is true; then the default list is merged, each
	 * path is written, and each component dependency gets its own import.
	 */
	public void designImportLight(boolean includeCoreImports, boolean enableRules, boolean importDependencies, boolean report) {
		List<String> load = new ArrayList<String>();
		boolean found;
		String str;
		String[] defaultFormImports;

		if (includeCoreImports) {
			load.add(JS.getPath(a.a("")));
		}

		// elements is null until createElements runs, and importGridCss then returns false.
		found = !report && importGridCss(elements);
		if (found) {
			load.add(JS.getPath(a.a("")));
		}

		str = resources.getI18NFilePath();
		if (str.length() > 0) {
			load.add(str);
		}


		if (!report) {
			load.add(JS.getPath(a.a("")));
			load.add(sys.getFlowMethodsManager().getRulesFunctionsName());
			load.add(form.getRuleJSManager().getJsName(htmli));
		}
		if ( importDependencies ) {
			// Failures are logged, not thrown, so the page still receives its imports.
			try { createElements(); } catch (Exception ex) { logger.error(htmli.getUser(), sys.getCode(), ex); }

			if ( !report ) {
				defaultFormImports = DEFAULT_FORM_JS_IMPORT;
			} else {
				defaultFormImports = DEFAULT_REPORT_JS_IMPORT;
			}

			// Outside DEBUG this adds the merged bundle path to load; in DEBUG it adds each file
			// path instead.
			mergeImports(defaultFormImports, load, false);

			for (String url : load) {
				out.println(a.a("") + url + a.a(""));
			}

			// Reports start with one fixed dependency; setComponentDependences adds each component
			// class name once, including those of referenced forms.
			List<String> deps = new ArrayList<String>();
			if ( report ) {
				deps.add(a.a(""));
			}

			try { setComponentDependences(getWFRForm().getComponents().values(), deps); } catch (Exception ex) { logger.error(htmli.getUser(), sys.getCode(), ex); }
			deps = WFRLoader.getComponentDependences(deps);
			for (String dep : deps) {
				out.println(  a.a("") + JS.getPath(a.a("") + dep + a.a("")) + a.a(""));
			}
		}
	}
	public void designExecuteRule(String event) throws Exception{
		designExecuteRule(event, "", "\n");
	}        
	/**
	 * Defaults inside to -1; the next overload defaults removeCloseTagScript to false.
	 */
	public static String getFormOpenCommand(WFRForm pForm, String filter) { 
		return getFormOpenCommand(pForm, filter, -1);
	}
	public static String getFormOpenCommand(WFRForm pForm, String filter, int inside) { 
		return getFormOpenCommand(pForm, filter, inside, false);
	}
	/**
	 * Writes imports directly to out rather than collecting them. Rule scripts are added only when
	 * enableRules is set and the form's rule manager has a JS file; custom imports go through
	 * mergeImports.
	 */
	public void designImportFull(boolean includeCoreImports, boolean enableRules, boolean includeCustomImports, boolean report) {
		boolean importAllScripts;
		String str; 


		if (includeCoreImports) {
			out.println(a.a("")+JS.getPath(a.a("")) + a.a(""));
		}

		// All scripts are imported when the system asks for it or any grid, also inside a detail
		// panel, is present.
		importAllScripts = sys.importAllJSScripts() || importGridCss(elements);
		if (importAllScripts) {
			out.println(a.a("")+JS.getPath(a.a("")) + a.a(""));
		}

		if (enableRules) {
			out.println(a.a("")+JS.getPath(a.a("")) + a.a(""));
			if ( form.getRuleJSManager() != null && form.getRuleJSManager().hasJsFile() ) {
				out.println(a.a("")+sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
				out.println(a.a("")+form.getRuleJSManager().getJsName(htmli) + a.a(""));
			}
		}

		str = resources.getI18NFilePath();
		if (str.length() > 0) {
			out.println(a.a("")+str + a.a(""));
		}

		if (includeCustomImports) {
			mergeImports();
		}    

	}
	/**
	 * Builds the client command that opens pForm in a window. Presentation counts as web unless
	 * APRESENTACAO matches DESKTOP_PRESENTATION ignoring case; scroll and maximize then default to
	 * the opposite of web, center to true and modal to false, and each is replaced by a comparison
	 * on its property only when that property is non-empty.
	 */
	public static String getFormOpenCommand(WFRForm pForm, String filter, int inside, boolean removeCloseTagScript) { 
		boolean presentationWeb = !pForm.getProperty(ComponentProperty.APRESENTACAO).equalsIgnoreCase(DESKTOP_PRESENTATION);
		boolean allowScroll = !presentationWeb;
		boolean modal = false;
		if (pForm.getProperty(ComponentProperty.MODAL).length() > 0)
			modal = pForm.getProperty(ComponentProperty.MODAL).equalsIgnoreCase("");
		if (pForm.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
			allowScroll = pForm.getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
		boolean center = true;
		if (pForm.getProperty(ComponentProperty.CENTRALIZADO).length() > 0) 
			center = pForm.getProperty(ComponentProperty.CENTRALIZADO).equalsIgnoreCase("");
		boolean enableMaximize = !presentationWeb;
		if (pForm.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).length() > 0) 
			enableMaximize = pForm.getProperty(ComponentProperty.BOTAO_MAXIMIZAR).equalsIgnoreCase("");
		int offsetWindowHeight = pForm.getWindowHeight();
		WFRSystem pSystem = pForm.getSystem();
		StringBuffer open = new StringBuffer();
		// With removeCloseTagScript true the first and last fixed fragments are left out, leaving
		// only the command itself.
		if (!removeCloseTagScript) open.append(a.a(""));
		open.append(  a.a("") + pSystem.getCode() + a.a(""));
		open.append(                a.a("") + pForm.getCodeStr() + a.a(""));
		open.append(                a.a("") + pForm.getWidth()    + a.a(""));
		open.append(                a.a("") + offsetWindowHeight + a.a(""));
		open.append(                a.a("") + center              + a.a(""));
		open.append(                a.a("") + pForm.getX()        + a.a(""));
		open.append(                a.a("") + pForm.getY()        + a.a(""));
		open.append(                a.a(""));
		open.append(                a.a("") + !presentationWeb    + a.a(""));
		open.append(                a.a(""));
		open.append(                a.a("") + !presentationWeb    + a.a(""));
		open.append(                a.a("") + allowScroll         + a.a(""));
		open.append(                a.a("") + enableMaximize      + a.a(""));
		open.append(                a.a("") + !presentationWeb    + a.a(""));
		open.append(                a.a("") + inside              + a.a(""));
		open.append(                a.a("") + modal               + a.a(""));
		// The filter is added only when non-null and non-empty, escaped with stringToJs.
		if ( filter != null && filter.length() > 0 ) {
			open.append(              a.a("") + Functions.stringToJs(filter) + a.a(""));
		}
		open.append(a.a("") + pSystem.getCode() + pForm.getCode() + a.a(""));
		if (!removeCloseTagScript) open.append(a.a(""));
		return open.toString();
	}
	/**
	 * With no allowed-field list every component passes. Otherwise a component passes only if it
	 * is DB-aware and all of its fields are in the list; e.g. fields A and B with a list holding
	 * only A fail, and a non-DB-aware component always fails.
	 */
	private boolean isAllowedField(WFRComponent component) {
		boolean dbAware = false;
		String[] fields;
		if (allowedFields == null) return true;
		fields = component.getFields();
		dbAware = component.isDBAware();
		for(String field : fields) {
			dbAware = dbAware && allowedFields.contains(field);
		}
		return dbAware;
	}
	/**
	 * Writes the client handlers for before/after update, insert and delete in that order, then
	 * the functions bound to one event, the current state values (keys, row, skin directory, data,
	 * filter, edit and insert flags), and the rule calls when that event list is not empty.
	 */
	public void prepareComponents() throws Exception {
		String function;
		createElements();
		out.println("");
		out.println(a.a(""));
		beforeUpdateClientMethod();
		beforeInsertClientMethod();
		beforeDeleteClientMethod();
		afterUpdateClientMethod();
		afterInsertClientMethod();
		afterDeleteClientMethod();
		out.println(a.a(""));
		// Each function returned for the event is written on its own line with a fixed suffix.
		Iterator i = action.getAction(a.a(""), WFRAvailableRuleType.JS).iterator();
		while(i.hasNext()) {
			function = (String) i.next();
			out.println("  " + function + a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a("") + Functions.stringToJs(primaryKeys()) + a.a(""));
		out.println(a.a("") + getRow() + a.a(""));
		out.println(a.a("") + htmli.getSkin().getDir() + a.a(""));
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		out.println(a.a("") + filterMode + a.a(""));
		out.println(a.a("") + data.isInEdit(rs) + a.a(""));
		out.println(a.a("") + data.isInInsert(rs) + a.a(""));
		List listTemp = action.getAction(a.a(""), WFRAvailableRuleType.JS);
		if (listTemp.size() > 0){
			designExecuteRule(a.a(""), a.a(""), a.a(""));
		}
		out.println (a.a(""));
		out.println("");
	}
	/**
	 * The result set moves first and each element then follows; the same pattern is used by first,
	 * next, last and absolute.
	 */
	public void previous() throws Exception {
		rs.previous();
		createElements();
		for(Iterator i=elements.iterator(); i.hasNext();)
			( ( HTMLElement ) i.next() ).previous();
	}
	public void startModify() throws Exception {
		// Refresh mode 0 makes a later cancelUpdates discard the pending changes.
		data.getResultSetProperties(rs).setRefreshMode(0);
		createElements();
		for(int i = 0; i < elements.size(); i++)
			elements.get(i).startModify();
	}
	/**
	 * Elements created later get the response from createElements, so only existing ones are
	 * updated here.
	 */
	public void setHttpServletResponse( javax.servlet.http.HttpServletResponse response) {
		this.response = response;

		if (elements != null) {
			for(int i = 0; i < elements.size(); i++) {
				elements.get(i).setHttpServletResponse(response);
			}
		}    
	}



	/**
	 * Merges the fixed list of form scripts as the form bundle (index 1); with a null load list,
	 * DEBUG mode writes each import straight to out.
	 */
	public synchronized void doMergeImports() {
		String[] load = new String[]{
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a(""), a.a(""), a.a(""), a.a(""),
				a.a("")
		};
		doMergeImports(load, null, true);
	}
	// outside debug mode the scripts are merged once into a single file, one for each target
	public synchronized void doMergeImports(String[] files, List<String> load, boolean formImports) {
		// Checked again under the class lock below because merged is static and the instance lock
		// alone does not stop two instances merging at once.
		if (!merged[formImports ? 1 : 0] || DEBUG) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				list.add(files[i]);
				// In DEBUG every file is either written as an import or appended to load, and no
				// merge is done.
				if (DEBUG) {
					if (load == null) {
						out.println(a.a("") + JS.getPath(a.a("") + files[i]) + a.a(""));
					} else {
						load.add(JS.getPath(a.a("") + files[i]));
					}
				}
			}
			synchronized (HTMLForm.class) {
				try {
					// Re-checked inside the lock so that only the first caller merges; a failed
					// merge leaves the flag false and a later call tries again.
					if (!DEBUG && !merged[formImports ? 1 : 0]) {
						String target = a.a("");
						if (!formImports) {
							target = a.a("");
						}
						MergeFiles.merge(WFRConfig.dir() + a.a(""), list, target);
						// The hash of the merged file is reloaded so clients fetch the new
						// content.
						JS.reloadHash(a.a("") + target);
						merged[formImports ? 1 : 0] = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Outside DEBUG load must not be null, because the merged bundle path is appended to it.
	 */
	public void mergeImports(String[] files, List<String> load, boolean formImports) {
		if (!merged[formImports ? 1 : 0] || DEBUG) {
			doMergeImports(files, load, formImports);
		}
		if (!DEBUG) {
			if (formImports) {
				load.add(JS.getPath(a.a("")));
			} else {
				load.add(JS.getPath(a.a("")));
			}
		}
	}
	/**
	 * Starts a transaction by default.
	 */
	public void delete(boolean execute,Int execId, WFRForm source) throws Exception{
		delete(execute,execId, source, true);
	}
	/**
	 * For each action of the event with code 12 whose rule runs on the client, writes one call
	 * line. A non-empty parameter decides whether the rule is client-side; otherwise the rule
	 * manager does. Each line of the rule's parameter text becomes one argument: a literal is
	 * escaped, a field name not bound to data becomes the component code found by name, and a
	 * bound field becomes the code of the first component on that field.
	 */
	public void designExecuteRule(String event, String extraCode, String eol)  throws Exception{

		List actions = form.getActions(event);
		if ( actions != null ) {
			for (Iterator it = actions.iterator(); it.hasNext(); ) {
				WFRAction action = ( WFRAction ) it.next();
				if ((action.getCode() == 12)) {
					String ruleName = action.getParam(a.a(""));
					boolean js = true;
					String star = action.getParam(a.a(""));
					if (star != null && star.length() > 0) {
						js = star.equals("");
					} else {
						js = form.getRuleJSManager().isJSRule( ruleName );
					}
					if (js) {
						StringBuilder sb = new StringBuilder();
						Matcher m;
						String temp;
						String name;
						String p = action.getParam(a.a(""));
						List list = Functions.stringToList(p, "\n", a.a(""));
						sb.append("");
						Iterator i = list.iterator();
						while (i.hasNext()) {
							temp = (String) i.next();
							if ((m = literalPattern.matcher(temp)).find()) {
								sb.append(a.a("")).append(Functions.stringToJs(m.group(1))).append(a.a(""));
							} else if ((m = fieldNoDBAwarePattern.matcher(temp)).find()) {
								name = m.group(1);
								WFRComponent com = form.getComponentByName(name);
								// A name with no matching component gives a fixed placeholder
								// argument instead.
								if ( com != null ) sb.append( com.getCode());
								else sb.append( a.a(""));
							} else if ((m = fieldPattern.matcher(temp)).find()) {
								if ((name = m.group(1)).length() > 0) {
									List comps;
									comps  = form.getComponentsByField2(name);
									if (comps != null && !comps.isEmpty() && comps.get(0) != null) {
										sb.append(((WFRComponent) comps.get(0)).getCode());
									} else {
										sb.append(a.a(""));
									}
								} else {
									sb.append(a.a(""));
								}
							}
							// The separator follows every line but the last, so a line that
							// matched no pattern still leaves its separator.
							if (i.hasNext()) {
								sb.append(a.a(""));
							}
						}
						sb.append("");
						// extraCode is written before the call and eol after it; the rule name is
						// reduced first.
						out.println(extraCode + a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + RulesFunctions.reduceVariable(ruleName, false) + a.a("") + sb + a.a("") + eol);
					}
				}
			}
		}
	}
	public void setAccess(AccessType access) throws Exception {
		this.access = access;
	}
	/**
	 * Same as designImports but with every flag set and the report variant chosen.
	 */
	public void designReportImports() {
		designImports(true, true, true, true);
	}
	/**
	 * Needs search to exist: the create overload taking data2 builds it only when data2 is true.
	 */
	public void setHttpServletRequest (javax.servlet.http.HttpServletRequest request) {
		this.request = request;
		search.setRequest(request);

		if (elements != null) {
			for (int i=0; i<elements.size(); i++) {
				elements.get(i).setHttpServletRequest(request);
			}
		}
	}
	/**
	 * Sets up a form shown inside a component of another form, keyed by comID. Without a
	 * result-set rule, the rs cached for comID is reused only when includeMaster is false, it
	 * exists and the stored filter equals this one; otherwise a new search runs and both rs and
	 * filter are stored. With a rule, onGetDataResultSet is asked to rerun it unless includeMaster
	 * is set.
	 */
	public  void create(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean includeMaster, HttpServletRequest request) throws Exception {
		this.DEBUG  = WFRConfig.config().getBoolean(a.a(""), a.a(""));
		this.comID = comID;
		this.htmli = htmli;
		this.id = id;
		this.sys = sys;
		this.data = data;
		this.out = out;
		this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);
		left = top = 0;
		this.request = request;
		filterMode = true;
		// A null filter becomes the blank criteria so later size and equals calls work.
		if (filter == null) filter = Criteria.BLANK_CRITERIA;
		this.filter = filter;
		form = sys.getForm(id, data.connection());
		verifySecurity();
		if (form.getActions(a.a("")) == null) {
			rs = data.getObjectResultSet(comID);
			if (!includeMaster) {
				if (rs == null || (rs != null && !data.getFormFilter(id + a.a("") + comID).equals(filter))) {
					rs = data.search(null, data.parseSystemParams(form.getSQL()), filter, filter.getJoinType(), false, form.getConnection(data.connection()), request);
					data.setFormFilter(id + a.a("") + comID, filter);
					data.setObjectResultSet(comID, rs);
				}
			}	 
		} else {
			rs = onGetDataResultSet(!includeMaster);
		}

		// A cursor past the end is moved back to the last row; any failure, such as a null rs, is
		// ignored.
		try {if (rs.isAfterLast()) rs.previous();} catch (Exception e) {};


		search = new HTMLFormSearch (this, rs, sys, id, data, out, request);



		action = new HTMLAction(data, sys, form, rs, null);

		// Browse mode is turned off when a row is being inserted or the form allows neither alter
		// nor include.
		includeMode = data.isInInsert(rs);

		if(includeMode || !editable())
			browseMode = false;

		loadTime = System.currentTimeMillis() - tini;



	}
	// data comes from the form's result set rule; "data" forces the rule to run again
	private ResultSet onGetDataResultSet(boolean data) throws Exception {
		ResultSet rs = null;
		// The rule's output is written to a discarded StringWriter; only a RESULTSET value is
		// used, copied into a CachedResultSet, moved to its first row and cached under the form
		// code. Any other value leaves rs null.
		ResultSetProperties props = this.data.getFormResultSetProperties(form.getCodeStr());
		if (data || props == null) {
			WFRFormData aData = new WFRFormData(null, request, form, this.data, new PrintWriter(new StringWriter()));
			aData.setDevelopmentMode(developmentMode);
			Variant var = aData.executeRule(a.a(""));
			if (var != null && !var.isNull()) {
				if (var.getType() == WFRRuleType.RESULTSET) {
					rs = new CachedResultSet("", this.data.connection());
					((CachedResultSet)rs).open(var.getResultSet());
					rs.next();
					this.data.setFormResultSet(form.getCodeStr(), rs);
				}
			}
		} else {
			rs = props.getResultSet();
		}
		return rs;
	}
	/**
	 * Delegates to the create overload that takes showMenu, data2 and addButtons.
	 */
	public  HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean showMenu, boolean data2, boolean addButtons, HttpServletRequest request) throws Exception {
		create(htmli, sys, id, data, out, filter, showMenu, data2, addButtons, request);
	}
	/**
	 * Loads rs only when data2 is true, from the form's cached result set or its result-set rule.
	 * The filter is the one stored for the form code, and filterMode is set when that filter or
	 * the stored link has entries.
	 */
	public  HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, boolean showMenu, boolean data2, HttpServletRequest request) throws Exception {
		this.DEBUG  = WFRConfig.config().getBoolean(a.a(""), a.a(""));
		this.htmli = htmli;
		this.id = id;
		this.sys = sys;
		this.data = data;
		this.out = out;
		this.showMenu = showMenu;
		this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);
		left = top = 0;
		this.request = request;
		form = sys.getForm(id, data.connection());
		verifySecurity();
		defineInvisibleFields( request );

		rs = null;
		if( data2 ) {
			if (form.getActions(a.a("")) == null) {
				rs = data.getFormResultSet(id, request);
			} else {
				rs = onGetDataResultSet(false);
			}
		}
		includeMode = data.isInInsert(rs);
		editMode = data.isInEdit(rs);
		// Snapshots of the state at construction, read later by innerHTML.
		wasIncludeMode = includeMode;
		wasEditMode = editMode;

		this.filter = data.getFormFilter(String.valueOf(form.getCode()));
		Criteria link = data.getFormLink(String.valueOf(form.getCode()));

		if (filter.size() > 0 || link.size() > 0) filterMode= true;

		search = new HTMLFormSearch (this, rs, sys, id, data, out, request);
		action = new HTMLAction(data, sys, form, rs, null);

		if(includeMode || !editable())
			browseMode = false;

		loadTime = System.currentTimeMillis() - tini;

	}
	public void first() throws Exception {
		rs.first();
		createElements();
		for(Iterator i=elements.iterator(); i.hasNext();)
			( ( HTMLElement ) i.next() ).first();
	}
	public boolean isFilterMode() {
		return filterMode;
	}
	/**
	 * Writes the full page: head with title, charset, imports and styles; script variables with
	 * locale separators and ids; one registration per element, including elements inside detail
	 * panels; client handlers from prepareComponents; the body with color or image; tabs and
	 * navigation when showMenu is set; then onload and interaction code.
	 */
	public void design() throws Exception {
		createElements();
		out.println("");
		out.println(a.a(""));
		// The loading indicator is written unless an advanced system property turns it off.
		if (!Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) {
			Functions.createLoading(out, htmli.getSkin().getDir(), false, resources);
		}
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + Functions.stringToHTMLString(form.getDescription()) + a.a(""));
		out.println(a.a("") + Settings.CHARSET + a.a(""));
		designImports();
		designCss();
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + resources.getDecimalSymbols().getDecimalSeparator() + a.a(""));
		out.println(a.a("") + resources.getDecimalSymbols().getGroupingSeparator() + a.a(""));
		out.println(a.a("") + resources.getDatePattern() + a.a(""));
		// Tells the client whether any memo, also inside detail panels, uses rich text; see
		// findRichText.
		boolean richText = findRichText(elements);
		out.println(a.a("") + richText + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a(""));
		out.println(a.a("") + id + a.a(""));
		out.println(a.a("") + form.getGuid() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		for (Iterator i = getElements().iterator(); i.hasNext();) {
			HTMLElement element = (HTMLElement) i.next();
			String name = a.a("") + element.getComponent().getCode();
			out.print(a.a(""));
			out.print(name);
			out.print(a.a(""));
			out.print(name);
			out.println(a.a(""));
			// Only elements whose runtime class is HTMLDetailPanel itself or one of its supertypes
			// pass this test; subclasses do not.
			if (element.getClass().isAssignableFrom(HTMLDetailPanel.class)
					&& ((HTMLDetailPanel) element).getCreationForm() != null) {
				List pElements = ((HTMLDetailPanel) element).getCreationForm().getElements();
				for (Iterator k = pElements.iterator(); k.hasNext();) {
					HTMLElement pElement = (HTMLElement) k.next();
					name = a.a("") + pElement.getComponent().getCode();
					out.print(a.a(""));
					out.print(name);
					out.print(a.a(""));
					out.print(name);
					out.println(a.a(""));
				}
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + !sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) + a.a(""));
		out.println(a.a("") + (htmli.getAcessUser() != WFRAccessUser.DEFAULT_USER) + a.a(""));
		out.println(a.a(""));
		out.println("");
		prepareComponents();
		String bgColor = "";
		if (form.getColor() != null && form.getColor().length() > 0) {
			bgColor = a.a("") + form.getColor() + a.a("");
		}
		// The image path is built from system code, form code and the IMAGEM property only when
		// that property is set.
		if (form.getProperty(ComponentProperty.IMAGEM).length() > 0
				&& !form.getProperty(ComponentProperty.IMAGEM).equals("")) {
			image = a.a("") + sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getProperty(ComponentProperty.IMAGEM);
		}
		out.print(a.a("") + bgColor);
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a(""));
		out.println(a.a("") + form.getCode() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + getRow() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.print(a.a("") + bgColor + a.a("") + bgColor + a.a(""));
		out.println(a.a(""));
		if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		}
		if (image.length() > 0) {
			ImageType imageType = null;
			if (form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO).length() > 0) {
				imageType = ImageType.getByDescription(form.getProperty(ComponentProperty.EXIBICAO_IMAGEM_FUNDO));
			}
			// A display type other than STRETCH becomes a CSS background with its repeat setting;
			// no type or STRETCH draws an image element sized to the form.
			if (imageType != null && imageType != ImageType.STRETCH) {
				String repeat = a.a("");
				if (imageType.getCssKey().equals(a.a(""))) {
					repeat = a.a("");
				}
				String style = "";
				style = style + a.a("") + image + a.a("");
				style = style + a.a("") + repeat + a.a("");
				style = style + a.a("") + imageType.getCssKey() + a.a("");
				out.println(a.a("") + style + a.a(""));
			} else {
				if (!form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
					// The image height is the form height less 62, e.g. 500 gives 438.
					out.println(a.a("") + (form.getHeight() - 62) + a.a(""));
				} else {
					out.println(a.a(""));
				}
				out.println(a.a("") + image + a.a(""));
				out.println(a.a(""));
			}
		}
		out.println("");
		addFormLoadInformations();
		// Permission-editing access gets an extra block with form size, tab top, description and
		// window height.
		if (access == AccessType.PERMISSION) {
			out.print(a.a(""));
			out.print(sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + form.getWidth() + a.a("") + tabTop + a.a(""));
			out.println(Functions.stringToJs(form.getDescription()) + a.a("") + form.getWindowHeight() + a.a(""));
			if (form.getProperty(ComponentProperty.NAVEGACAO).equalsIgnoreCase(a.a(""))) {
				out.println(a.a(""));
			}
			out.println(a.a(""));
		}
		out.println(a.a(""));
		designJsMakerController();
		out.println(a.a("") + Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))) + a.a(""));
		out.println(a.a("") + sys.getSecurityVersion() + a.a(""));
		out.println(a.a(""));
		// designJsTabs relies on tabTop, which it adjusts before use, and on elements, which it
		// builds itself.
		if (showMenu) {
			designJsNavigation();
			designJsTabs();
			printNavigation();
		}
		if (access == AccessType.PERMISSION) {
			out.println(a.a(""));
		}
		designOnload();
		designFlashInteraction();
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println("");
	}
	/**
	 * Fills a WFRFormData from the current row and runs the form rule for the event. Any exception
	 * is written to the output as a formatted error instead of propagating, so page rendering
	 * continues.
	 */
	public void executeRule(String event) throws Exception {
		try {
			WFRFormData formData = new WFRFormData((WFRResultSet) rs, request, form, data, out);
			formData.fill(getResultSet(), false, true);
			htmli.executeRule(form, event, formData, new InnerPrintWriter(out), request, response);
		} catch (Exception e) {
			Functions.formatFinalException(e, new InnerPrintWriter(out), response, resources, form, sys.getApplicationResources());
		}
	}
	/**
	 * Checks access first, then sets edit mode 1 on the result set properties when they exist and
	 * puts every element in edit.
	 */
	public void edit() throws Exception {
		verifySecurity();
		editMode = true;
		browseMode = false;
		ResultSetProperties props = data.getResultSetProperties(rs);
		if (props != null) {
			props.setMode(1);
		}
		createElements();
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				elements.get(i).edit();
			}
		}
	}
	/**
	 * Elements advance even when rs.next() returns false; the return value reports whether a row
	 * was reached.
	 */
	public boolean next() throws Exception {
		boolean ret = rs.next();
		createElements();
		for(Iterator i=elements.iterator(); i.hasNext();)
			( ( HTMLElement ) i.next() ).next();
		return ret;
	}
	/**
	 * Elements whose invisible fields are kept by their security settings may also register an
	 * onLoad call.
	 */
	public void designJsComponents() throws Exception {
		HTMLElement element;
		createElements();
		for(int i = 0; i < elements.size(); i++) {
			element = elements.get(i);
			element.designJsComponent();
			if ( ! element.securityPermissionRemoveInvisibleFields() ) {
				addOnLoad( element );
			}
		}
	}
	public void setBrowseMode(boolean browseMode) {
		this.browseMode = browseMode;
	}
	// refresh modes: 0 discards the pending changes, 1 reloads the row, 2 reloads when not cached, 3 only returns to the current row
	public void cancelUpdates(boolean refresh, boolean all) throws Exception {
		ResultSetProperties props = data.getResultSetProperties(rs);
		// An uncached result set with a row just inserted first tries to insert that row into the
		// cache: success asks for a row refresh (mode 1), failure for a reload check (mode 2).
		if (!((CachedResultSet) rs).isCached() && inserted) {
			if (((CachedResultSet) rs).insertRow(form.getPrimaryKeys(), data, form.getSQL())) {
				props.setRefreshMode(1);
			} else {
				props.setRefreshMode(2);
			}
		}
		boolean reload = false;
		// Mode 2 reloads only if the result set is still uncached. Mode 1 returns to the row and
		// reloads everything when refreshRow fails, e.g. because the row no longer exists. Mode 0
		// rolls back images and column changes and refreshes the row only if refresh is set.
		if (props.getRefreshMode() == 2) {
			if (!((CachedResultSet) rs).isCached()) {
				reload = true;
			} else {
				rs.moveToCurrentRow();
			}
		} else if (props.getRefreshMode() == 1) {
			rs.moveToCurrentRow();
			if (!((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request)) {
				reload = true;
			}
		} else if (props.getRefreshMode() == 0) {
			data.rollBackImages(form, rs);
			rs.moveToCurrentRow();
			rs.cancelRowUpdates();
			if (refresh) {
				((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request);
			}
		} else if (props.getRefreshMode() == 3) {
			rs.moveToCurrentRow();
		}
		// Whatever path ran, the form ends back in browse with mode 0 and no insert or edit flag.
		props.setMode(0);
		editMode = false;
		includeMode = false;
		createElements();
		for (int i = 0; i < elements.size(); i++) {
			elements.get(i).cancel();
		}
		// all chooses a full re-query; otherwise refreshPK reloads by component or by key.
		if (reload) {
			if (all) {
				refreshAll();
			} else {
				refreshPK();
			}
		}
		browseMode = true;
	}
	public HTMLInterface getHTMLInterface() {
		return htmli;
	}
	public ResultSetProperties getResultSetProperties() {
		return data.getResultSetProperties(rs);
	}
	/**
	 * Re-queries the form's data and rebinds elements through setResultSet.
	 */
	public void refreshAll() throws Exception {
		setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
	}
	public WFRForm getWFRForm() {
		return form;
	}
	public long getLoadTime() {
		return loadTime;
	}
	/**
	 * Returns null for components that got no element, such as filtered ones or those of another
	 * form.
	 */
	public HTMLElement getElementByCom(WFRComponent com) throws Exception {
		createElements();
		return elemsByCom.get(com);
	}
	public String getURL() {
		return url;
	}
	public DBConnection getConnection() throws Exception {
		return form.getConnection(data.connection());
	}
	public int getOffSetTop() {
		return top;
	}
	public void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
	}
	/**
	 * Writes the onload block. A numeric request parameter (0 when missing) selects extra start-up
	 * lines for 1, 2 and 99; a non-numeric value throws NumberFormatException. For the system's
	 * main form with the menu parameter set, system-level functions and rules are added around the
	 * form's own ones.
	 */
	public void designOnload() throws Exception {
		boolean mostrarMenu;
		List actions;
		String property;
		List errors;
		int s, b, e, f;
		HTMLError error;
		out.println(a.a(""));
		String parameter = request.getParameter(a.a("") );
		parameter = (parameter == null) ? "0" : parameter;
		int v = Integer.parseInt(parameter);
		switch (v) {
		case 1: {
			out.println(a.a(""));
			out.println(a.a("") + filterMode + a.a(""));
			break;
		}
		case 2:{
			out.println(a.a(""));
			out.println(a.a("") + filterMode + a.a(""));
			break;
		}
		case 99:{
			out.println(a.a(""));
			break;
		}
		}
		if (getWFRForm().isSystemMainForm()) {
			// Boolean.valueOf is true only for the text true in any case; a missing parameter
			// gives false.
			mostrarMenu = Boolean.valueOf(request.getParameter(a.a("")));
			if (mostrarMenu) {
				HTMLAction mSys;
				List systemFunctions;
				mSys = new HTMLAction(data, sys, sys, null, null);
				systemFunctions = mSys.getAction(a.a(""), WFRAvailableRuleType.JS);
				if(!systemFunctions.isEmpty()){
					out.println(a.a(""));
					for (Iterator i = systemFunctions.iterator(); i.hasNext(); ) {
						property = (String) i.next();
						out.println("  " + property + a.a(""));
					}
				}
			}
		}
		actions = action.getAction(a.a(""), WFRAvailableRuleType.JS);
		if(!actions.isEmpty()){
			out.println(a.a(""));
			for (Iterator i = actions.iterator(); i.hasNext(); ) {
				property = (String) i.next();
				out.println("  " + property + a.a(""));
			}
		}
		if (this.getWFRForm().isSystemMainForm()) {
			mostrarMenu = Boolean.valueOf(request.getParameter(a.a("")));
			if (mostrarMenu) {
				int b1;
				// Throws if the system's CODIGO_FORM property is not a number; the system rule
				// runs only when it names this form.
				b1 = Integer.parseInt(sys.getProperty(ComponentProperty.CODIGO_FORM));
				if (this.getWFRForm().getCode() ==  b1) {
					htmli.executeRule(sys, a.a(""), new WFRFormData(), new InnerPrintWriter(out), request, response);
				}
			}
		}
		executeRule(a.a(""));
		executeRule(a.a(""));
		if (htmli.isDevelopmentMode()) {
			out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME)) + a.a(""));
			out.println(a.a(""));
		}
		// Errors come from the form, each subform and each element; elements must already exist,
		// which design ensures.
		out.println(a.a(""));
		errors = new ArrayList();
		errors.addAll(form.getErrors());
		for (s = 0; s < form.getSubForms().size(); s++) {
			errors.addAll( form.getSubForms().get(s).getErrors() );
		}
		for (b=0; b<elements.size(); b++) {
			errors.addAll( elements.get(b).getErrors() );
		}
		out.println(a.a(""));
		for (e =0; e < errors.size() ; e++) {
			if (errors.get(e) instanceof HTMLError) {
				error = (HTMLError) errors.get(e);
				out.println("  " + Functions.getInteractionErrorMessage( error, resources ));
			}
			else {
				out.println("  " + Functions.getInteractionErrorMessage( errors.get(e).toString()));
			}
		}
		out.println(a.a(""));
		out.println(a.a(""));       
		// An extra line is written only when at least one error was found.
		if (errors.size() > 0)
			out.println(a.a(""));
		for (f = 0; f < onLoad.size(); f++) {
			out.println("  " + onLoad.get(f) + a.a(""));
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// Rule type 1 is set only for these lookups and the default is restored afterwards, so
		// later getAction calls see the usual type.
		action.setExecuteRuleType(1);
		actions = action.getAction(a.a(""));
		if(!actions.isEmpty()) {
			out.println(a.a(""));
			for (Iterator i = actions.iterator(); i.hasNext(); ) {
				property = (String) i.next();
				out.println("  " + property + a.a(""));
			}
		}
		action.setExecuteRuleTypeAsDefault();
		if (this.getWFRForm().isSystemMainForm()) {
			mostrarMenu = Boolean.valueOf(request.getParameter(a.a("")));
			if (mostrarMenu) {
				HTMLAction mSys;
				List systemFunctions;
				mSys = new HTMLAction(data, sys, sys, null, null);
				mSys.setExecuteRuleType(1);
				systemFunctions = mSys.getAction(a.a(""));
				if(!systemFunctions.isEmpty()) {
					out.println(a.a(""));
					for (b = 0; b < systemFunctions.size(); b++) {
						out.println("  " + systemFunctions.get(b) + a.a(""));
					}
				}
				mSys.setExecuteRuleTypeAsDefault();
			}
		}
		out.println(a.a(""));

	}
	/**
	 * Checks access, optionally opens a transaction, and forces logging for loggable forms.
	 * Elements are deleted last to first, so detail grids, which createElements sorts after their
	 * master, go before it. The row itself is deleted through the data holder when rs has data and
	 * its mode is 0 or 1.
	 */
	public void delete(boolean execute, Int execId, WFRForm source, boolean startTrasaction) throws Exception{
		verifySecurity();
		WFRFormData wfrData = null;
		transactionStarted = false;
		if (startTrasaction) {
			getConnection().startTransaction();
			transactionStarted = true;
		}
		try {
			// A missing source means the log entry is attributed to this form.
			if(source == null) source = form;
			if(form.getLogable())
				execute = true;

			createElements();
			for(int i=elements.size()-1; i>=0; i--) {

				elements.get(i).delete(execute, execId, source);
			}
			StringBuffer sb = null;
			ResultSetProperties props = data.getResultSetProperties(rs);

			if( data.hasData(rs) && (props.getMode() == 0 || props.getMode() == 1)) {
				sb = new StringBuffer();
				for(int b=0; b < elements.size(); b++) {
					HTMLElement element = elements.get(b);
					if (element.getField().length() > 0) {
						if (sb.length() > 0)
							sb.append("\n");
						// Each element bound to a field adds its caption and shown value, cut by
						// limitLog, to the log text.
						sb.append(element.getCaption() + a.a("") + limitLog(element.getShowValue()) + a.a(""));
					}
				}

				wfrData = data.doDelete(form, (WFRResultSet) rs, request, out, false, developmentMode);
			}
			if (sb != null) {
				if(form.getLogable() || execute ) {
					// The log id returned by doLog is stored back into execId for the caller.
					execId.setValue(sys.getAccess().doLog(data.connection(), source, data, new Date(), 'E', htmli.getUser(), sb, execId.getValue()));
				}
			}
			// Runs the rule of the form data returned by doDelete, inside the same try block.
			if (wfrData != null) wfrData.executeRule(""); 
		} catch (Exception e) {
			// Rollback happens only if this call opened the transaction; a rollback failure is
			// logged and the original exception is rethrown.
			try {
				if (transactionStarted) getConnection().rollbackTransaction();
			} catch (Exception ex) {
				logger.error(ex);
			}
			logger.error(htmli.getUser(), sys.getCode(), e);
			throw e;
		}
		if (transactionStarted) getConnection().commitTransaction();
		// Elements are rebuilt after a successful delete so they bind to the remaining rows.
		elements = null;
		createElements();
	}
	/**
	 * Form errors first, then element errors; before createElements runs only form errors are
	 * returned.
	 */
	public List<Object> getErrors(){
		List<Object> errors = new ArrayList<Object>();
		errors.addAll(form.getErrors());
		if (elements != null) {
			for (int x = 0; x < elements.size() ; x++) {
				errors.addAll( elements.get(x).getErrors() );
			}
		}
		return errors;
	}
	/**
	 * Only editable types that are not read-only count; grids and other components are left out.
	 */
	private boolean permit(HTMLElement element) throws Exception {
		return !element.isReadOnly() &&
				(element instanceof HTMLEdit || 
						element instanceof HTMLComboBox ||
						element instanceof HTMLLookup ||        
						element instanceof HTMLCheckbox ||
						element instanceof HTMLMemo ||        
						element instanceof HTMLRadioGroup ||
						element instanceof HTMLDetailPanel);
	}    
	/**
	 * Returns -1 when no result set was loaded.
	 */
	public int getRow() throws Exception {
		int row = -1;

		if(rs != null) {
			row = rs.getRow();
		}

		return row;
	}
	/**
	 * Adds each component's class name once. Grids ('G') that are editable, enabled and not
	 * read-only, and components of type 'D', that reference another form have that form's
	 * components added first.
	 */
	private void setComponentDependences(Collection<WFRComponent> components, List<String> result) throws Exception {

		if (components != null) {
			Iterator i = components.iterator();
			while (i.hasNext()) {

				WFRComponent cmp = (WFRComponent)i.next();
				if ( ( (  cmp.getType() == 'G' &&
						cmp.getPropertyAsBool( ComponentProperty.EDITAVEL) &&
						cmp.isEnabled() &&
						!cmp.isReadOnly() ) || cmp.getType() == 'D') && cmp.hasFormReference() ) {
					WFRForm frm = sys.getForm(cmp.getProperty( ComponentProperty.CODIGO_FORM), data.connection());
					if ( frm != null ) setComponentDependences( frm.getComponents().values(), result);
				}

				String classComName = HTMLElementFactory.getComponentClassName( cmp );

				if ( !result.contains(classComName) ) result.add( classComName );
			}

		}

	}

	/**
	 * Only runs when the system's advanced property callOnClickOnFormEnter is set. Combo boxes,
	 * lookups and checkboxes that stay visible and have handlers for the event queue a call with
	 * their component code; detail panels pass their inner elements through the same check; other
	 * elements are ignored.
	 */
	protected void addOnLoad(HTMLElement element) throws Exception {
		if (!sys.getAdvancedProperties().callOnClickOnFormEnter) {
			return;
		}

		if (!(element instanceof HTMLComboBox) && !(element instanceof HTMLLookup) && !(element instanceof HTMLCheckbox)) {
			if (element instanceof HTMLDetailPanel) {
				if ( ((HTMLDetailPanel)element).getCreationForm() != null ) {
					List pElements = (( HTMLDetailPanel ) element ).getCreationForm().getElements();
					for (int i=0; i<pElements.size(); i++) {
						addOnLoad( ( HTMLElement ) pElements.get(i) );
					}
				}
			}
			return;
		}

		if ( !element.securityPermissionRemoveInvisibleFields() ) {
			List props = new ArrayList();
			element.processEvents( a.a(""), props );
			if (props != null && !props.isEmpty()) {
				String comCode = element.getComponent().getCodeStr();
				onLoad.add( a.a("") + comCode + a.a("") + comCode + a.a(""));
			}
		}
	}
	/**
	 * For each filter key, writes its value into the new row: first into the column of the first
	 * component metadata whose real field equals the key ignoring case, otherwise into the column
	 * named by the key's part after the last separator. Errors are logged per key so one bad key
	 * does not stop the rest; nothing happens when rs has no data.
	 */
	public void applyFilters() throws Exception {
		Iterator i;
		int b;
		String key  ;
		String field;
		WFRMetaData datas[] ;
		boolean appended;

		if (data.hasData(rs)) {
			i = filter.getKeys();
			while(i.hasNext()) {
				key = field = (String)i.next();
				appended = false;

				try {
					for (Iterator k = form.getAllComponents().iterator(); k.hasNext(); ) {
						datas = ((WFRComponent)k.next()).getMetaDatas();
						for(b = 0; b < datas.length; b++) {
							if(datas[b].getRealField().equalsIgnoreCase(key)) {
								rs.updateObject(datas[b].getField(), filter.getItem(key).value);
								appended = true;
								break;
							}
						}
						if(appended) break;
					}
				} catch (Exception e) {
					logger.error(htmli.getUser(), sys.getCode(), e);
				}

				if(!appended) {
					try {
						if ( key.indexOf(a.a("")) != -1) field = key.substring(key.lastIndexOf(a.a("")) + 1, key.length());
						rs.updateObject(field, filter.getItem(key).value);
					} catch (Exception e) {
						logger.error(htmli.getUser(), sys.getCode(), e);
					}
				}
			}
		}
	}
	public void beforeInsertClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	/**
	 * The boolean parameter form shadows the field of the same name and is passed on to each
	 * element.
	 */
	public void designJsComponents (String blankLine, boolean form) throws Exception {
		HTMLElement element;
		createElements();
		for(int i = 0; i < elements.size(); i++) {
			element = elements.get(i);
			element.designJsComponent(form);
			if( ! element.securityPermissionRemoveInvisibleFields() ) {
				out.println(blankLine + a.a("") + element.getComponent().getCode() + a.a(""));
				addOnLoad(element);
			}
		}
	}
	public boolean isInIncludeMode() {
		return includeMode;
	}
	/**
	 * When the current row can no longer be refreshed, a message is written if rs still has data
	 * and the whole result set is re-queried.
	 */
	public void refreshRow() throws Exception {
		if (!((CachedResultSet) rs).refreshRow(form.getPrimaryKeys(), data, form.getSQL(), request))
		{
			if( data.hasData(rs) ) {
				out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_DELETED_RECORD_UPDATED_FORM)) + a.a(""));
			}
			setResultSet(data.refreshData(String.valueOf(form.getCode()), (WFRResultSet) rs));
		}

	}
	protected  void designJsMakerController() throws Exception {
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
	}
	/**
	 * Permission-editing access always gets true. Otherwise getPerm returns the form-level
	 * permission, so the answer is the same for every property: visible, not read-only and
	 * enabled.
	 */
	public boolean getShowPerm( String property ) throws Exception {
		boolean ret = true;
		if (htmli.getAccess() != AccessType.PERMISSION) {
			WFRAccessPermission ap = getPerm(property);
			ret = ( ap.getVisible() && !ap.getReadOnly() && ap.getEnabled() );
		}
		return ret;
	}
	/**
	 * Delegates to the create overload for component-embedded forms.
	 */
	public  HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, String comID, WFRData data, PrintWriter out, Criteria filter, boolean includeMaster, HttpServletRequest request) throws Exception {
		create(htmli, sys, id, comID, data, out, filter, includeMaster, request);
	}

	public void beforeUpdateClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	/**
	 * Undoes a failed post: clears generated keys of a pending insert, rolls back an opened
	 * transaction ignoring rollback errors, cancels row updates after an update, then lets each
	 * owned element undo its part.
	 */
	public void error() throws Exception {
		if(isInIncludeMode()){
			((CachedResultSet) rs).setNullAutoincValues();
		}
		if(transactionStarted) {
			try {getConnection().rollbackTransaction();} catch (Exception e) {}
			if (type == 'A')
				rs.cancelRowUpdates();
		}
		if (elements != null) {
			for (int x = 0; x < elements.size() ; x++) {
				if (own( elements.get(x) )) {
					elements.get(x).error();
				}
			}
		}
	}
	/**
	 * The grid style line is written under the same rule as the grid script import.
	 */
	public void designCss() {
		out.println(a.a("") + htmli.getSkin().getCss() + a.a(""));
		boolean flag = sys.importAllJSScripts() || importGridCss(elements);
		if (flag) {
			out.println(a.a(""));
		}
	}
	/**
	 * Moves only for a positive row different from the current one; a pending insert is cancelled
	 * first. A row past the end is clamped, e.g. row 7 of 3 rows lands on row 3. Elements receive
	 * the requested row either way.
	 */
	public void absolute(int row) throws Exception {
		if ((row > 0) && (getRow() != row)) {
			if (data.isInInsert(rs))
				cancelUpdates();
			rs.beforeFirst();
			rs.absolute(row);
			if(rs.isAfterLast())
				rs.last();
			if(rs.isBeforeFirst())
				rs.first();
		}
		createElements();
		for(Iterator i=elements.iterator(); i.hasNext();)
			( ( HTMLElement ) i.next() ).absolute(row);
	}
	public int getOffSetLeft() {
		return left;
	}
	public void designImports() {
		designImports(true, true, true, false);
	}
	/**
	 * Development access adds a line with description, code, guid and loadTime.
	 */
	public void addFormLoadInformations() {
		out.println(a.a("")+form.getCode()+a.a("")+form.getGuid()+a.a(""));
		if (htmli.getAccess() == AccessType.DEVELOPMENT) {
			out.println(a.a("") + Functions.stringToJs(form.getDescription()) + a.a("") +form.getCode()  + a.a("") + form.getGuid() + a.a("") + loadTime + a.a(""));
		}
	}
	/**
	 * Writes the navigation bar setup. Each button flag is 1 when shown and -1 when hidden:
	 * include, alter and delete need both the user permission and the form's image flag, or
	 * permission-editing access; print needs a report code above 0; log needs a manager user, a
	 * log table and the log flag.
	 */
	protected  void designJsNavigation() throws Exception {
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
		out.println(a.a("") + ( access == AccessType.DEVELOPMENT ) + a.a(""));
		out.println(a.a("") + sys.isEditable() + a.a(""));
		out.println(a.a("") + form.getProperty( ComponentProperty.MODAL ).equalsIgnoreCase("") + a.a(""));
		if (form.getProperty( ComponentProperty.NAVEGACAO ).equalsIgnoreCase(a.a(""))) {
			out.println(a.a(""));
			out.println(a.a(""));
		}
		out.println(a.a(""));
		out.print(a.a("") + (getFormPermission().getInclude()&&form.getIMGInclude() || htmli.getAccess() == AccessType.PERMISSION  ? 1:-1)+ a.a(""));
		out.print((!getFormPermission().getReadOnly()&&form.getIMGAlter() || htmli.getAccess() == AccessType.PERMISSION  ? 1:-1)  + a.a(""));
		out.print((form.getIMGFirst()                               ? 1:-1)  + a.a(""));
		out.print((form.getIMGPrevious()                            ? 1:-1)  + a.a(""));
		out.print((form.getIMGNext()                                ? 1:-1)  + a.a(""));
		// The last-record button also needs the ENTRAR_COMO_PESQUISA check or an advanced system
		// property to hold.
		out.print(((form.getIMGLast() && ((!form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") || 
				Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))))))                   ? 1:-1)  + a.a(""));
		out.print(((getFormPermission().getDelete() && form.getIMGDelete())||htmli.getAccess() == AccessType.PERMISSION ? 1:-1)  + a.a(""));
		out.print((form.getIMGUpdate()                              ? 1:-1)  + a.a(""));
		out.print(((htmli.isManager() && sys.getAccess().hasLogTable() && form.getIMGLog())                      ? 1:-1)  + a.a(""));
		out.print((form.getIMGDefaultValues()                       ? 1:-1)  + a.a(""));
		out.print(((form.getIMGPrint()                              && form.getReportCode() > 0)                  ? 1:-1) + a.a(""));
		out.print((form.getIMGHelp()                                ? 1:-1)   + a.a(""));
		out.print((form.getIMGExit()                                ? 1:-1));
		out.println(a.a(""));
		WFRReport report;
		// Report details are written only when the form has a report code above 0 and the system
		// finds that report.
		if ((form.getReportCode() > 0)&&((report = sys.getReport(String.valueOf(form.getReportCode()), data.connection())) != null)) {
			out.println(a.a("") + report.getID()		+ a.a(""));
			out.println(a.a("") + report.getName()	+ a.a(""));
		}
		out.print(a.a(""));
		out.print((form.getIMGSave()   ? 1:-1)   + a.a(""));
		out.print((form.getIMGCancel() ? 1:-1));
		out.println(a.a(""));

		out.print(a.a(""));
		out.print((form.getIMGSave()         ? 1:-1) + a.a(""));
		out.print((form.getIMGCancel()       ? 1:-1) + a.a(""));
		out.print((form.getIMGSaveMore()     ? 1:-1));
		out.println(a.a(""));
	}
	public void setHTMLInterface(HTMLInterface htmli) {
		this.htmli = htmli;
	}
	/**
	 * Fills default values by default.
	 */
	public void include() throws Exception {
		include(true);
	}
	/**
	 * Offsets are passed to existing elements; elements created later take them in createElements.
	 */
	public void setOffSetTop(int top) {
		this.top = top;
		if(elements != null) {
			for(int i = 0; i < elements.size(); i++) {
				elements.get(i).setOffSetTop(top);
			}
		}       
	}
	public List<HTMLElement> getElements() {
		return elements;
	}
	/**
	 * No forced logging and a fresh log id holder starting at -1.
	 */
	public void delete() throws Exception{
		delete(false, new Int(-1), null);
	}
	public boolean isInEditMode() {
		return editMode;
	}
	public void beforeDeleteClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	public void writeFileToStream(String fileName, File file) throws Exception {
		data.writeFileToStream(fileName, file, form, rs);
	}
	public void addChild(HTMLForm child) {
		children.add(child);
	}

	/**
	 * Forms shown inside a component are rebuilt through create, which reloads rs; other forms
	 * refresh the current row.
	 */
	public void refreshPK() throws Exception {
		if (comID != null) {
			create(htmli, sys, id, comID, data, out, filter, false, request);
			setResultSet(rs);
		}
		else
			refreshRow();
	}

	/**
	 * Flags for first, previous, next and last buttons come from WFRNavigation over the current
	 * rs; data presence is written twice, then filter mode.
	 */
	public void printNavigation() throws Exception {
		WFRNavigation n = new WFRNavigation(rs, data);
		out.println(a.a("") + n.hasFirst() + a.a(""));
		out.println(a.a("") + n.hasPrev() + a.a(""));
		out.println(a.a("") + n.hasNext() + a.a(""));
		out.println(a.a("") + n.hasLast() + a.a(""));
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		out.println(a.a("") + data.hasData(rs) + a.a(""));
		out.println(a.a("") + filterMode + a.a(""));
	}
	public void setAllowedField(List list) {
		this.allowedFields = list;
	}
	public  HTMLForm(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, String filter, boolean showMenu, boolean data2, boolean addButtons, HttpServletRequest request) throws Exception {
		create(htmli, sys, id, data, out, new Criteria(filter), showMenu, data2, addButtons, request);
	}
	public void setOffSetLeft(int left) {
		this.left = left;

		if(elements != null) {
			for(int i = 0; i < elements.size(); i++) {
				elements.get(i).setOffSetLeft(left);
			}
		}
	}
	private boolean canNavigate() {
		return true;
	}
	/**
	 * Searches the given elements and, recursively, the elements of each detail panel's creation
	 * form; a null list gives false.
	 */
	public boolean importGridCss(List<HTMLElement> elements) {
		HTMLElement element;
		if ( elements != null ) {
			Iterator i = elements.iterator();
			while ( i.hasNext() ) {
				element = (HTMLElement)i.next();
				if ( element instanceof HTMLGrid) return true;
				if ( element instanceof HTMLDetailPanel ) {
					HTMLDetailPanel hdp = HTMLDetailPanel.class.cast( element );
					if ( hdp.getCreationForm() != null && importGridCss(hdp.getCreationForm().getElements()) ) return true;
				}
			}
		}
		return false;    
	}
	public void designTabComponents() throws Exception {
		createElements();
	}
	private void designFlashInteraction() {
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
	}

	public AccessType getAccess() {
		return access;
	}
	public void setFormFilter(Criteria filter) {  
		this.filter = filter;
	}
	/**
	 * Completes a post and must follow postUpdates, whose flags it reads. With refreshData set,
	 * pending state is cancelled with a refresh and, after an insert that asked for it, a new
	 * blank row is opened. Owned elements then end, and the row is written back when the post was
	 * an update.
	 */
	public void end() throws Exception {
		createElements();
		if(refreshData) {
			cancelUpdates(true);
			if(include) include();
		}
		for(int i = 0; i < elements.size(); i++) {
			if (own( elements.get(i) )) {              
				elements.get(i).end();
			}
		}
		if(update) rs.updateRow();
	}
	public void last() throws Exception {
		rs.last();

		createElements();
		for(Iterator i = elements.iterator(); i.hasNext(); ) ( ( HTMLElement ) i.next() ).last();
	}
	/**
	 * Builds each detail panel's elements before searching them. A memo whose TEXTO_RICO property
	 * is 1 or 2 means rich text; a non-numeric property throws NumberFormatException.
	 */
	public boolean findRichText(List<HTMLElement> elements) throws Exception {
		String value;
		HTMLElement element;
		Iterator i = elements.iterator(); 
		while ( i.hasNext() ) {
			element = (HTMLElement)i.next();
			if ( element instanceof HTMLDetailPanel ) {
				HTMLDetailPanel hdp = HTMLDetailPanel.class.cast( element );
				if ( hdp.getCreationForm() == null ) continue;
				hdp.getCreationForm().createElements();
				if (findRichText(hdp.getCreationForm().getElements())) {
					return true;
				}

			} else if (	element instanceof HTMLMemo ) {
				HTMLMemo hm = HTMLMemo.class.cast( element );
				value = hm.getComponent().getProperty(ComponentProperty.TEXTO_RICO).trim();
				if (value.length() > 0) {
					int btn = Integer.parseInt(value);
					if( btn == 1 || btn == 2) {
						return true;
					}
				}
			}
		}      
		return false;    
	}
	private WFRAccessPermission getPerm( String property ) throws Exception {
		return getFormPermission();
	}        

	public void designJsComponents(String blankLine) throws Exception {
		HTMLElement element;                  
		createElements();
		for(int i = 0; i < elements.size(); i++) {
			element = elements.get(i);
			element.designJsComponent();
			if ( ! element.securityPermissionRemoveInvisibleFields() ) {
				out.println(blankLine + a.a("") + element.getComponent().getCode() + a.a(""));
				addOnLoad( element );
			}
		}
	}
	/**
	 * Opens a new row. From mode 0 it switches to insert (mode 2) and moves to the insert row; if
	 * an insert is already pending it only moves back to it. Defaults are filled only in those two
	 * cases and when defaultValue is set, then filters are applied and each element enters
	 * include.
	 */
	public void include(boolean defaultValue) throws Exception {
		verifySecurity();
		boolean m = false;
		ResultSetProperties props; 
		if((props = data.getResultSetProperties(rs)).getMode() == 0) {
			m = true;
			props.setMode(2);
			rs.moveToInsertRow();
		}
		else {
			if(data.isInInsert(rs)) {
				m = true;
				rs.moveToInsertRow();
			}
		}
		includeMode = true;
		if(m && defaultValue) {
			// seen holds table plus field for each column already filled, so each column is set
			// once and the first pass has priority.
			List seen = new ArrayList();
			List allComf = form.getAllComponents();
			Iterator i1 = allComf.iterator();
			// First pass: default values configured through the interface for the form's fields.
			while (i1.hasNext()) {
				WFRComponent cof = (WFRComponent) i1.next();
				if (cof.isDBAware()) {
					String[] fields = cof.getFields();
					int iField;
					for (iField = 0; iField < fields.length; iField++) {
						if (seen.indexOf(cof.getTables()[iField] + fields[iField]) == -1) {
							WFRFieldDefaultValue fieldDefaultValue;
							if ((fieldDefaultValue = htmli.getFieldDefaultValue(form, fields[iField])) != null) {
								seen.add(cof.getTables()[iField] + fields[iField]);
								cof.getDataFields()[iField].getDataType().updateObjectResultSet(fields[iField], fieldDefaultValue.getFieldValue(), rs);
							}
						}
					}
				}
			}
			// Second pass: defaults declared on the data fields, encrypted for crypt components; a
			// null or blank value sets the column to null, and byte arrays are also written to the
			// stream store.
			i1 = allComf.iterator();
			while (i1.hasNext()) {
				WFRComponent cof = (WFRComponent)i1.next();
				if (cof.isDBAware()) {
					String[] fields = cof.getFields();
					Object value = null;
					int iField;
					for (iField = 0; iField < fields.length; iField++) {
						if (seen.indexOf(cof.getTables()[iField] + fields[iField]) == -1) {
							if (cof.getDataFields()[iField].hasDefaultValue()) {
								value = cof.getDataFields()[iField].getDefaultValue(htmli, form.getProperty(ComponentProperty.FONTEDEDADOS), request);
								if (cof.isCrypt() && value != null) {
									value = Functions.encrypt(value.toString());
								}
								seen.add(cof.getTables()[iField] + fields[iField]);
								if (value != null && value.toString().trim().length() != 0) {
									rs.updateObject(fields[iField], value);
									if (value instanceof byte[]) {
										data.writeBytesToStream(fields[iField], (byte[]) value, form, rs);
									}
								} else {
									rs.updateNull(fields[iField]);
								}
							}
						}
					}
				}
			}
		}
		// Filters run after defaults, so a filter key overrides a default on the same column.
		applyFilters();
		createElements();
		for(int b = 0; b < elements.size(); b++)
			elements.get(b).include(defaultValue);
		browseMode = false;


	}
	/**
	 * Returns an empty string for null. Longer values keep their first 200 characters plus a fixed
	 * suffix; line breaks and one further pattern are removed in both cases, e.g. a 250-character
	 * value keeps 200.
	 */
	private String limitLog(String value) {
		return value != null ? (value.length() > 200 ? (value.substring(0, 200) + a.a("")).replaceAll("\n", "").replaceAll(a.a(""), "") : value.replaceAll("\n", "").replaceAll(a.a(""), "")) : "";
	}
	private WFRAccessPermission getFormPermission() throws Exception {
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}
	public void afterUpdateClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}
	/**
	 * Throws WFRException when the form is limited to managers or root managers and the user is
	 * not one, or when the user's form permission is not both visible and enabled.
	 */
	private void verifySecurity() throws Exception {
		if (form.onlyManager() && !htmli.isManager()) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
		if (form.onlyRootManager() && !htmli.isRootManager()) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
		WFRAccessPermission ap = getFormPermission();
		if ( !(ap.getVisible() && ap.getEnabled() ) ) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS_FORM_PERMISSION);
		}
	}    
	public void setAllowedComponets(List list) {
		this.allowedComponents = list;
	}
	/**
	 * Role limits are checked before the type list; the list is matched against the component's
	 * type value, so it must hold values of that type.
	 */
	private boolean isAllowedComponent(WFRComponent component) {
		if (component.onlyRootManager() && !htmli.isRootManager()) {
			return false;
		}
		if (component.onlyManager() && !htmli.isManager()) {
			return false;
		}
		if (allowedComponents == null) return true;
		return allowedComponents.contains(component.getType()); 
	}
	public void afterInsertClientMethod() throws Exception {
		out.println(a.a(""));
		designExecuteRule("");
		out.println(a.a(""));
	}   
	public HTMLElement getElementByName(String name) {
		return elemsByName.get(name);
	}
	/**
	 * Also stores rs under the form code so later loads of this form find it.
	 */
	public void setResultSet(ResultSet rs) throws Exception {
		this.rs = rs;
		data.setFormResultSet(String.valueOf(form.getCode()), rs);
		if (elements != null) {
			for(int i = 0; i < elements.size(); i++) {
				elements.get(i).setResultSet(rs);
			}
		}
	}
	/**
	 * The full variant writes imports directly; the light one builds and merges a path list.
	 */
	public void designImports(boolean includeCoreImports, boolean enableRules, boolean includeCustomImports, boolean report) {
		if ( sys.importAllJSScripts() ) {
			designImportFull(includeCoreImports, enableRules, includeCustomImports, report);
		} else {
			designImportLight(includeCoreImports, enableRules, includeCustomImports, report);
		}
	}

	/**
	 * Throws ClassCastException if rs is not a CachedResultSet.
	 */
	public CachedResultSet getResultSet() {
		return (CachedResultSet) rs;
	}

	private boolean editable() {
		return form.getIMGAlter() || form.getIMGInclude();
	}
	public void cancelUpdates() throws Exception{
		cancelUpdates(false);
	}
	/**
	 * Inserts allowed, no forced log, user -1, this form as log source, a new transaction and a
	 * refresh on end().
	 */
	public int postUpdates() throws Exception {
		return postUpdates(true, false, -1, null, true, true);
	}
	/**
	 * Main setup for a standalone form. Data is loaded only when data2 is true: a result-set rule
	 * runs again when addButtons is set; without a rule, addButtons forces a new query, otherwise
	 * the cached result set is reused when the stored filter equals this one. search and action
	 * are created only in that branch.
	 */
	public  void create(HTMLInterface htmli, WFRSystem sys, String id, WFRData data, PrintWriter out, Criteria filter, boolean showMenu, boolean data2, boolean addButtons, HttpServletRequest request) throws Exception {
		this.DEBUG  = WFRConfig.config().getBoolean(a.a(""), a.a(""));

		this.htmli = htmli;
		this.id = id;
		this.sys = sys;
		this.data = data;
		this.out = out;
		this.showMenu = showMenu;
		this.developmentMode = getHTMLInterface().getAccess() == AccessType.DEVELOPMENT;
		this.resources = Resources.getInstance(request);
		left = top = 0;
		this.request = request;
		filterMode = true;
		if (filter == null) filter = Criteria.BLANK_CRITERIA;
		this.filter = filter;

		form = sys.getForm(id, data.connection());

		verifySecurity();
		defineInvisibleFields( request );

		rs = null;
		if (data2) {
			if (form.getActions(a.a("")) != null ) {
				rs = onGetDataResultSet( addButtons );
			} else if (!addButtons) {
				if (data.getFormFilter(form.getCodeStr()).equals(filter)) {
					rs = data.getFormResultSet(form.getCodeStr(), request);
				} else {
					rs = data.getFormResultSet(form, filter, request);
				}
			} else {
				rs = data.getFormResultSet(form, filter, request);
			}
			// A cursor past the end is moved back to the last row; failures are ignored.
			try {if (rs.isAfterLast()) rs.previous();} catch (Exception e) {};

			search = new HTMLFormSearch (this, rs, sys, id, data, out, request );
			action = new HTMLAction(data, sys, form, rs, null);
		}
		includeMode = data.isInInsert(rs);
		editMode = data.isInEdit(rs);
		wasIncludeMode = includeMode;
		wasEditMode = editMode;
		if(includeMode || !editable())
			browseMode = false;
		loadTime = System.currentTimeMillis() - tini;
	}  
	/**
	 * Saves the current row as an insert or an update, builds a log text, logs it when required,
	 * lets owned elements post, runs the after-save rule and writes the row back if cached.
	 * Returns 2 for an insert and 1 for an update. On failure error() undoes the work before the
	 * exception is rethrown; commit happens only after success.
	 */
	public int postUpdates(boolean insert, boolean logable, int user, WFRForm mform, boolean startTrasaction, boolean refresh) throws Exception {
		verifySecurity();
		int flag = 0;
		include     = false;
		inserted    = false;
		refreshData = refresh;

		if(mform == null) mform = form;
		type = ' ';

		transactionStarted = false;
		if (startTrasaction) {
			getConnection().startTransaction();
			transactionStarted = true;
		}
		// Mode 1 makes a later cancelUpdates refresh the saved row from the database.
		data.getResultSetProperties(rs).setRefreshMode( 1 );

		WFRFormData wFormData = null;
		try {
			if(data.isInInsert(rs)) {
				type = 'I';
				include = insert;
				wFormData =  data.doInclude(form, (WFRResultSet) rs, request, out, developmentMode);
				inserted = true;
				flag = 2;
			} else  {
				type = 'A';
				flag = 1;
				wFormData = data.doUpdate(form, (WFRResultSet) rs, request, out, developmentMode);
				update = true;
			}
			includeMode = false;
			createElements();
			StringBuffer sb = new StringBuffer();
			HTMLElement element;
			for(int i = 0; i < elements.size(); i++) {
				element  = elements.get(i);
				// Updates log only changed elements as caption, old value and new value; inserts
				// log every element bound to a field.
				if( type == 'A' ) {
					if(element.changed()) {
						if (sb.length() > 0)
							sb.append("\n");
						sb.append(element.getCaption() + a.a("") + limitLog(element.getOldShowValue()) + a.a("") + limitLog(element.getShowValue())); 
					}
				} else if( type == 'I' ){
					if (element.getField().length() > 0) {
						if (sb.length() > 0)
							sb.append("\n");
						sb.append(element.getCaption() + a.a("") + limitLog(element.getShowValue())); 
					}
				}
			}
			boolean logged = false;
			if(form.getLogable() || logable) {
				// An update is logged only if the row changed, yet logged is set for any loggable
				// post; the id doLog returns replaces user and is passed to each element.
				if(type == 'I' || ((WFRResultSet) rs).changed())
					user = sys.getAccess().doLog(data.connection(), mform, data, new Date(), type, htmli.getUser(), sb, user);
				logged = true;
			}
			for(int b = 0; b < elements.size(); b++) {
				if (own( elements.get(b) )) {
					elements.get(b).post(insert, logged, user, mform);
				}
			}
			if (type == 'I') {
				wFormData.executeRule("");
			} else if (type == 'A') {
				wFormData.executeRule("");
			}
			// Cached result sets keep the saved values only after updateRow.
			if (((CachedResultSet) rs).isCached()) {
				rs.updateRow();
			}
		} catch (Exception e) {
			error();
			logger.error(htmli.getUser(), sys.getCode(), e);
			throw e;
		}
		if (transactionStarted) getConnection().commitTransaction();
		return flag;
	}

}
