/*
 * Renders a form-backed grid component as script text written to the shared writer, and carries
 * out its row operations. getCreationForm lazily builds an HTMLForm over the form named by
 * CODIGO_FORM, selectColumns picks the column elements once, and HTMLNavigation walks the form's
 * result set. Each render runs showResultsTop, then showResult once per row, then showResultsDown,
 * in that order: the header creates gridValues and the key and value builders, each row appends to
 * them, and the footer closes them and paints conditional colours. A grid whose GRID_PAI names a
 * master grid filters its search by the master's row, and refreshDependentsGrid re-renders such
 * children. Edit, include, delete, post and cancel reposition the HTMLForm, delegate to it, then
 * re-render.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow {

	/**
	 * Set by filter; while true, searchResults skips filtering by the master grid.
	 */
	private boolean forFilter;
	private String masterGridFilter;
	private boolean notFocusGrid;
	/**
	 * Only navigateResults reads this, to decide whether to refresh dependent grids; innerHTML,
	 * refreshPage and searchResults clear it.
	 */
	private boolean forNavigation = true;
	/**
	 * When true, a detail grid filters by the master's current row instead of moving the master to
	 * the first row of its page.
	 */
	private boolean masterOnCurrent;
	private HTMLForm htmlForm;
	/**
	 * Counts shown columns; showResultsTop increments it and nothing here resets it.
	 */
	private int columns;
	private HTMLNavigation nav;
	private WFRForm form;
	/**
	 * Number of rows printed so far; showResult prints a separator before every row except the
	 * first.
	 */
	private int ci;
	/**
	 * Built by showResultsTop from the codes of the shown columns, with a separator between
	 * entries.
	 */
	private String row;
	List<String> onBlur2;
	protected StringBuilder scriptQueryValues;
	private List<GridEventParam> eventParams;
	/**
	 * Rows per page handed to HTMLNavigation: PAGINACAO when set, otherwise a configuration
	 * default.
	 */
	private int pagingSize;
	private WFRComponent masterGridComponent;
	private boolean hasParams;
	private ConditionalColor ccolor;
	List<String> onFocus2;
	private static final long serialVersionUID = 3798227923424193635L;
	/**
	 * Becomes true once showResult prints any visible cell; showResultsDown reports it.
	 */
	private boolean hasData;
	/**
	 * Column names of the shown columns in display order; a column's position here is the index
	 * used in the colour-painting scripts.
	 */
	private List<String> showFormColumns;
	/**
	 * th and tw accumulate sizes in showResultsTop and are set back to 75 and 366 at the end of
	 * showResultsDown.
	 */
	private int th;
	private int tw;
	private List<HTMLElement> gridElements;
	/**
	 * Set by searchResults whenever it applies the master-grid step, including when the master has
	 * no row.
	 */
	private boolean filteredByMaster;
	private boolean forInner;
	private List<String> showColumns;
	/**
	 * Result-set row number of the last row passed to showResult.
	 */
	private int lastGridRowNo;
	private boolean resizable;
	private boolean execOnChangeOnNavigate;
	private StringBuilder cellColors;
	private boolean scriptDisabled;
	/**
	 * Component type codes a grid accepts as columns; editable grids also exclude 'Z' (see
	 * editableGridElem).
	 */
	public static List<Character> ALLOWED_COMPONENTS = new ArrayList<Character>();
	private boolean editable;
	protected StringBuilder scriptPrimayKeys;
	private int rows;
	private List<HTMLElement> formElements;
	/**
	 * Guard that makes selectColumns run at most once per instance.
	 */
	private boolean selected;
	/**
	 * Column name to one value per rendered row, in row order; filled by showResult and read by
	 * the two colour-painting methods.
	 */
	private Map<String, List<Variant>> gridValues;

	static {
		// Eight type codes are registered; HTMLForm is told to build only these
		// (setAllowedComponets).
		ALLOWED_COMPONENTS.add(Character.valueOf('E'));
		ALLOWED_COMPONENTS.add(Character.valueOf('C'));
		ALLOWED_COMPONENTS.add(Character.valueOf('H'));
		ALLOWED_COMPONENTS.add(Character.valueOf('K'));
		ALLOWED_COMPONENTS.add(Character.valueOf('M'));
		ALLOWED_COMPONENTS.add(Character.valueOf('Z'));
		ALLOWED_COMPONENTS.add(Character.valueOf('I'));
		ALLOWED_COMPONENTS.add(Character.valueOf('B'));
	}

	@Override
	public void error() throws Exception {
		// Makes sure htmlForm exists before delegating, since it is created lazily.
		getCreationForm();
		htmlForm.error();
	}

	public static boolean isCommandAllowed(HTMLElement element) {
		// An element may be used by grid commands when its type is allowed and it is neither a
		// button nor an image.
		return isAllowed(element) && !(element instanceof HTMLButton) && !(element instanceof HTMLImage);
	}

	public void cancelUpdates() throws Exception {
		getCreationForm();
		htmlForm.startModify();
		htmlForm.cancelUpdates();
	}

	@Override
	public void innerHTML(WFRPrintWriter newOut, String args) throws Exception {
		// Re-renders when no args are given, when the grid has a master (GRID_PAI set), or when it
		// has parameters and args is a non-empty value other than the compared literal.
		if (this.hasParams && args != null && !args.equals(a.a(""))
				|| args == null
				|| args.length() == 0 || args.equals(a.a("")) || component.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
			// forInner makes navigateResults and designJsInit skip one-time setup output;
			// notFocusGrid is printed by showResultsDown.
			this.forNavigation = false;
			this.forInner = true;
			this.notFocusGrid = true;
			// Wrapping the current writer makes the re-render go through InnerPrintWriter; the
			// overridden setPrintWriter also moves the navigation to it.
			setPrintWriter(new InnerPrintWriter(out));
			this.designJs(false);
			checkNavigation();
			// Only forInner is restored; forNavigation stays false after this call.
			this.forInner = false;
			out.println(a.a("") + component.getCode() + a.a(""));
		}
	}

	@Override
	protected void setZIndexJS() {
	}

	public boolean searchResults(List<String> columns, List<String> symbols, List<String> values, boolean calendar, boolean exact) throws Exception {
		// Column, symbol and value lists are ignored; the search runs with no extra criteria.
		return searchResults(null, calendar, exact);
	}

	private void designGridEvent(String event, String onEvent) throws Exception {
		// Builds a rule call whose name combines the component code and the event name.
		htmlForm.designExecuteRule(onEvent, a.a("") + component.getCode() + a.a("") + event + a.a(""), a.a(""));
	}

	public void gridEdit(int rowNo, boolean startModify) throws Exception {
		getCreationForm();
		// The current row is saved in the session only for a real row (-1 means include) and only
		// if none is saved yet; navigateResults later restores and removes it.
		if (rowNo != -1 && request.getSession().getAttribute(a.a("") + component.getCode()) == null) {
			request.getSession().setAttribute(a.a("") + component.getCode(), htmlForm.getResultSet().getRow());
		}
		if (startModify) {
			// startModify is false only from getIncludeRow, where include mode is already set.
			htmlForm.edit();
		}
		// The row must be positioned before selectColumns and designJs, so the elements read that
		// row's values.
		absolute(htmlForm, rowNo);
		selectColumns();
		StringBuffer js;
		(js = new StringBuffer()).append(a.a("") + component.getCode() +
				a.a(""));
		boolean addSeparator = true;
		// Every form element gets its script: shown columns as full editors with their
		// dependences, all others through their hidden element, so hidden fields still carry
		// values.
		for (final HTMLElement element : htmlForm.getElements()) {
			if (this.gridElements.contains(element) && this.showElement(element)) {
				element.designJs(false);
				element.handleComponentDependence();
			}
			else {
				element.getHiddenElement().designJs(false);
			}
			// The separator goes before every code except the first, so all element codes form one
			// list.
			if (!addSeparator) {
				js.append(a.a(""));
			}
			js.append(a.a("")).append(element.getComponent().getCodeStr());
			addSeparator = false;
		}
		js.append(a.a(""));
		out.println(js.toString());
	}

	private void absolute(HTMLForm htmlForm, int rowNo) throws Exception {
		htmlForm.absolute(rowNo);
	}

	public void postUpdates() throws Exception {
		try {
			getCreationForm();
			// Read before postUpdates so the later check uses the mode the form was in on entry.
			boolean includes = htmlForm.isInIncludeMode();
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			htmlForm.startModify();
			// Posts the pending insert or edit, then ends the form's modify state before the row
			// is re-read.
			htmlForm.postUpdates(false, false, -1, null, true, true);
			htmlForm.end();
			selectColumns();
			// Sends the saved row's cells, primary keys and query values so the client can refresh
			// just that row.
			out.println(a.a("") + component.getCode() + a.a("") + getRowArray() + a.a("") + getPrimaryKeysArray()
					+ a.a("") + getQueryValuesArray() + a.a(""));
			if (includes) {
				out.println(a.a("") + component.getCode() + a.a(""));
			}
			boolean doCache = true;
			String partialPostComponent;
			// On a partial post naming a component, caching follows that component: the 'H'
			// element with that code decides through isDBAware; if no such element matches,
			// doCache stays true.
			if (Boolean.valueOf(request.getParameter(a.a("")))
					&& (partialPostComponent = request.getParameter(a.a(""))) != null && partialPostComponent.length() > 0) {
				for (final HTMLElement element : htmlForm.getElements()) {
					if (element.getComponent().getType() == 'H' && element.getComponent().getCodeStr().equals(partialPostComponent)) {
						doCache = element.getComponent().isDBAware();
						break;
					}
				}
			}
			// With conditional colours and an uncached result set, the whole page is re-rendered
			// so colours are recomputed, then the cursor goes back to the saved row.
			if (doCache && !htmlForm.getResultSet().isCached() && component.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0) {
				int row = htmlForm.getResultSet().getRow();
				refreshPage();
				// getRow returns 0 when no row is current, so the cursor is only moved back for a
				// positive row.
				if (row > 0) {
					htmlForm.getResultSet().absolute(row);
				}
			}
			refreshDependentsGrid(true);
		}
		catch (Exception e) {
			// Any failure is also reported to the client for this component before the exception
			// propagates.
			out.println(a.a("") + component.getCode() + a.a(""));
			throw e;
		}
	}

	public void navigateResults(String navigationType, boolean calendar, boolean exact) throws Exception {
		// An exact call renders inside the current writer; forInner stays set after return, and
		// callers such as refreshPage reset it.
		if (exact) {
			this.forInner = true;
			setPrintWriter(new InnerPrintWriter(out));
		}
		getCreationForm();
		// The setup block (creation data, paging size, form identity and size, flags, permissions
		// and events) is written only for a full render.
		if (!forInner) {
			StringBuilder sb;
			sb = new StringBuilder();
			htmlForm.addFormLoadInformations();
			sb.append(a.a("")).append(component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
			sb.append(sys.getCode()).append(a.a(""));
			sb.append(component.getForm().getCode()).append(a.a(""));
			sb.append(component.getCode()).append(a.a(""));
			sb.append(this.getX()).append(a.a(""));
			sb.append(this.getY()).append(a.a(""));
			sb.append(this.getWidth()).append(a.a(""));
			sb.append(this.getHeight()).append(a.a(""));
			sb.append(this.form.getCode());
			sb.append(a.a(""));
			out.println(sb);
			out.println(a.a("") + component.getCode() + a.a("") + this.pagingSize + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + form.getGuid() + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + form.getWidth() + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + form.getHeight() + a.a(""));
			// The EDITAVEL and CHAMA_SUB_FORM flags are sent as booleans from the same
			// case-insensitive comparison the constructor uses for editable.
			out.println(a.a("") + component.getCode() + a.a("") + (component.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0) + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + (component.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase("") == 0) + a.a(""));
			if (this.isReadOnly()) {
				out.println(a.a("") + component.getCode() + a.a(""));
			}
			if (!(this.isEnabled())) {
				out.println(a.a("") + component.getCode() + a.a(""));
			}
			if (component.getProperty(ComponentProperty.PERMITE_ORDENACAO).equalsIgnoreCase("")) {
				out.println(a.a("") + component.getCode() + a.a(""));
			}
			if (component.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0 && Functions.isNumeric(component.getProperty(ComponentProperty.ALTURA_LINHA))) {
				out.println(a.a("") + component.getCode() + a.a("") + component.getProperty(ComponentProperty.ALTURA_LINHA) + a.a(""));
			}
			if (component.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0 && Functions.isNumeric(component.getProperty(ComponentProperty.LARGURA_CABECALHO))) {
				out.println(a.a("") + component.getCode() + a.a("") + component.getProperty(ComponentProperty.LARGURA_CABECALHO) + a.a(""));
			}
			if (component.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase(a.a(""))) {
				out.println(a.a("") + component.getCode() + a.a(""));
			}
			// A detail grid also tells the client its master's name and the filter linking them.
			if (this.masterGridComponent != null) {
				out.println(a.a("") + component.getCode() + a.a("") + this.masterGridComponent.getName() + a.a(""));
				out.println(a.a("") + component.getCode() + a.a("") + this.masterGridFilter + a.a(""));
			}
			out.print(a.a("") + component.getCode() + a.a(""));
			// Include, alter and delete each print 1 when the user's permission and the form's
			// button flag both allow it, or when the interface runs in PERMISSION access mode;
			// otherwise -1.
			out.print((((getFormPermission().getInclude())) && form.getIMGInclude() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
			out.print(a.a(""));
			out.print(((!(getFormPermission().getReadOnly())) && form.getIMGAlter() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
			out.print(a.a(""));
			out.print((((getFormPermission().getDelete())) && this.form.getIMGDelete() || htmli.getAccess() == AccessType.PERMISSION ? 1 : -1));
			out.print(a.a(""));
			// Update, save and cancel follow only the form's button flags.
			out.print((this.form.getIMGUpdate() ? 1 : -1));
			out.println(a.a(""));
			out.print(a.a("") + component.getCode() + a.a(""));
			out.print((this.form.getIMGSave() ? 1 : -1));
			out.print(a.a(""));
			out.print((this.form.getIMGCancel() ? 1 : -1));
			out.println(a.a(""));
			out.print(a.a("") + component.getCode() + a.a(""));
			out.print((this.form.getIMGSave() ? 1 : -1));
			out.print(a.a(""));
			out.print((this.form.getIMGCancel() ? 1 : -1));
			out.println(a.a(""));
			this.designGridEvents();
		}
		// Restores the row saved by gridEdit, then removes it so it is used once.
		if (request.getSession().getAttribute(a.a("") + component.getCode()) != null) {
			htmlForm.absolute((Integer) request.getSession().getAttribute(a.a("") + component.getCode()));
			request.getSession().removeAttribute(a.a("") + component.getCode());
		}
		// Navigation fetches the page and drives the header, per-row and footer rendering.
		this.nav.navigateResults(this.component.getProperty(ComponentProperty.CODIGO_FORM), navigationType, 1, request);
		// Errors from the form and from every grid element are gathered into this element's error
		// list.
		errors.addAll(form.getErrors());
		for (final HTMLElement element : this.gridElements) {
			errors.addAll(element.getErrors());
		}
		// Dependents are refreshed with masterOnCurrent false, so each child filters by the first
		// row of this grid's page.
		if (this.forNavigation) {
			this.refreshDependentsGrid(false);
		}
	}

	private void paintLineUsingRules(String rule, String backColor, Collection<String> columns) throws Exception {
		// Runs a rule per grid row to decide colours; the rule may run in the browser or on the
		// server.
		String reducedRule = RulesFunctions.reduceVariable(rule);
		String[] iKeys = this.gridValues.keySet().toArray(new String[0]);
		// Row count is taken from the first column's list; showResult appends one value per row to
		// each list, so lists have equal length. gridValues must hold at least one column, or
		// iKeys[0] fails.
		Integer iValues = ((this.gridValues.get(iKeys[0]).size()));
		String strCols = "";
		int i = 0;
		// strCols lists, with a separator before each, the display index of each target column
		// shown; for showFormColumns [A, B, C] and columns {C, A}, it holds indexes 0 and 2.
		while (i < this.showFormColumns.size()) {
			if (columns.contains(this.showFormColumns.get(i))) {
				strCols = strCols + a.a("") + i;
			}
			++i;
		}
		// An empty column list colours the whole row; a non-empty list with no shown column paints
		// nothing.
		if (columns.size() == 0 || strCols.length() > 0) {
			// Browser branch: for each row, prints every column value as script, then the rule
			// call with the row index, and the colouring that uses the rule's result.
			if (sys.getJSManager().isJSRule(rule)) {
				int j;
				for (j = 0; j < iValues.intValue(); ++j) {
					out.println(a.a("") + component.getCode() + a.a("") + j + a.a(""));
					for (final String key : iKeys) {
						out.println(a.a("") + component.getCode() + a.a("") + j + a.a("") + key + a.a("")
								+ this.gridValues.get(key).get(j).toJS() + a.a(""));
					}
					String formCode = a.a("") + sys.getCode() + a.a("") + j;
					out.println(a.a("") + formCode + a.a("") + reducedRule + a.a("") + sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + component.getCode() + a.a("") + j + a.a("") + j + a.a(""));
					out.println(a.a("") + formCode + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + j + a.a("") + formCode + strCols + a.a(""));
					out.println(a.a("") + formCode + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + j + a.a("") + backColor + a.a("") + strCols + a.a(""));
					out.println(a.a(""));
				}
			}
			else {
				WFRRule executer;
				WFRResultSet resultSet = (WFRResultSet) data.getFormResultSet(this.form.getCodeStr(), this.request);
				WFRFormData conditions = new WFRFormData(resultSet, this.request, this.form, this.data, this.out);
				WFRRuleClient client = new WFRRuleClient(this.sys, data, new WFRPrintWriter(this.out), this.request);
				WFRRuleManager manager = this.sys.getRuleManager();
				// Server branch: the rule is resolved once, then run once per row.
				executer = manager.getRuleClass(rule, client, this.data.connection(), conditions, this.htmli.isDevelopmentMode());
				for (int j = 0; j < iValues.intValue(); ++j) {
					// Rule arguments are the row's column-to-value map and the zero-based row
					// index.
					Map<String, Object> vars = new HashMap<String, Object>();
					for (final String key : iKeys) {
						vars.put(key, this.gridValues.get(key).get(j));
					}
					Variant[] params = new Variant[2];
					params[0] = VariantPool.get(vars);
					params[1] = VariantPool.get(Integer.valueOf(j));
					// Each row's execution runs in its own transaction and is committed before the
					// next row.
					data.connection().startTransactionIfNecessary();
					Variant result = executer.execute(params);
					data.connection().commitTransaction();
					// A true boolean result paints the row in the configured colour; a string
					// result is used as the colour itself; any other type paints nothing.
					if (result.getType() == WFRRuleType.BOOLEAN) {
						if (result.getBoolean()) {
							out.println(a.a("") + component.getCode() + a.a("") + j + a.a("") + backColor + a.a("") + strCols + a.a(""));
						}
					}
					else {
						if (result.getType() != WFRRuleType.STRING) {
							continue;
						}
						out.println(a.a("") + component.getCode() + a.a("") + j + a.a("") + result.toJS() + strCols + a.a(""));
					}
				}
			}
		}
	}

	public String getPrimaryKeysArray() throws Exception {
		// Primary-key values of the row the HTMLForm result set is on, as script values.
		List<WFRMetaData> primaryMetaData = this.form.getPrimaryKeys();
		StringBuilder sb;
		(sb = new StringBuilder()).append("");
		// Values are written only when the grid's event parameters ask for the key list; otherwise
		// nothing is written between the wrappers.
		if (this.eventParams.contains(GridEventParam.PRIMARY_KEY_LIST)) {
			for (int i = 0; i < primaryMetaData.size(); ++i) {
				WFRMetaData metadata = primaryMetaData.get(i);
				if (i != 0) {
					sb.append(a.a(""));
				}
				Object value;
				// String values are trimmed, so padded fixed-width key columns compare as typed on
				// the client.
				if ((value = htmlForm.getResultSet().getObject(metadata.getField())) instanceof String) {
					value = value.toString().trim();
				}
				sb.append(VariantPool.get(value).toJS());
			}
		}
		sb.append("");
		return sb.toString();
	}

	private void designGridEvents() throws Exception {
		// Six grid events are designed with an empty onEvent; focus and blur handlers then go
		// through processEvents and doJsEvent.
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		this.processEvents(a.a(""), this.onFocus2);
		this.processEvents(a.a(""), this.onBlur2);
		this.doJsEvent(a.a(""), this.onFocus2);
		this.doJsEvent(a.a(""), this.onBlur2);
	}

	@Override
	public void post(boolean save, boolean checks, int filterBy, WFRForm form) throws Exception {
		// All arguments are ignored; the grid only writes back cached updates, and only when its
		// result set is caching.
		this.includeMode = false;
		getCreationForm();
		CachedResultSet cachedResult;
		if ((cachedResult = htmlForm.getResultSet()) != null && cachedResult.isCached()) {
			cachedResult.applyCachedUpdates(data.connection(), out);
		}
	}

	public boolean isMasterOnCurrent() {
		return this.masterOnCurrent;
	}

	public List<HTMLElement> getSelectedElements() throws Exception {
		// Column selection must have run so gridElements is filled; the result keeps only elements
		// that showElement accepts.
		this.selectColumns();
		List<HTMLElement> arraylist = new ArrayList<HTMLElement>(this.gridElements.size());
		for (final HTMLElement element : this.gridElements) {
			if (this.showElement(element)) {
				arraylist.add(element);
			}
		}
		return arraylist;
	}

	public HTMLForm getCreationForm() throws Exception {
		// Built only once; refresh clears htmlForm and searchResults replaces it, so later calls
		// reuse whichever form is current.
		if (htmlForm == null) {
			form = sys.getForm(this.component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			// Unlike searchResults, this form gets no search criteria.
			htmlForm = new HTMLForm(htmli, sys, this.component.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true, this.request);
			htmlForm.setAllowedComponets(HTMLGrid.ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}
		return htmlForm;
	}

	public WFRComponent getMasterGridComponent() {
		return this.masterGridComponent;
	}

	@Override
	public boolean setValue(String columnName, String value) throws Exception {
		// Only grids with parameters react, only when the parent result set has data and the
		// column is named in PARAMETROS.
		if (this.hasParams && this.rs != null && data.hasData(this.rs) && new Criteria(this.component.getProperty(ComponentProperty.PARAMETROS)).hasValue(columnName)) {
			String oldValue;
			// A null old value is read as empty so it can be compared with equals.
			if ((oldValue = this.rs.getString(columnName)) == null) {
				oldValue = "";
			}
			super.setValue(columnName, value);
			// Returns whether the stored value changed, so callers can decide whether the grid
			// needs a new search.
			return !oldValue.equals(this.rs.getString(columnName));
		}
		return false;
	}

	private boolean showElement(HTMLElement element) {
		// An element is a column only when its grid-show flag and visibility are both set and it
		// passes the editable or non-editable filter.
		boolean normalShow = element.getGridShow() && element.isVisible();
		if (this.editable) {
			return normalShow && this.editableGridElem(element);
		}
		return normalShow && this.nonEditableGridElem(element);
	}

	public void setForFilter(boolean forFilter) {
		this.forFilter = forFilter;
	}

	public void refreshPage() throws Exception {
		getCreationForm();
		this.forInner = true;
		this.forNavigation = false;
		// Pending include or edit changes are dropped before the page is re-fetched.
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode()) {
			htmlForm.cancelUpdates();
		}
		// exact=true makes navigateResults render inside the current writer and skip its setup
		// block.
		navigateResults(a.a(""), false, true);
		checkNavigation();
		this.forInner = false;
	}

	public boolean filter(Criteria filter) throws Exception {
		// Both flags stay set after return, so later searches also skip the master filter and
		// setup output.
		this.forInner = true;
		this.forFilter = true;
		boolean searchSucces;
		// searchResults returns true or throws, so dependents are refreshed on every normal
		// return.
		if (searchSucces = this.searchResults(filter, false, true)) {
			this.refreshDependentsGrid(false);
		}
		return searchSucces;
	}

	@Override
	public void refresh() throws Exception {
		// Closing the cached form result set forces the next search to query again.
		data.closeFormResultSet(this.component.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;
		this.getCreationForm();
		this.innerHTML(null, null);
		this.refreshDependentsGrid(false);
	}

	public void refreshDependentsGrid(boolean masterOnCurrent) throws Exception {
		// Scans every component on this grid's form for grids that name a master.
		List<WFRComponent> grids = component.getForm().getAllComponents();
		for (final WFRComponent grid : grids) {
			if (grid.getType() == 'G' && grid.getProperty(ComponentProperty.GRID_PAI).length() > 0) {
				// A new HTMLGrid per candidate lets its constructor resolve the master from
				// GRID_PAI.
				HTMLGrid htmlGrid = new HTMLGrid(htmli, data, sys, grid, rs, out);
				htmlGrid.setHttpServletRequest(request);
				htmlGrid.setHttpServletResponse(response);
				if (masterOnCurrent) {
					htmlGrid.setMasterOnCurrent(true);
				}
				// Master identity is compared by reference; grids whose master is another
				// component are skipped.
				if (htmlGrid.getMasterGridComponent() != this.component) {
					continue;
				}
				htmlGrid.innerHTML(null, null);
				// The recursion re-renders grandchildren once each child has its new rows.
				htmlGrid.refreshDependentsGrid(masterOnCurrent);
			}
		}
	}

	public void showResult(ResultSet rs) throws Exception {
		// Called once per fetched row between showResultsTop and showResultsDown; rows becomes the
		// 1-based number of this row.
		this.lastGridRowNo = rs.getRow();
		++rows;
		// The separator is skipped while the builder's last character is '[', so the first entry
		// after the opening is not preceded by one.
		if (scriptPrimayKeys.charAt(scriptPrimayKeys.length() - 1) != '[') {
			scriptPrimayKeys.append(a.a(""));
		}
		scriptPrimayKeys.append(this.getPrimaryKeysArray());
		if (this.scriptQueryValues.charAt(this.scriptQueryValues.length() - 1) != '[') {
			this.scriptQueryValues.append(a.a(""));
		}
		this.scriptQueryValues.append(this.getQueryValuesArray());
		if (this.ci > 0) {
			out.println(a.a(""));
		}
		out.print("");
		boolean addSeparator = false;
		int index = -1;
		for (HTMLElement element : this.formElements) {
			String columnName = "";
			// The column name joins all of the component's fields with a separator; with no fields
			// it falls back to DESCRICAO.
			for (String alias : element.getComponent().getFields()) {
				if (columnName.length() > 0) {
					columnName = columnName.concat(a.a("")).concat(alias);
				}
				else {
					columnName = alias;
				}
			}
			if (columnName == null || columnName.trim().length() == 0) {
				columnName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			if (columnName != null && columnName.trim().length() > 0 ) {
				Object val = element.getObjectValue();
				// Elements sharing a column name share one list; the size check keeps one value
				// per row, taken from the first such element.
				if (gridValues.get(columnName).size() < rows) {
					// Strings are trimmed before storing so rules and expressions see values
					// without padding.
					if (val != null &&val.getClass() == String.class) {
						gridValues.get(columnName).add(VariantPool.get((val.toString().trim())));
					}	else {
						gridValues.get(columnName).add(VariantPool.get(val));
					}
				}
			}
			// Only shown grid columns are printed; index counts them from 0 and matches
			// showFormColumns positions.
			if (!this.gridElements.contains(element) || !this.showElement(element)) {
				continue;
			}
			++index;
			if (addSeparator) {
				out.print(a.a(""));
			}
			addSeparator = true;
			String val;
			if (element.getComponent().isPassword()) {
				// Password columns never print their value.
				val = a.a("");
			}
			else {
				// rows - 1 turns the 1-based counter into the zero-based row index
				// getGridShowValue expects.
				val = element.getGridShowValue(this, rows - 1, index);
				if (this.scriptDisabled) {
					// With script disabled in the system settings, cell text is escaped as HTML
					// before printing.
					val = Functions.stringToHTMLString(val);
				}
			}
			// A blank value, or one equal to the checked literal, is replaced by a fixed
			// placeholder.
			if (val == null || val.trim().length() == 0 ||
					((val.trim().equals(a.a("")) )) ) {
				val = a.a("");
			}
			out.print(val);
			this.hasData = true;
		}
		++this.ci;
		out.print("");
	}

	private void paintLineUsingExpression(String rule, String backColor, Collection<String> columns) {
		// Same row count and strCols rules as paintLineUsingRules, but the rule is a plain
		// expression evaluated on the client.
		String[] iKeys = this.gridValues.keySet().toArray(new String[0]);
		Integer iValues = (this.gridValues.get(iKeys[0]).size());
		String strCols = "";
		int i = 0;
		while (i < this.showFormColumns.size()) {
			if (columns.contains(this.showFormColumns.get(i))) {
				strCols = strCols + a.a("") + i;
			}
			++i;
		}
		if (columns.size() == 0 || strCols.length() > 0) {
			for (int j = 0; j < iValues.intValue(); ++j) {
				// The expression is normalised from the original rule on every row, so
				// substitutions from one row do not leak into the next.
				String preExp = Functions.normalizeExpression(rule);
				for (final String key : iKeys) {
					final String var = a.a("").concat(key).concat(a.a(""));
					// A column is substituted only when its name appears in the raw rule and its
					// wrapped variable token appears in the normalised text; each token is
					// replaced by that row's value as script.
					if (rule.contains(key) && preExp.contains(var)) {
						preExp = preExp.replace(var, a.a("").concat(this.gridValues.get(key).get(j).toJS()).concat(a.a("")));
					}
				}
				out.println(a.a("").concat(preExp).concat(a.a("")));
				out.println(a.a("") + component.getCode() + a.a("") + j + a.a("").concat(backColor).concat(a.a("")).concat(strCols).concat(a.a("")));
				out.println(a.a(""));
			}
		}
	}

	private void checkNavigation() {
		// Each navigation flag is negated before printing, so true means the move is unavailable.
		out.println(a.a("") + component.getCode() + a.a("") +
				(!(this.nav.first())) + a.a("") + (!(this.nav.previous())) + a.a("") +
				(!(this.nav.next())) + a.a("") + (!(this.nav.last())) + a.a(""));
	}

	private WFRAccessPermission getFormPermission() throws Exception {
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

	public void setMasterOnCurrent(boolean masterOnCurrent) {
		this.masterOnCurrent = masterOnCurrent;
	}

	public ResultSet getNavigationResultSet() throws Exception {
		return getCreationForm().getResultSet();
	}

	public boolean isForFilter() {
		return this.forFilter;
	}

	public boolean searchResults(Criteria criteria, boolean valueFlag, boolean boolFlag) throws Exception {
		this.forNavigation = false;
		ResultSet resultSet = null;
		// A grid that names no form cannot search.
		if (!this.component.hasFormReference()) {
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		// A new search drops any row gridEdit saved, so navigateResults does not jump to a stale
		// row.
		request.getSession().removeAttribute(a.a("") + component.getCode());
		form = sys.getForm(this.component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
		// Criteria start from PARAMETROS, resolved against the parent's result set, and are typed
		// from the form's fields.
		Criteria tcon = new Criteria(this.component.getProperty(ComponentProperty.PARAMETROS), this.rs, data, request);
		tcon.updateFieldsType(form);
		if (criteria != null) {
			// Caller criteria are merged item by item with their values and types.
			Iterator<?> keys = criteria.getKeys();
			while (keys.hasNext()) {
				String index = (String) keys.next();
				tcon.addItem(index, criteria.getItem(index).value, criteria.getItem(index).type);
			}
		}
		ResultSet master;
		// Master filtering applies only when a master exists, the call is not a filter, and the
		// master's result set is open.
		if (this.masterGridComponent != null && !this.forFilter && (master = data.getFormResultSet(this.masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), this.request)) != null) {
			HTMLGrid grid = new HTMLGrid(htmli, data, sys, this.masterGridComponent, this.rs, this.out);
			boolean noData = false;
			// Unless told to stay on the master's current row, the master is moved to the first
			// row of its page and advanced onto it.
			if (!this.masterOnCurrent) {
				grid.getNavigation().gotoFirstFromPage(master);
				noData = (!(master.next()));
			}
			else {
				noData = (!(data.hasData(master)));
			}
			// A master with no row makes the detail return no rows instead of unfiltered data.
			if (noData) {
				tcon.setEmptyData(true);
			}
			else {
				int row = master.getRow();
				// Parameters come from masterGridFilter evaluated on the master's row; the cursor
				// is then put back on the row read beforehand.
				Criteria parameters = new Criteria(this.masterGridFilter, master);
				Iterator<?> keys = parameters.getKeys();
				while (keys.hasNext()) {
					String index = (String) keys.next();
					tcon.addItem(index, parameters.getItem(index).value);
				}
				master.absolute(row);
			}
			this.filteredByMaster = true;
		}
		// When the form's ENTRAR_COMO_PESQUISA property passes this check and the render is not
		// inner, the first search returns no rows.
		if (this.form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") && !this.forInner) {
			tcon.setEmptyData(true);
		}
		// The last flag is false while the parent is inserting a new record.
		htmlForm = new HTMLForm(htmli, sys, this.component.getProperty(ComponentProperty.CODIGO_FORM), data, out, tcon, false, true, !(data.isInInsert(this.rs)), request);
		htmlForm.setAllowedComponets(HTMLGrid.ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);
		resultSet = data.getFormResultSet(this.form.getCodeStr(), request);
		// While the parent is inserting, a grid with parameters caches its changes; post later
		// applies them.
		if (data.isInInsert(this.rs) && this.hasParams) {
			((CachedResultSet) resultSet).setDoCache(true);
		}
		// The cursor is rewound so navigation starts before the first row.
		resultSet.beforeFirst();
		navigateResults(a.a(""), valueFlag, boolFlag);
		return true;
	}

	public void getRow(int rowNo) throws Exception {
		getCreationForm();
		// Moves to the requested row and sends its cells, keys and query values, like postUpdates
		// does after a save.
		absolute(htmlForm, rowNo);
		this.selectColumns();
		out.println(a.a("") + component.getCode() + a.a("") + this.getRowArray() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + this
				.getPrimaryKeysArray() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + this
				.getQueryValuesArray() + a.a(""));
	}

	private boolean editableGridElem(HTMLElement element) {
		// Editable grids accept every allowed type except 'Z'.
		return HTMLGrid.ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && element.getComponent().getType() != 'Z';
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void showResultsTop() throws Exception
	{
		// htmlForm must exist here, since selectColumns asks it to create elements.
		this.selectColumns();
		boolean addSeparator = false;
		// gridValues, showFormColumns and both script builders are recreated for each render, so
		// values from an earlier page are discarded.
		this.gridValues = new LinkedHashMap<String, List<Variant>>();
		this.showFormColumns = new ArrayList<String>();
		scriptPrimayKeys = new StringBuilder();
		scriptPrimayKeys.append(a.a("")).append(component.getCode()).append(a.a(""));
		scriptQueryValues = new StringBuilder();
		scriptQueryValues.append(a.a("")).append(component.getCode()).append(a.a(""));
		final StringBuilder titles = new StringBuilder();
		titles.append(a.a("")).append(component.getCode()).append(a.a(""));
		final StringBuilder widths = new StringBuilder();
		widths.append(a.a("")).append(component.getCode()).append(a.a(""));
		final StringBuilder types = new StringBuilder();
		types.append(a.a("")).append(component.getCode()).append(a.a(""));
		row = "";
		for (final HTMLElement element : this.formElements) {
			String columnName = "";
			for (String alias : element.getComponent().getFields()) {
				if (columnName.length() > 0) {
					columnName = columnName.concat(a.a("")).concat(alias);
				}
				else {
					columnName = alias;
				}
			}
			if (columnName == null || columnName.trim().length() == 0) {
				columnName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
			}
			// Every form element with a column name gets a value list, whether shown or not, so
			// rules can use hidden columns.
			if (columnName != null && columnName.trim().length() > 0 ) {
				this.gridValues.put(columnName, new LinkedList<Variant>());
			}
			if (this.gridElements.contains(element)) {
				if (this.showElement(element)) {
					// tw is replaced only when the element's width exceeds it: with tw 366, width
					// 400 and grid width 120, tw becomes 120 + 52 = 172.
					if (element.getWidth() > this.tw) {
						this.tw = element.getGridWidth() + 22 + 15 + 15;
					}
					// Each shown column adds its height plus 15; a 20-pixel element adds 35.
					this.th = this.th + element.getHeight() + 15;
				}
				if (this.showElement(element)) {
					columnName = "";
					for (String alias : element.getComponent().getFields()) {
						if (columnName.length() > 0) {
							columnName = columnName.concat(a.a("")).concat(alias);
						}
						else {
							columnName = alias;
						}
					}
					if (columnName == null || columnName.trim().length() == 0) {
						columnName = element.getComponent().getProperty(ComponentProperty.DESCRICAO);
					}
					this.showFormColumns.add(columnName);
					++this.columns;
					// Titles, widths, types and row all receive a separator before every shown
					// column except the first.
					if (addSeparator) {
						titles.append(a.a(""));
						widths.append(a.a(""));
						types.append(a.a(""));
						this.row += a.a("");
					}
					addSeparator = true;
					// Column titles come from DESCRICAO, translated with the system's resources
					// and escaped for script.
					final String name = Functions.stringToJs(Functions.translate(element.getComponent().getProperty(ComponentProperty.DESCRICAO), this.component.getForm(), form.getSystem().getApplicationResources()), true);
					titles.append(a.a("")).append(name).append(a.a(""));
					widths.append(element.getGridWidth());
					types.append(element.getComponent().getCodeStr());
					this.row = this.row + element.getComponent().getCode() + a.a("");
				}
			}
		}
		titles.append(a.a(""));
		widths.append(a.a(""));
		types.append(a.a(""));
		this.row += "";
		out.println(titles);
		out.println(widths);
		out.println(types);
		// The client also receives the result set's current row number.
		out.println(a.a("") + component.getCode() + a.a("") + htmlForm.getResultSet().getRow() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a(""));
	}

	@Override
	public void designJsInit(String param) throws Exception {
		if (!this.forInner) {
			if (htmli.getAccess() == AccessType.PERMISSION) {
				out.println(a.a("") + component.getCode() + a.a("") + this.form.getDescription() + a.a(""));
			}
			boolean disableCustomization;
			// A value set on the component wins; otherwise the system-wide advanced property
			// decides.
			if (component.getProperty(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO).trim().length() > 0) {
				disableCustomization = component.getPropertyAsBool(ComponentProperty.GRADE_DESABILITAR_CUSTOMIZAR_USUARIO);
			}
			else {
				disableCustomization = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
			}
			// default and anonymous users can never customize the grid
			disableCustomization = disableCustomization || data.getUser() == WFRAccessUser.DEFAULT_USER || data.getUser() == WFRAccessUser.ANONYMOUS_USER;
			out.println(a.a("") + component.getCode() + a.a("") + disableCustomization + a.a(""));
			// The initialiser receives the caller's parameter and the element's tab flag.
			out.println(a.a("") + component.getCode() + a.a("") + param + a.a("") + tabable + a.a(""));
			// Reports skip the navigation button state.
			if (!this.isReport()) {
				this.checkNavigation();
			}
		}
	}

	public HTMLNavigation getNavigation() {
		return this.nav;
	}

	/**
	 * Builds the current row's cells the way showResult prints them, but returns them as text and
	 * walks gridElements instead of formElements.
	 */
	public String getRowArray() throws Exception {
		StringBuffer result;
		(result = new StringBuffer()).append("");
		boolean addSeparator = false;
		int index = -1;
		for (final HTMLElement element : this.gridElements) {
			if (this.showElement(element)) {
				++index;
				if (addSeparator) {
					result.append(a.a(""));
				}
				addSeparator = true;
				String val;
				if (element.getComponent().isPassword()) {
					val = a.a("");
				}
				else {
					// getRow is 1-based, getGridShowValue is zero-based, hence rowNo - 1.
					int rowNo = this.htmlForm.getResultSet().getRow();
					val = element.getGridShowValue(this, rowNo - 1, index);
					if (this.scriptDisabled) {
						val = Functions.stringToHTMLString(val);
					}
				}
				if (val == null || val.trim().length() == 0 ||
						((val.trim().equals(a.a("")) )) ) {
					val = a.a("");
				}
				result.append(val);
			}
		}
		result.append("");
		return result.toString();
	}

	public void getIncludeRow() throws Exception {
		getCreationForm();
		// Puts the form in include mode, then designs the editors for the blank row.
		htmlForm.include();
		// Row -1 with startModify false skips saving a row in the session and skips edit.
		gridEdit(-1, false);
	}

	private void selectColumns() throws Exception {
		// The choice is kept for the life of this grid; a new instance is needed to pick columns
		// again.
		if (this.selected) {
			return;
		}
		htmlForm.createElements();
		List<HTMLElement> htmlFormElements = htmlForm.getElements();
		List<HTMLElement> tElements = new ArrayList<HTMLElement>(htmlFormElements.size());
		if (!this.editable) {
			// Non-editable grids take their columns from COLUNAS, one name per line; an empty list
			// admits every allowed element.
			this.showColumns = Functions.stringToList(this.component.getProperty(ComponentProperty.COLUNAS), "\n");
			for (int i = 0; i < htmlFormElements.size(); ++i) {
				final HTMLElement element = htmlFormElements.get(i);
				if (this.nonEditableGridElem(element)) {
					String columnName = "";
					for (String alias : element.getComponent().getFields()) {
						if (columnName.length() > 0) {
							columnName = columnName.concat(a.a("")).concat(alias);
						}
						else {
							columnName = alias;
						}
					}
					tElements.add(element);
					// The tab index is the element's position in COLUNAS, or -1 when it is not
					// listed.
					element.setTabIndex(this.showColumns.indexOf(columnName));
				}
			}
		}
		else {
			// Editable grids ignore COLUNAS and use every allowed element except 'Z', in sorted
			// order.
			Collections.sort(htmlFormElements);
			this.showColumns = Collections.emptyList();
			for (int i = 0; i < htmlFormElements.size(); ++i) {
				final HTMLElement element = htmlFormElements.get(i);
				if (this.editableGridElem(element)) {
					tElements.add(element);
				}
			}
		}
		Collections.sort(tElements);
		// The default column list is kept in the session under the form's GUID plus the grid name.
		request.getSession().setAttribute(form.getGuid() + a.a("") + this.component.getName(), tElements);
		request.getSession().setAttribute(form.getGuid() + a.a(""), "");
		// In development mode the defaults are used; otherwise the user's saved grid layout
		// decides which elements and order apply.
		if (htmli.isDevelopmentMode()) {
			this.gridElements = tElements;
			this.formElements = htmlFormElements;
		}
		else {
			this.gridElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + this.getGridField(), tElements);
			this.formElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + this.getGridField(), htmlFormElements);
		}
		this.selected = true;
	}

	private boolean nonEditableGridElem(HTMLElement element) {
		String columnName = "";
		for (String alias : element.getComponent().getFields()) {
			if (columnName.length() > 0) {
				columnName = columnName.concat(a.a("")).concat(alias);
			}
			else {
				columnName = alias;
			}
		}
		// With an empty showColumns every allowed element passes; otherwise its joined field name
		// must be listed.
		return HTMLGrid.ALLOWED_COMPONENTS.contains(element.getComponent().getType()) && (this.showColumns.size() == 0 || this.showColumns.contains(columnName));
	}

	@Override
	public void setPrintWriter(PrintWriter out) {
		// The navigation writes through the same writer, so both must be switched together.
		super.setPrintWriter(out);
		this.nav.setPrintWriter(out);
	}

	public static boolean isAllowed(HTMLElement controle) {
		return HTMLGrid.ALLOWED_COMPONENTS.contains(controle.getComponent().getType());
	}

	public HTMLGrid(HTMLInterface h, WFRData wfrData, WFRSystem wfrSystem, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
		// The superclass must run first, since ConditionalColor and the master lookup read sys and
		// component.
		super(h, wfrData, wfrSystem, com, rs, out);
		this.notFocusGrid = true;
		this.hasParams = true;
		this.masterGridFilter = "";
		this.row = "";
		this.cellColors = new StringBuilder();
		this.onFocus2 = new ArrayList<String>();
		this.onBlur2 = new ArrayList<String>();
		this.scriptPrimayKeys = new StringBuilder();
		this.scriptQueryValues = new StringBuilder();
		// Overrides the default set above: the grid has parameters only when PARAMETROS is
		// non-empty.
		this.hasParams = com.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		if (com.getProperty(ComponentProperty.PAGINACAO).length() > 0 && !com.getProperty(ComponentProperty.PAGINACAO).equals("")) {
			// A non-numeric PAGINACAO throws NumberFormatException here.
			this.pagingSize = Integer.parseInt(com.getProperty(ComponentProperty.PAGINACAO));
		}
		else {
			this.pagingSize = WFRConfig.config().getInt(a.a(""), a.a(""));
		}
		this.nav = new HTMLNavigation(h, this, this.pagingSize, wfrData, wfrSystem, com, rs, a.a(""), out);
		this.nav.setNavigationType(3);
		this.ccolor = new ConditionalColor();
		// Decides editable once, which sets which columns selectColumns picks.
		this.editable = com.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0;
		// forFilter is always false this early, so every grid with GRID_PAI resolves its master
		// here.
		if (com.getProperty(ComponentProperty.GRID_PAI).length() > 0 && !this.forFilter) {
			String masterGridName = "";
			this.masterGridFilter = "";
			String[] aComponent;
			// If splitting yields nothing, the whole property is treated as one entry.
			if ((aComponent = com.getProperty(ComponentProperty.GRID_PAI).split(a.a(""))).length == 0) {
				aComponent = new String[] { com.getProperty(ComponentProperty.GRID_PAI) };
			}
			// The master name is the first part of the first entry that has one; each entry's
			// second part is appended to masterGridFilter, with a separator between them.
			for (int i = 0; i < aComponent.length; ++i) {
				final String[] parts;
				if ((parts = aComponent[i].split("")).length > 0) {
					if (masterGridName.length() == 0) {
						masterGridName = parts[0].trim();
					}
					if (parts.length > 1) {
						if (this.masterGridFilter.length() > 0) {
							this.masterGridFilter += a.a("");
						}
						this.masterGridFilter += parts[1].trim();
					}
				}
			}
			// The master is looked up by name among components of the same form.
			this.masterGridComponent = com.getForm().getComponentByName(masterGridName);
		}
		// Either of two advanced properties switches on HTML escaping of cell text.
		this.scriptDisabled = Functions.stringToBoolean(wfrSystem.getAdvancedProperty(a.a(""))) || Functions.stringToBoolean(wfrSystem.getAdvancedProperty(a.a("")));
		this.eventParams = GridEventParam.asList(com.getProperty(ComponentProperty.PARAMETROS_DOS_EVENTOS));
		this.execOnChangeOnNavigate = Functions.stringToBoolean(wfrSystem.getAdvancedProperty(a.a("")));
	}

	public void showResultsDown() throws Exception {
		out.println();
		// Closes the row list, then the key and value lists, and prints their element counts.
		out.println(a.a(""));
		this.scriptPrimayKeys.append(a.a(""));
		out.println(this.scriptPrimayKeys);
		out.println(a.a("") + component.getCode() + a.a("") + this.form.getPrimaryKeys().size() + a.a(""));
		this.scriptQueryValues.append(a.a(""));
		out.println(this.scriptQueryValues);
		out.println(a.a("") + component.getCode() + a.a("") + form.getAllFields().size() + a.a(""));
		// resizable changes only when the form sets BARRA_DE_ROLAGEM.
		if (this.htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0) {
			this.resizable = this.htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
		}
		if (this.masterGridComponent != null) {
			ResultSet master = data.getFormResultSet(this.masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), this.request);
			// Reports whether the source the detail depends on has data and is not caching: the
			// master's result set, else the parent record, or when the grid has no DB-aware
			// parameter dependence.
			out.println(a.a("") + component.getCode() + a.a("") + (data.hasData(master) && !((CachedResultSet) master).doCache()) + a.a(""));
		}
		else {
			out.println(a.a("") + component.getCode() + a.a("") + (data.hasData(this.rs) && !((CachedResultSet) this.rs).doCache() || !this.component.hasDBAwareParamsDependence()) + a.a(""));
		}
		out.println(a.a("") + component.getCode() + a.a("") + this.hasData + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + this.lastGridRowNo + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + component.getCode() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + component.getCode() + a.a("") + component.getCode() + a.a("") + component.getCode() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + htmlForm.getResultSet().doCache() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + this.resizable + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + this.execOnChangeOnNavigate + a.a(""));
		final boolean globalRowFrozen = Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""));
		out.println(a.a("") + component.getCode() + a.a("") + globalRowFrozen + a.a(""));
		// Extra output only when master filtering moved the master to its first row.
		if (this.filteredByMaster && !this.masterOnCurrent) {
			out.println(a.a("") + component.getCode() + a.a(""));
		}
		out.println(a.a("") + component.getCode() + a.a(""));
		// Colour rules run in the order of the ConditionalColor map, which is insertion order only
		// when its advanced property is set.
		for (final String key : this.ccolor.map.keySet()) {
			if (key.startsWith(a.a(""))) {
				final String[] parts = key.split(a.a(""));
				// Rule keys drop the first 13 characters and the last character of their first
				// part to get the rule; the second part is the colour name.
				final String rule = parts[0].substring(13, parts[0].length() - 1);
				this.paintLineUsingRules(rule, WFRAppearance.getColor(parts[1]), this.ccolor.map.get(key));
			}
			else {
				final String[] parts = key.split(a.a(""));
				this.paintLineUsingExpression(parts[0], WFRAppearance.getColor(parts[1]), this.ccolor.map.get(key));
			}
		}
		int index = -1;
		// Shown columns that are numeric or have content type 1 are flagged by their display
		// index.
		for (final HTMLElement element : this.formElements) {
			if (!this.gridElements.contains(element) || !this.showElement(element)) {
				continue;
			}
			++index;
			if (!element.isNumeric() && element.getContentType() != 1) {
				continue;
			}
			out.println(a.a("") + component.getCode() + a.a("") + index + a.a(""));
		}
		// Inner renders also send the focus flag and the navigation button state.
		if (this.forInner) {
			out.println(this.cellColors.toString());
			out.println(a.a("") + component.getCode() + a.a("") + this.notFocusGrid + a.a(""));
			this.checkNavigation();
		}
		else {
			out.println(this.cellColors.toString());
		}
		// Resets the size totals for the next render.
		this.th = 75;
		this.tw = 366;
	}

	@Override
	public void end() throws Exception {
		this.getCreationForm();
		CachedResultSet cache = htmlForm.getResultSet();
		boolean cached = false;
		// Cached edits are discarded, and the form's result set is closed afterwards so the next
		// access queries again.
		if (cache != null && cache.isCached()) {
			cache.cleanCachedUpdates();
			cached = true;
		}
		htmlForm.end();
		if (cached) {
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);
		}
	}

	@Override
	public void designJsObject() throws Exception {
		// Initial render: searches with no extra criteria, then sends grid-wide options.
		this.searchResults(null, null, null, false, false);
		final boolean resizeAll = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		out.println(a.a("") + component.getCode() + a.a("") + resizeAll + a.a(""));
		if (htmli.getAccess() == AccessType.PERMISSION) {
			out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(this.component.getDescription()) + a.a(""));
		}
		out.println(a.a("") + component.getCode() + a.a("") + GridEventParam.asStringArray(this.eventParams) + a.a(""));
		final boolean noLimit = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		out.println(a.a("") + component.getCode() + a.a("") + noLimit + a.a(""));
		final String styleClass;
		// The style class is sent only when the advanced property is non-empty after escaping.
		if ((styleClass = Functions.stringToJs(sys.getAdvancedProperty(a.a("")))) != null && styleClass.length() > 0) {
			out.println(a.a("") + component.getCode() + a.a("") + styleClass + a.a(""));
		}
	}

	public void gridEdit(int rowNo) throws Exception {
		// Starts editing the given row.
		this.gridEdit(rowNo, true);
	}

	public void delete(int atRow) throws Exception {
		getCreationForm();
		absolute(htmlForm, atRow);
		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();
		// The row number is read after the delete so the cursor can return near that position
		// after the page is re-fetched.
		int tRow = htmlForm.getResultSet().getRow();
		this.refreshPage();
		if (tRow > 0) {
			htmlForm.getResultSet().absolute(tRow);
		}
		// Dependents follow the master's current row after the delete.
		this.refreshDependentsGrid(true);
		out.println(a.a("") + component.getCode() + a.a(""));
	}

	public String getQueryValuesArray() throws Exception {
		// Values of every field of the form on the current row, written only when the event
		// parameters ask for them.
		List<WFRMetaData> fields = form.getAllFields();
		StringBuilder sb;
		(sb = new StringBuilder()).append("");
		if (this.eventParams.contains(GridEventParam.QUERY_VALUES_LIST)) {
			boolean isFirst = true;
			for (WFRMetaData field : fields) {
				if (isFirst) {
					isFirst = false;
				}
				else {
					sb.append(a.a(""));
				}
				Object value;
				if ((value = htmlForm.getResultSet().getObject(field.getField())) instanceof String) {
					value = value.toString().trim();
				}
				sb.append(VariantPool.get(value).toJS());
			}
		}
		sb.append("");
		return sb.toString();
	}

	@Override
	public boolean setValue(String columnName) throws Exception {
		// This overload never changes anything.
		return false;
	}

	private class ConditionalColor
	{
		private Map<String, Collection<String>> map;

		public ConditionalColor() {
			// An advanced property selects insertion order; otherwise a HashMap gives unspecified
			// paint order.
			if (Functions.stringToBoolean(HTMLGrid.this.sys.getAdvancedProperty(a.a("")))) {
				this.map = new LinkedHashMap<String, Collection<String>>();
			}
			else {
				this.map = new HashMap<String, Collection<String>>();
			}
			// Each line is one entry: its first token is the key, its optional second token lists
			// target columns.
			final StringTokenizer st = new StringTokenizer(HTMLGrid.this.component.getProperty(ComponentProperty.COR_CONDICIONAL), "\n");
			while (st.hasMoreTokens()) {
				final StringTokenizer line = new StringTokenizer(st.nextToken(), a.a(""));
				if (line.hasMoreTokens()) {
					final String auxKey = new String(line.nextToken());
					final Collection<String> values = new ArrayList<String>();
					if (line.hasMoreTokens()) {
						final StringTokenizer st2 = new StringTokenizer(line.nextToken(), a.a(""));
						for (int j = 0; st2.hasMoreTokens(); ++j) {
							// Column names are trimmed and blanks dropped; an empty list means the
							// whole row is painted.
							final String value = st2.nextToken().trim();
							if (value.length() > 0) {
								values.add(value);
							}
						}
					}
					// A repeated key merges its columns into the existing entry, so each condition
					// is painted once.
					if (this.map.containsKey(auxKey)) {
						this.map.get(auxKey).addAll(values);
					}
					else {
						this.map.put(auxKey, values);
					}
				}
			}
		}
	}
}
