/*
 * Renders one form component as JavaScript statements written to a PrintWriter, and reads and
 * writes that component's value. Values come from the bound ResultSet row when there is one, or
 * otherwise from the cached values held by WFRData. The constructor wires the component, data,
 * system and writer and derives the tab order, permission and content type. designJs is the main
 * rendering path: it checks the manager and permission gates, writes the object script, merges the
 * action scripts into the event lists, writes the handlers and flags, the field names, the
 * decoration, the mask and the z-index, and finally writes the init statement and the
 * dependencies. The value accessors share one branching scheme: read columns when a ResultSet is
 * present and the component is DB-aware, otherwise read cached values, and join multiple fields
 * into a composite value.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

public abstract class HTMLElement implements Comparable<HTMLElement>, Cloneable, Serializable, WFRGridShowInterface
{
  protected String name;
  protected HttpServletRequest request;
  protected boolean report;
	/**
	 * Both constructors make this alias the onChange list, so getOnChange returns the same list
	 * that addOnChange and processEvents fill.
	 */
	protected List<String> onChangeIsolated;
	protected ResultSet rs;
	public final static char LABEL = 'L';
	private static final long serialVersionUID = 7434101934140084726L;
	protected WFRAccessPermission perm;
	protected WFRSystem sys;
	public final static char RADIOGROUP = 'R';
	protected boolean cancelEdit;
	protected List<String> onBlur;
	protected List<String> onKeyPress;
	protected boolean dBAware;
	public final static char LOOKUP = 'K';
	public final static char CHART = 'A';
	public final static char HIDDEN = 'Z';
	/**
	 * Holds HTMLError records that designJsComponent appends when rendering throws; nothing here
	 * clears it.
	 */
	protected List<Object> errors;
	public final static char BUTTON = 'B';
	protected HTMLAction action;
	protected HttpServletResponse response;
	protected List<String> onGetDataList;
	private boolean gridshow;
	public final static char IMAGE = 'I';
	/**
	 * A value of -1 means no override, so getY falls back to the component's own Y coordinate.
	 */
	protected int fY = -1;
	public final static int CONTENT_TYPE_FREE = 0;
	/**
	 * Start time in milliseconds. It is reset by designJsComponent, and in DEVELOPMENT access
	 * designJs prints the time elapsed since then.
	 */
	protected long tini;
	public final static int CONTENT_TYPE_UPPERCASE = 3;
	public final static char DUALLIST = 'U';
	/**
	 * Set through setReadOnly and ORed into isReadOnly, so it can only add restrictions, never
	 * lift them.
	 */
	protected boolean forceReadonly;
	protected WFRData data;
	protected List<String> onFocus;
	public final static int CONTENT_TYPE_NUMBER = 1;
	public final static char GRID = 'G';
	public final static char BEVEL = 'V';
	public final static char EDIT = 'E';
	protected String div;
	protected List<String> onDblClick;
	public final static int CONTENT_TYPE_DATE = 2;
	protected HTMLForm parentForm;
	protected boolean enabled = true;
	protected int contentType;
	/**
	 * Sort key used by compareTo; the constructor offsets it by tab so that elements on earlier
	 * tabs order first.
	 */
	protected Integer tabIndex;
	public final static char DETAILPANEL = 'D';
	protected static Logger logger = Logger.getLogger( HTMLElement.class );
	/**
	 * Horizontal offset added to the X coordinate, whether that comes from the fX override or from
	 * the component.
	 */
	protected int left;
	/**
	 * Starts as getWidth() in the constructor; setGridWidth can replace it independently of the
	 * component width.
	 */
	protected int grid_width;
	public final static char CHECKBOX = 'H';
	protected PrintWriter out;
	public final static char TREEVIEWLEVEL = 'N';
	protected List<String> onClick;
	protected boolean visible;
	public final static char MEMO = 'M';
	/**
	 * Vertical offset added to the Y coordinate, mirroring left.
	 */
	protected int top;
	protected HTMLInterface htmli;
	/**
	 * A value of -1 means no explicit z-index, so getZIndex and setZIndexJS read the ORDEM
	 * property instead.
	 */
	protected int fzIndex = -1;
	protected List<String> onChange;
	/**
	 * A value of -1 means no override, so getX falls back to the component's own X coordinate.
	 */
	protected int fX = -1;
	public final static int CONTENT_TYPE_LOWERCASE = 4;
	protected boolean tabable;
	public final static int CONTENT_TYPE_NUMBER_TWO_DECIMALS = 5;
	protected boolean includeMode;
	public final static char COMBOBOX = 'C';
	protected WFRComponent component;

	/**
	 * Decides whether the element must be rendered read-only by combining the permission, the
	 * component flag, setReadOnly and any auto-increment placeholder in the current row.
	 */
	protected boolean isReadOnly()
	{
		try
		{
			// In PERMISSION access every element stays editable, whatever its permission or flags
			// say.
			if ( htmli.getAccess() == AccessType.PERMISSION )
			{
				return false;
			}
			boolean contemAuto = false;
			// Auto-increment detection needs a current row and a DB-aware component; without them
			// contemAuto stays false.
			if ( rs != null && data.hasData( rs ) && component.isDBAware() )
			{
				for ( String field : component.getFields() )
				{
					// The OR keeps contemAuto true once any bound column holds a
					// Criteria.AutoincValue, so a single generated column makes the whole element
					// read-only.
					contemAuto = contemAuto || ( rs.getObject( field ) instanceof Criteria.AutoincValue );
				}
			}
			return accessReadOnly() || component.isReadOnly() || forceReadonly || contemAuto;
		}
		catch ( Exception e )
		{
			// Any failure, for example a column missing from the ResultSet, makes the element
			// editable rather than propagating the error.
			return false;
		}
	}

	/**
	 * Returns true at the first bound field that the WFRResultSet marks as changed. It casts rs,
	 * so a DB-aware element must hold a WFRResultSet; non-DB-aware elements return false without
	 * touching rs.
	 */
	public boolean changed()
	{
		if ( component.isDBAware() )
		{
			for ( String f : component.getFields() )
			{
				if ( ( ( WFRResultSet )rs ).changed( f ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	public void previous() throws Exception{};
	
	/**
	 * Sets the same defaults as the full constructor, but leaves htmli, component, data, out and
	 * onGetDataList unset.
	 */
	public HTMLElement()
	{
		tabIndex = new Integer( "" );
		gridshow = true;
		fY = -1;
		errors = new ArrayList<Object>();
		top = 0;
		left = 0;
		tabable = true;
		div = "";
		tini = System.currentTimeMillis();
		visible = true;
		contentType = HTMLElement.CONTENT_TYPE_FREE;
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		// The alias is taken after onChange is created, so both names refer to one list.
		onChangeIsolated = onChange;
		name = "";
	}

  public String getName()
  {
    return name;
  }

	/**
	 * Writes the z-index statement using the same precedence as getZIndex: the explicit value
	 * first, then the ORDEM property. It writes nothing when neither is set.
	 */
	protected void setZIndexJS()
	{
		if ( fzIndex == -1 )
		{
			String orden = component.getProperty( ComponentProperty.ORDEM );
			if(orden != null && !orden.equals(""))
			  out.println(a.a("") + component.getCode() + a.a("") + orden + a.a(""));
		}
		else
    {
      out.println(a.a("") + component.getCode() + a.a("") + fzIndex + a.a(""));
    }
	}

	/**
	 * Builds a hidden element over the same interface, data, component, system, ResultSet and
	 * writer; getGridCommand uses it to serialise sibling values.
	 */
	public HTMLHidden getHiddenElement() throws Exception
	{
		return HTMLElementFactory.getHiddenInstance( htmli, data, component, sys, rs, out );
	}

	/**
	 * Returns the current value as an object, with "" standing in for every missing value.
	 */
	public Object getValue()
	{
		Object _return = "";
		if ( rs != null )
		{
			if ( component.isDBAware() )
			{
				if ( !component.isMultipleField() )
				{
					if ( data != null && ( data.hasData( rs ) ) )
					{
						try
						{
							// Only reached when WFRData reports a current row, so reading a column
							// on an empty set is avoided.
							_return = rs.getObject( component.getField() );
						}
						catch ( Exception e )
						{
							_return = "";
						}
					}
					// A null column value also becomes "", so callers such as setValue can call
					// equals on the result without a null check.
					if( _return == null )
					{
						_return = "";
					}
				}
				else
				{
					// Each field of a multi-field component is read as a string and blanked when
					// null or empty, then joined with Functions.createCompositeValue.
					String[] _returns = new String[ component.getFields().length ];
					for ( int i = 0; i < component.getFields().length; i++ )
					{
						if ( data != null && ( data.hasData( rs ) ) )
						{
							try
							{
								_returns[i] = rs.getString( component.getFields()[i] );
							}
							catch ( Exception e )
							{
								_returns[i] = "";
							}
						}
						if( _returns[i] == null || _returns[i].length() == 0 )
						{
							_returns[i] = "";
						}
					}
					_return = Functions.createCompositeValue( component.getFields(), _returns );
				}
			}
		}
		else
		{
			// Without a ResultSet the value comes from the WFRData cache, keyed by the component's
			// form and field.
			if ( !component.isMultipleField() )
			{
				if ( data != null && data.getCachedValue( component.getForm(), component.getField() ) != null )
				{
					_return = data.getCachedValue( component.getForm(), component.getField() );
				}
			}
			else
			{
				String[] _returns = new String[ component.getFields().length ];
				for ( int i = 0; i < component.getFields().length; i++ )
				{
					// When data is null the entries stay null and are passed to
					// createCompositeValue unchanged.
					if ( data != null )
					{
						Object value;
						if ( ( value = data.getCachedValue( component.getForm(), component.getFields()[i] ) ) != null )
						{
							_returns[i] = value.toString();
						}
						else
						{
							_returns[i] = "";
						}
					}
				}
				_return = Functions.createCompositeValue( component.getFields(), _returns );
			}
		}
		return _return;
	}

	/**
	 * Escapes the display value with Functions.stringToJs and wraps it in single quotes, so the
	 * grid receives a JavaScript string literal.
	 */
	public String getGridShowValue( HTMLElement grid, int rownum, int column )
	{
		return '\'' + Functions.stringToJs( getShowValue(), true ) + '\'';
	}

	/**
	 * Grid change command: getGridCommand run with the onChange list.
	 */
	public String getGridChangeCommand( HTMLElement grid, int rownum, int column, boolean base64 ) throws Exception
		{
		return getGridCommand( grid, onChange, rownum, column, base64 );
	}
	
	/**
	 * Main constructor. It stores the collaborators and derives the tab order, the tab
	 * participation, the permission, the name, the action, the grid width and the content type
	 * from the component's properties.
	 */
	public HTMLElement( HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out ) throws Exception
	{
		tabIndex = new Integer( "" );
		gridshow = true;
		fY = -1;
		errors = new ArrayList<Object>();
		top = 0;
		left = 0;
		tabable = true;
		div = "";
		tini = System.currentTimeMillis();
		visible = true;
		contentType = HTMLElement.CONTENT_TYPE_FREE;
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.out = out;
		this.rs = rs;
		onClick = new ArrayList<String>();
		onDblClick = new ArrayList<String>();
		onChange = new ArrayList<String>();
		onBlur = new ArrayList<String>();
		onFocus = new ArrayList<String>();
		onKeyPress = new ArrayList<String>();
		onGetDataList = new ArrayList<String>();
		onChangeIsolated = onChange;
		// With a null component the element keeps tabable true, perm null and name "", and the
		// contentType stays FREE.
		if( component != null )
		{
      tabable = component.getPropertyAsBool(ComponentProperty.TABULAR);
      String str;
      // The TABULACAO property must be numeric. Example: "5" on tab 0 gives 5 + 1*1000 = 1005, and
      // on tab 2 gives 5 + 3*1000 = 3005.
      if( ( str = component.getProperty( ComponentProperty.TABULACAO ) ).length() > 0 )
      {
        tabIndex = new Integer( Integer.parseInt( str ) + ( ( component.getTab() + 1 ) * 1000 ) );
      }
			// perm is only looked up when an interface is present. Otherwise perm stays null and
			// the access* methods fall back to visible, enabled and not read-only.
			if(htmli != null)
			  perm = sys.getAccess().getComponentPermission(htmli.getAcessUser(), component.getForm().getCodeStr(), component.getCodeStr());
			name = a.a("") + component.getCode();
		}
		// The action is created even when component is null and is later queried by processEvents
		// and hasRuleAction.
		action = new HTMLAction( data, sys, component, rs, this );
		grid_width = component != null ? getWidth() : 0;
		String  contentType;
		// The CONTEUDO property selects one of the CONTENT_TYPE constants; a non-numeric value
		// throws NumberFormatException out of the constructor.
		if ( component != null && ( contentType = component.getProperty( ComponentProperty.CONTEUDO ) ) != null && contentType.trim().length() > 0 )
		{
			this.contentType = Integer.parseInt( contentType.trim() );
		}
	}

	public void setGridWidth( int width )
	{
		grid_width = width;
	}

	/**
	 * Full render, including the init statement and the dependency handling.
	 */
	public final void designJs() throws Exception
	{
		designJs( true );
	}

	public void setOffSetLeft( int left )
	{
		this.left = left;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	/**
	 * Appends the action scripts registered for type to the given list, and adds nothing when the
	 * action returns null. It appends rather than replaces, so each call adds the scripts again.
	 */
	protected void processEvents( String type, List<String> _return ) throws Exception
	{
		List<String> l;
		if( ( l = action.getAction( type ) ) != null )
		{
			_return.addAll( l );
		}
	}

	/**
	 * Fills each of the seven event lists from the action under that list's own event key.
	 * designJs calls this once per render.
	 */
	public void processEvents() throws Exception
	{
		processEvents( a.a(""), onDblClick );
		processEvents( a.a(""), onClick );
		processEvents( a.a(""), onBlur );
		processEvents( a.a(""), onFocus );
		processEvents( a.a(""), onChange );
		processEvents( a.a(""), onKeyPress );
		processEvents( a.a(""), onGetDataList );
	}

	public HTMLForm getParentForm()
	{
		return parentForm;
	}

	/**
	 * Caption precedence: the DESCRICAO property when non-empty; otherwise, for DB-aware
	 * components, the bound field names joined by a separator; otherwise "".
	 */
	public String getCaption()
	{
		if ( component.getProperty( ComponentProperty.DESCRICAO ).length() > 0 )
		{
			return component.getProperty( ComponentProperty.DESCRICAO );
		}
		else if ( component.isDBAware() )
		{
			String _return = "";
			for ( String s : component.getFields() )
			{
				// The separator goes only between names, so fields A and B give A, separator, B,
				// and a single field gives just its name.
				if ( _return.length() > 0 )
				{
					_return = _return.concat( a.a("") ).concat( s );
				}
				else
				{
					_return = s;
				}
			}
			return _return;
		}
		else
		{
			return "";
		}
	}

	public List<String> getOnDblClick()
	{
		return onDblClick;
	}

	public int getWidth()
	{
		return component.getWidth();
	}

	public WFRComponent getComponent()
	{
		return component;
	}

	/**
	 * In browse mode dependence is always reported as false, whatever the component setting.
	 */
	public boolean getDependence()
	{
		if(!isInBrowseMode())
		  return component.getDependence();
		else
		  return false;
	}

	/**
	 * Returns false when the component appears in the form's list of tabable fields, and true
	 * otherwise or on an IOException.
	 */
	public Boolean isTabable()
	{
		boolean _return = true;
		List<WFRTabableField> tabableFields = htmli.getTabableFieldMap().get( component.getForm().getCodeStr() );
		try
		{
			// The per-form list is cached on the interface, keyed by form code. An empty list
			// counts as a miss, so a form with no entries is reloaded on every call.
			if ( tabableFields == null || tabableFields.isEmpty() )
			{
				tabableFields = new ArrayList<WFRTabableField>();
				WFRTabable wfr = new WFRTabable( htmli );
				wfr.loadTabableFieldMap( tabableFields, component.getForm().getCodeStr(), sys.getCode() );
				htmli.getTabableFieldMap().put( component.getForm().getCodeStr(), tabableFields );
			}
			// The probe holds only the component code, so the contains check matches by that code.
			WFRTabableField f = new WFRTabableField();
			f.setCodigo( component.getCodeStr() );
			if ( tabableFields.contains( f ) )
			{
				_return = false;
			}
		}
		catch ( IOException e )
		{
			logger.error( htmli.getUser(), sys.getCode(), e.getMessage(), e );
		}
		return _return;
	}

	public void addOnClick( String str )
	{
		onClick.add( str );
	}

	/**
	 * Builds the JavaScript a grid cell runs for the given event list. Read-only or disabled
	 * elements return "" so the cell gets no command.
	 */
	public String getGridCommand( HTMLElement grid, List<String> _events, int rownum, int column, boolean base64 ) throws Exception
		{
		if ( isReadOnly() || ( !isEnabled() ) )
		{
			return "";
		}
		String events = getJsEvent( _events );
		StringBuffer _return = new StringBuffer();
		_return.append( a.a("") );
		if ( events != null && !events.equals( a.a("") ) )
		{
			// With a rule action the events are wrapped in statements that first carry every
			// allowed field of the grid's creation form, then run the events, then add one
			// trailing statement per allowed field.
			if ( hasRuleAction() )
			{
				// The cast requires grid to be an HTMLGrid whenever a rule action exists; any
				// other element throws ClassCastException.
				HTMLGrid g = ( HTMLGrid )grid;
				List<HTMLElement> l = g.getCreationForm().getElements();
				List<HTMLElement> sl = g.getSelectedElements();
				for ( HTMLElement e : l )
				{
					if ( HTMLGrid.isCommandAllowed( e ) )
					{
						// The local writer shadows the field, so each hidden element's script is
						// captured as text instead of going to the page.
						WFRPrintWriter out = new WFRPrintWriter( this.out, false );
						HTMLHidden hidden = e.getHiddenElement();
						hidden.setPrintWriter( out );
						hidden.designJsComponent();
						_return.append( out.getSaida().trim().replaceAll( a.a(""), a.a("") ) + a.a("") );
						// For non-DB-aware selected elements, the statement adds the grid code,
						// the row number and the element's position in the selected list. For
						// example, the second selected element at row 3 yields index 1 and row 3.
						if ( !e.isDBAware() && sl.contains( e ) )
						{
							_return.append( a.a("") + e.getComponent().getCode() + a.a("") + grid.getComponent().getCode() + a.a("") + rownum
								+ a.a("") + sl.indexOf( e ) + a.a("") );
						}
					}
				}
				_return.append( events + a.a("") );
				for ( HTMLElement e : l )
				{
					if ( HTMLGrid.isCommandAllowed( e ) )
					{
						_return.append( a.a("") + e.getComponent().getCode() + a.a("") );
					}
				}
			}
			else
			{
				_return.append( events );
			}
		}
		// Both branches strip the same pattern; the base64 flag only adds one more
		// Functions.stringToJs pass over the result.
		if ( base64 )
		{
			return Functions.stringToJs( _return.toString().replaceAll( a.a(""), "" ) );
		}
		else
		{
			return _return.toString().replaceAll( a.a(""), "" );
		}
	}

	/**
	 * Example: a component X of 10 with left 200 gives 210, and after setX(50) it gives 250.
	 */
	public int getX()
	{
		if ( fX != -1 )
		{
			return fX + left;
		}
		else
		{
			return component.getX() + left;
		}
	}

	public List<Object> getErrors()
	{
		return errors;
	}

	public List<String> getOnClick()
	{
		return onClick;
	}

	/**
	 * PERMISSION access reports every element as visible. Otherwise both the user's permission and
	 * the component's own flag must allow it.
	 */
	protected boolean isVisible()
	{
		if ( htmli.getAccess() != AccessType.PERMISSION )
		{
			return accessVisible() && component.isVisible();
		}
		return true;
	}

	/**
	 * Writes one handler statement for the event type. It writes nothing when the list or the type
	 * is empty, and empty entries in the list are skipped.
	 */
	protected void doJsEvent( String type, List<String> l )
	{
		if ( l.size() > 0 && type.length() > 0 )
		{
			out.print( a.a("") + component.getCodeStr() + a.a("") + type + a.a("") );
			// A list of exactly one script gets an extra fragment printed before it.
			if ( l.size() == 1 )
			{
				out.print( a.a("") );
			}
			for ( int i = 0; i < l.size(); i++ )
			{
				if ( l.get( i ).length() > 0 )
				{
					out.print( l.get( i ) + a.a("") );
				}
			}
			out.println( a.a("") );
		}
	}

	protected String toJs( String s )
	{
		return Functions.stringToJs( s );
	}

	/**
	 * Returns null when the element was built without an interface.
	 */
	public Resources getResources()
	{
		return htmli == null ? null : htmli.getResources();
	}

	public void first() throws Exception
	{}

	/**
	 * Lookup components report their CAMPO_LISTA property. All other components report their bound
	 * fields joined by a separator, for example A, separator, B.
	 */
	public String getField()
	{
		if ( component.getType() == HTMLElement.LOOKUP )
		{
			return component.getProperty( ComponentProperty.CAMPO_LISTA );
		}
		else
		{
			String f = "";
			for ( String s : component.getFields() )
			{
				if ( f.length() > 0 )
				{
					f = f.concat( a.a("") ).concat( s );
				}
				else
				{
					f = s;
				}
			}
			return f;
		}
	}

	public String getGridField()
	{
		return component.getName();
	}

	/**
	 * Writes the input mask and validation expression statements. Multi-field components get
	 * neither, and read-only elements skip the mask but can still receive a regular expression.
	 */
	private void designJsMask() throws Exception
	{
		if ( !component.isMultipleField() )
		{
			if ( !isReadOnly() )
			{
				// A DB-aware, visible component whose data type defines a non-empty web mask takes
				// the mask from that data type instead of from the MASCARA_JS property.
				if ( component.isDBAware() && !component.getHidden()
					&& component.getDataField().getDataType().getWebMask() != null
					&& component.getDataField().getDataType().getWebMask().length() > 0 )
				{
					out.println( a.a("") + component.getCode() + a.a("")
						+ component.getDataField().getDataType().getTypeName() + a.a("") );
					out.print( a.a("") + component.getCode() + a.a("") );
					// Date fields, detected through the data type or through the SQL type DATE,
					// use the lower-cased date pattern when the type is a date mask, and the web
					// mask otherwise.
					if ( isDate() || component.getSQLTypeProperty() == java.sql.Types.DATE )
					{
						if ( component.getDataField().getDataType().isDateMask() )
						{
							out.println( a.a("") + component.getDataField().getDataType().getDatePattern().toLowerCase()
								+ a.a("") );
						}
						else
						{
							out.println( a.a("") + component.getDataField().getDataType().getWebMask() + a.a("") );
						}
					}
					else
					{
						// For non-date fields, mask type 1 selects a different statement from
						// every other mask type, with the same web mask text.
						if ( component.getDataField().getDataType().getMaskType() == 1 )
						{
							out.println( a.a("") + component.getDataField().getDataType().getWebMask() + a.a("") );
						}
						else
						{
							out.println( a.a("") + component.getDataField().getDataType().getWebMask() + a.a("") );
						}
					}
				}
				else if ( !component.getHidden() )
				{
					String mascara = component.getProperty( ComponentProperty.MASCARA_JS );
					// For the MASCARA_JS property: NUMBER, UPPERCASE, LOWERCASE and
					// NUMBER_TWO_DECIMALS substitute a built-in default when the property is
					// empty; DATE substitutes ""; FREE and unknown types write only when the
					// property is set.
					switch ( contentType )
					{
						case CONTENT_TYPE_FREE :
							if ( mascara != null && mascara.length() > 0 )
							{
								out.println( a.a("") + component.getCode() + a.a("") );
								out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							}
							break;
						case CONTENT_TYPE_NUMBER :
							if ( mascara == null || mascara.length() == 0 )
							{
								mascara = a.a("");
							}
							out.println( a.a("") + component.getCode() + a.a("") );
							out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							break;
						case CONTENT_TYPE_DATE :
							if ( mascara == null || mascara.length() == 0 )
							{
								mascara = "";
							}
							out.println( a.a("") + component.getCode() + a.a("") );
							out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							break;
						case CONTENT_TYPE_UPPERCASE :
							if ( mascara == null || mascara.length() == 0 )
							{
								mascara = a.a("");
							}
							out.println( a.a("") + component.getCode() + a.a("") );
							out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							break;
						case CONTENT_TYPE_LOWERCASE :
							if ( mascara == null || mascara.length() == 0 )
							{
								mascara = a.a("");
							}
							out.println( a.a("") + component.getCode() + a.a("") );
							out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							break;
						case CONTENT_TYPE_NUMBER_TWO_DECIMALS :
							if ( mascara == null || mascara.length() == 0 )
							{
								mascara = a.a("");
							}
							out.println( a.a("") + component.getCode() + a.a("") );
							out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							break;

						default :
							if ( mascara != null && mascara.length() > 0 )
							{
								out.println( a.a("") + component.getCode() + a.a("") );
								out.println( a.a("") + component.getCode() + a.a("") + mascara + a.a("") );
							}
							break;
					}
				}
			}
			String expReg;
			// A REGULAR_EXPRESSION property on the component takes precedence over the data type's
			// own expression.
			if ( ( expReg = component.getProperty( ComponentProperty.REGULAR_EXPRESSION ) ) != null
				&& expReg.length() > 0 )
			{
				out.println( a.a("") + component.getCode() + a.a("") + Functions.stringToJs( expReg )
					+ a.a("") );
			}
			else
				if ( component.getDataField() != null && component.getDataField().getDataType() != null
					&& component.getDataField().getDataType().getRegularExpression().length() > 0 )
			{
				out.println( a.a("") + component.getCode() + a.a("")
					+ Functions.stringToJs( component.getDataField().getDataType().getRegularExpression() ) + a.a("") );
			}
		}
	}

	public String getDescription()
	{
		return component.getDescription();
	}

	/**
	 * Permission read-only flag. It is false in PERMISSION access or when no permission was
	 * loaded.
	 */
	public boolean accessReadOnly()
	{
		boolean _return = false;
		if ( htmli.getAccess() != AccessType.PERMISSION )
		{
			if ( perm != null )
			{
				_return = perm.getReadOnly();
			}
		}
		return _return;
	}

	/**
	 * False when no action exists, so getGridCommand then emits the events without the wrapper.
	 */
	public boolean hasRuleAction()
	{
		if ( action != null )
		{
			return action.hasRuleAction();
		}
		else
		{
			return false;
		}
	}

	public boolean getGridShow()
	{
		return gridshow;
	}

	public void endDelete() throws Exception
	{}

	public int getGridWidth()
	{
		return grid_width;
	}

	public String getJsShowValue()
	{
		return toJs( getShowValue() );
	}

	public void setParentForm( HTMLForm parent )
	{
		this.parentForm = parent;
	}

	public void end() throws Exception
	{}

	public void setOffSetTop( int top )
	{
		this.top = top;
	}

	public void startModify() throws Exception
	{}

	/**
	 * Without a parent form the element is never in browse mode.
	 */
	public boolean isInBrowseMode()
	{
		if ( parentForm != null )
		{
			return parentForm.isInBrowseMode();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Restrictions are only reported in PERMISSION access, which is why designJs checks this after
	 * its PERMISSION block.
	 */
	public boolean hasRestrictions()
	{
		return htmli.getAccess() == AccessType.PERMISSION
			&& sys.getAccess().hasComRestrictions( component.getForm().getCodeStr(), component.getCodeStr() );
	}

	/**
	 * Writes one dependency statement for each other component on the same form that this
	 * element's SQL text or parameter properties refer to by name. Serie elements write none.
	 */
	public void handleComponentDependence() throws Exception
	{
		// isAssignableFrom matches when the runtime class is the named class or one of its
		// supertypes, so a subclass of HTMLGrid does not enter the grid branch.
		if ( getClass().isAssignableFrom( HTMLSerie.class ) ) {
			return;
		}
		List<String> automaticSQLs = new ArrayList<String>();
		if ( getClass().isAssignableFrom( HTMLGrid.class ) )
		{
			HTMLGrid g = ( HTMLGrid )this;
			HTMLForm f = g.getCreationForm();
			// A missing creation form, form definition or SQL yields "", which gives no
			// parameters.
			automaticSQLs.add( f == null || f.getWFRForm() == null || f.getWFRForm().getSQL() == null ? "" : f.getWFRForm().getSQL().trim() );
		}
		else if ( getClass().isAssignableFrom( HTMLDetailPanel.class ) )
		{
			HTMLDetailPanel d = ( HTMLDetailPanel )this;
			HTMLForm f = d.getCreationForm();
			automaticSQLs.add( f == null || f.getWFRForm() == null || f.getWFRForm().getSQL() == null ? "" : f.getWFRForm().getSQL().trim() );
		}
    else if ( getClass().isAssignableFrom( HTMLDualList.class ) )
    {
      HTMLDualList l = ( HTMLDualList )this;
      automaticSQLs.add( l.getSQL(ComponentProperty.SQL_PRINCIPAL) );
      automaticSQLs.add( l.getSQL(ComponentProperty.SQL_SELECIONADOS) );
    }
		else if ( getClass().isAssignableFrom( HTMLChart.class ) )
		{
			HTMLChart c = ( HTMLChart )this;
			List<HTMLSerie> l = c.getSeries();
			for ( HTMLSerie s : l )
			{
				// Charts collect the SQL property of every series, so a chart depends on every
				// component that any of its series references.
				automaticSQLs.add( s.getComponent().getProperty( ComponentProperty.SQL ).trim() );
			}
		}
		else {
			automaticSQLs.add( component.getProperty( ComponentProperty.SQL ).trim() );
		}
		// This list removes duplicates across both the SQL pass and the parameter pass, so each
		// referenced component is written at most once.
		List<String> l = new ArrayList<String>();
		for ( String s : automaticSQLs )
		{
			List<String> params;
			if ( ( params = WFRData.getParams( s ) ).size() > 0 )
			{
				for ( String p : params )
				{
					Matcher matcher = PreparedSQL.COMPONENT_PATTERN.matcher( p );
					if ( matcher.find() )
					{
						// This local name shadows the component field, which is why the lookup
						// below uses this.component.
						String component = getComponentName( matcher );
						if ( !l.contains( component ) )
						{
							WFRComponent c = this.component.getForm().getComponentByName( component );
							// A name that does not resolve on this form is skipped silently and
							// not recorded.
							if ( c != null )
							{
								l.add( component );
								out.println( a.a("") + this.component.getCode()
									+ a.a("") + c.getCode() + a.a("") );
							}
						}
					}
				}
			}
		}
		List<String> automaticParameters = new ArrayList<String>();
		if ( getClass().isAssignableFrom( HTMLGrid.class ) )
		{
			HTMLGrid g = ( HTMLGrid )this;
			String parametros = g.getComponent().getProperty( ComponentProperty.PARAMETROS );
			automaticParameters.add( parametros );
		}
		else if ( getClass().isAssignableFrom( HTMLDetailPanel.class ) )
		{
			HTMLDetailPanel d = ( HTMLDetailPanel )this;
			String parametros = d.getComponent().getProperty( ComponentProperty.PARAMETROS );
			automaticParameters.add( parametros );
		}
    else if ( getClass().isAssignableFrom( HTMLDualList.class ) )
    {
      HTMLDualList dl = ( HTMLDualList )this;
      automaticParameters.add( dl.getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL) );
      automaticParameters.add( dl.getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS) );
    }
		else if ( getClass().isAssignableFrom( HTMLTreeview.class ) )
		{
			HTMLTreeview h = ( HTMLTreeview )this;
			String parametros = h.getComponent().getProperty( ComponentProperty.PARAMETROS );
			automaticParameters.add( parametros );
		}
		for ( String automaticParameter : automaticParameters )
		{
			// Parameter strings are scanned with the Criteria pattern and group 1 holds the name;
			// every match is processed, not just the first.
			Matcher matcher = Criteria.COMPONENT_PATTERN.matcher( automaticParameter );
			while ( matcher.find() )
			{
				String componentname = matcher.group( 1 );
				if ( !l.contains( componentname ) )
				{
					WFRComponent c = component.getForm().getComponentByName( componentname );
					if ( c != null )
					{
						l.add( componentname );
						out.println( a.a("") + component.getCode() + a.a("")
							+ c.getCode() + a.a("") );
					}
				}
			}
		}
	}

	public void last() throws Exception
	{}

	/**
	 * Apart from clearing include mode and setting cancelEdit, this does nothing; subclasses add
	 * the actual save.
	 */
	public void post( boolean append, boolean modify, int mode, WFRForm instance ) throws Exception
	{
		includeMode = false;
		cancelEdit = true;
	}

	public String getGridChangeCommand( HTMLElement grid, int rownum, int column ) throws Exception
	{
		return getGridChangeCommand( grid, rownum, column, true );
	}
	
	/**
	 * Writes a statement carrying the current display value, for DB-aware components only. It
	 * prints to the field writer this.out, and the out and sql arguments are not read here.
	 */
	public void innerHTML(WFRPrintWriter out, String sql) throws Exception
  {
    if(component.isDBAware())
      this.out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
  }

	public String getGridClickCommand( HTMLElement grid, int rownum, int column ) throws Exception
	{
		return getGridClickCommand( grid, rownum, column, true );
	}

	public Integer getTabIndex()
	{
		return tabIndex;
	}

	public void setHttpServletResponse( HttpServletResponse response )
	{
		this.response = response;
	}

	/**
	 * Builds a property text with the enabled state, the read-only state and the tip. The tip is
	 * translated through the application resources for the component's form when present.
	 */
	protected String getGridJSONProperties()
	{
		String dica = component.getProperty( ComponentProperty.DICA );
		if ( dica != null && dica.length() > 0 )
		{
			dica = Functions.translate( dica, component.getForm(), sys.getApplicationResources() );
		}
		StringBuilder _return = new StringBuilder();
		_return.append(a.a(""));
		_return.append(a.a("")).append(isEnabled());
		_return.append(a.a(""));
		_return.append(a.a("")).append(isReadOnly());
		_return.append(a.a(""));
		_return.append(a.a("")).append(Functions.stringToJs(dica)).append(a.a(""));
		_return.append(a.a(""));
		return _return.toString();
	}

	public String transHTML( String str )
	{
		return Functions.stringToHTMLString( str );
	}

	/**
	 * False for multi-field components and whenever the data field or its type is missing;
	 * isNumeric and isTime follow the same rule.
	 */
	public boolean isDate()
	{
		if ( component.isMultipleField() )
		{
			return false;
		}
		if ( component.getDataFields() != null && component.getDataField() != null
			&& component.getDataField().getDataType() != null )
		{
			return component.getDataField().getDataType().isDate();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Raw counterpart of getValue that returns null, not "", when a single value is missing, and
	 * also when a ResultSet is present but the component is not DB-aware.
	 */
	public Object getObjectValue()
	{
		if ( rs != null )
		{
			if ( component.isDBAware() )
			{
				if ( component.isMultipleField() )
				{
					String[] values = new String[component.getFields().length];
					for ( int i = 0; i < component.getFields().length; i++ )
					{
						if ( data != null && ( data.hasData( rs ) ) )
						{
							try
							{
								Object o = rs.getObject( component.getFields()[i] );
								// Multi-field values are still blanked to "" before being joined,
								// so the composite never contains nulls.
								values[i] = o != null ? o.toString() : null;
							}
							catch ( Exception e )
							{
								values[i] = "";
							}
						}
						if( values[i] == null )
						{
							values[i] = "";
						}
					}
					return Functions.createCompositeValue( component.getFields(), values );
				}
				else
				{
					if ( data != null && ( data.hasData( rs ) ) )
					{
						try
						{
							return rs.getObject( component.getField() );
						}
						catch ( Exception e )
						{
							return null;
						}
					}
				}
			}
		}
		else
		{
			if ( component.isMultipleField() )
			{
				String[] _returns = new String[component.getFields().length];
				for ( int i = 0; i < component.getFields().length; i++ )
				{
					if ( data != null )
					{
						Object value;
						if ( ( value = data.getCachedValue( component.getForm(), component.getFields()[i] ) ) != null )
						{
							_returns[i] = value.toString();
						}
						else
						{
							_returns[i] = "";
						}
					}
				}
				return Functions.createCompositeValue( component.getFields(), _returns );
			}
			else
			{
				if ( data != null && data.getCachedValue( component.getForm(), component.getField() ) != null )
				{
					return data.getCachedValue( component.getForm(), component.getField() );
				}
			}
		}
		return null;
	}

	/**
	 * Example: a component Y of 40 with top 100 gives 140, and after setY(10) it gives 110.
	 */
	public int getY()
	{
		if ( fY != -1 )
		{
			return fY + top;
		}
		else
		{
			return component.getY() + top;
		}
	}

	/**
	 * Sets the named field on the first component of this form bound to it, and returns whether
	 * this element's value changed. Components are found through the form's field-group map, keyed
	 * by field name, a separator and the form code.
	 */
	public boolean setValue( String field, String value ) throws Exception
	{
		Object oldValue = getValue();
		List<WFRComponent> components;
		if ( ( components = component.getForm().getComponentsGroupByField2().get( field + a.a("") + component.getForm().getCode() ) ) != null
			&& components.size() > 0 )
		{
			// A value with this prefix is split into parts: part 1 is Base64-decoded into SQL, and
			// its placeholder is replaced by part 2 or removed when there are only two parts.
			if ( value.startsWith( a.a("") ) )
			{
				String[] states = value.split( a.a("") );
				String sql = Base64Decoder.decode( states[1] );
				if ( states.length > 2 )
				{
					sql = sql.replaceAll( a.a(""), states[2] );
				}
				else
				{
					sql = sql.replaceAll( a.a(""), "" );
				}
				// This local rs shadows the field. The query result is closed in the finally block
				// even when reading fails, and a query without rows yields "".
				ResultSet rs = null;
				try
				{
					rs = data.connection().getResultSet( sql, 1 );
					value = "";
					if ( rs.next() )
					{
						value = rs.getString( 1 );
					}
				}
				finally
				{
					DBConnection.close( rs );
				}
			}
			else if ( value.equals( a.a("") ) )
			{
				// Here rs is the element's own ResultSet again; the value becomes the MD5 string
				// of one of its columns with a fixed suffix.
				value = Functions.MD5AsString( rs.getString( a.a("") ) + a.a("") );
			}
			for ( WFRComponent c : components )
			{
				WFRField f;
				if ( ( f = c.getDataField( field ) ) != null )
				{
					// The text is converted by the field's data type. It is written to the row
					// only when a current row exists, and to the WFRData cache only when there is
					// no ResultSet.
					Object updateValue = f.getDataType().getUpdateObjectValue( value );
					if ( rs != null )
					{
						if ( data.hasData( rs ) )
						{
							f.getDataType().updateObjectResultSet( field, updateValue, rs );
						}
					}
					else
					{
						data.setCachedValue( c.getForm(), field, updateValue );
					}
					// only the first component bound to the field is updated
					break;
				}
			}
		}
		// The comparison uses getValue before and after, so a write that lands on no row reports
		// no change.
		return !oldValue.equals( getValue() );
	}

	/**
	 * With a font set, this writes the family, size, bold, italic, underline and strikeout flags,
	 * the component color or a fixed fallback, and the font color. Without a font, it writes only
	 * a non-empty component color.
	 */
	protected void setDecoration()
	{
		if ( component.getFont() != null )
		{
			out.print( a.a("") + component.getCode() + a.a("") );
			out.print( a.a("") + ( component.getFont().FONT.length() > 0 ? component.getFont().FONT : "" ) + a.a("") );
			out.print( a.a("") + ( component.getFont().SIZE.length() > 0 ? component.getFont().SIZE : "" ) + a.a("") );
			out.print( component.getFont().BOLD + a.a("") );
			out.print( component.getFont().ITALIC + a.a("") );
			out.print( component.getFont().UNDERLINE + a.a("") );
			out.print( component.getFont().STRIKEOUT + a.a("") );
			if ( component.getColor() != null )
			{
				out.print( a.a("") + ( component.getColor().length() > 0 ? component.getColor() : "" ) + a.a("") );
			}
			else
			{
				out.print( a.a("") );
			}
			out.print( a.a("") + ( component.getFont().COLOR.length() > 0 ? component.getFont().COLOR : "" ) + a.a("") );
			out.println( a.a("") );
		}
		else if ( component.getColor() != null && component.getColor().length() > 0 )
		{
			out.print( a.a("") + component.getCode() + a.a("") );
			out.print( a.a("") + component.getColor() + a.a("") );
			out.println( a.a("") );
		}
	}

	public void setY( int y )
	{
		fY = y;
	}

	protected int getContentType()
	{
		return contentType;
	}

	/**
	 * Repaints through innerHTML using a wrapper around the current writer and empty SQL, so
	 * overriding innerHTML also changes refresh.
	 */
	public void refresh() throws Exception
	{
		innerHTML( new WFRPrintWriter( out ), "" );
	}

	/**
	 * Permission visibility flag. It is true in PERMISSION access or when no permission was
	 * loaded.
	 */
	public boolean accessVisible()
	{
		boolean _return = true;
		if ( htmli.getAccess() != AccessType.PERMISSION )
		{
			if ( perm != null )
			{
				_return = perm.getVisible();
			}
		}
		return _return;
	}

	public List<String> getOnChange()
	{
		return onChangeIsolated;
	}

	/**
	 * Returns the first non-null capture among groups 1 to 4 of the component pattern, or null
	 * when all four are null.
	 */
	private String getComponentName( Matcher matcher )
	{
		String component;
		if ( ( component = matcher.group( 1 ) ) == null )
		{
			if ( ( component = matcher.group( 2 ) ) == null )
			{
				if ( ( component = matcher.group( 3 ) ) == null )
				{
					component = matcher.group( 4 );
				}
			}
		}
		return component;
	}

	public void include( boolean append ) throws Exception
	{
		this.includeMode = true;
	}

	/**
	 * Concatenates the non-empty scripts, each followed by a separator. An empty list returns a
	 * fixed string instead of "".
	 */
	protected String getJsEvent( List<String> _events )
	{
		if ( _events.size() > 0 )
		{
			StringBuffer _return = new StringBuffer();
			for ( int i = 0; i < _events.size(); i++ )
			{
				if ( _events.get( i ).length() > 0 )
				{
					_return.append( _events.get( i ) + a.a("") );
				}
			}
			return _return.toString();
		}
		else
		{
			return a.a("");
		}
	}

	public String getOldShowValue()
	{
		return getShowValue( 2 );
	}

	/**
	 * Builds the constructor-style statement from the code, the runtime simple class name, the
	 * system, form and component codes, the position, the size, and the escaped description and
	 * display value. Overriding getX, getY, getWidth, getHeight or getShowValue changes what is
	 * written.
	 */
	protected String getDefaultScript()
	{
		StringBuilder _return = new StringBuilder();
		_return.append( a.a("") ).append( component.getCode() ).append( a.a("") ).append( this.getClass().getSimpleName() )
			.append( a.a("") );
		_return.append( component.getForm().getSystem().getCode() ).append( a.a("") );
		_return.append( component.getForm().getCode() ).append( a.a("") );
		_return.append( component.getCode() ).append( a.a("") );
		_return.append( getX() ).append( a.a("") );
		_return.append( getY() ).append( a.a("") );
		_return.append( getWidth() ).append( a.a("") );
		_return.append( getHeight() ).append( a.a("") );
		_return.append( Functions.stringToJs( component.getDescription() ) ).append( a.a("") );
		_return.append( getJsShowValue() ).append( a.a("") );
		_return.append( a.a("") );
		return _return.toString();
	}

	/**
	 * Entry point for rendering one component. Failures are stored in errors as HTMLError and
	 * logged instead of being rethrown, so the caller continues with the next component.
	 */
	public final void designJsComponent() throws Exception
	{
		tini = System.currentTimeMillis();
		try
		{
			// An element that requires a bound query field fails when its component is not
			// DB-aware.
			if ( dBAware && !component.isDBAware() )
			{
				throw new WFRException( ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD );
			}
			designJs();
		}
		catch ( Exception e )
		{
			HTMLError _return = new HTMLError();
			_return.COMPONENT = component;
			_return.ELEMENT = this;
			_return.FORM = component.getForm();
			_return.EXCEPTION = e;
			errors.add( _return );
			logger.error( htmli.getUser(), sys.getCode(), e );
		}
	}

	public void absolute( int pos ) throws Exception
	{}

	public boolean isNumeric()
	{
		if ( component.isMultipleField() )
		{
			return false;
		}
		if ( component.getDataFields() != null && component.getDataField() != null
			&& component.getDataField().getDataType() != null )
		{
			return component.getDataField().getDataType().isNumeric();
		}
		else
		{
			return false;
		}
	}

	/**
	 * When the security setting removes invisible fields and the permission hides this one,
	 * designJs writes nothing for it.
	 */
	public boolean securityPermissionRemoveInvisibleFields()
	{
		return sys.getSecurityProperties().permissionRemoveInvisibleFields() && !accessVisible();
	}

	public String getJsValue()
	{
		return toJs( getValue().toString() );
	}

	public void addOnChange( String str )
	{
		onChange.add( str );
	}

	/**
	 * Unlike doJsEvent, this has no single-script prefix, and it still writes a statement when the
	 * list or the type is empty.
	 */
	protected void doInnerJsEvent( String type, List<String> l )
	{
		if ( l.size() > 0 && type.length() > 0 )
		{
			out.print( a.a("") + component.getCodeStr() + a.a("") + type + a.a("") );
			for ( int i = 0; i < l.size(); i++ )
			{
				if ( l.get( i ).length() > 0 )
				{
					out.print( l.get( i ) + a.a("") );
				}
			}
			out.println( a.a("") );
		}
		else
		{
			out.print( a.a("") + component.getCodeStr() + a.a("") + type + a.a("") );
		}
	}

	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Reads the row's previous values through WFRResultSet.getOldObject. Without a ResultSet only
	 * the cache exists, so the current cached value is returned.
	 */
	public Object getOldObjectValue()
	{
		Object _return = null;
		if ( rs != null )
		{
			if ( component.isDBAware() )
			{
				if ( !component.isMultipleField() )
				{
					if ( data != null && ( data.hasData( rs ) ) )
					{
						try
						{
							Object o = WFRResultSet.class.cast( rs ).getOldObject( component.getField() );
							_return = o;
						}
						catch ( Exception e )
						{
							_return = "";
						}
					}
				}
				else
				{
					String[] values = new String[component.getFields().length];
					for ( int i = 0; i < component.getFields().length; i++ )
					{
						if ( data != null && ( data.hasData( rs ) ) )
						{
							try
							{
								Object value = WFRResultSet.class.cast( rs ).getOldObject( component.getFields()[i] );
								values[i] = value != null ? value.toString() : null;
							}
							catch ( Exception e )
							{
								values[i] = "";
							}
						}
						// Null or empty old values of a multi-field component become "" before
						// being joined.
						if( values[i] == null  || values[i].length() == 0)
						{
							values[i] = "";
						}
					}
					_return = Functions.createCompositeValue( component.getFields(), values );
				}
			}
		}
		else
		{
			if ( !component.isMultipleField() )
			{
				if ( data != null && data.getCachedValue( component.getForm(), component.getField() ) != null )
				{
					_return = data.getCachedValue( component.getForm(), component.getField() );
				}
			}
			else
			{
				String[] _returns = new String[component.getFields().length];
				for ( int i = 0; i < component.getFields().length; i++ )
				{
					if ( data != null )
					{
						Object value;
						if ( ( value = data.getCachedValue( component.getForm(), component.getFields()[i] ) ) != null )
						{
							_returns[i] = value.toString();
						}
						else
						{
							_returns[i] = "";
						}
					}
				}
				_return = Functions.createCompositeValue( component.getFields(), _returns );
			}
		}
		return _return;
	}

	public void setGridShow( boolean show )
	{
		gridshow = show;
	}

	public void setPrintWriter( PrintWriter out )
	{
		this.out = out;
	}

	/**
	 * Leaves include mode and marks the edit as cancelled; error() and post() do the same.
	 */
	public void cancel() throws Exception
	{
		includeMode = false;
		cancelEdit = true;
	}

	/**
	 * Converts the text through the data type and writes it to the current row when a ResultSet is
	 * present, or to the WFRData cache otherwise. Returns whether getValue changed.
	 */
	public boolean setValue( String value ) throws Exception
	{
		if ( !component.isMultipleField() )
		{
			Object oldValue = getValue();
			Object updateValue = component.getDataField().getDataType().getUpdateObjectValue( value );
			if ( rs != null )
			{
				if ( data.hasData( rs ) )
				{
					component.getDataField().getDataType().updateObjectResultSet( component.getField(), updateValue, rs );
				}
			}
			else
			{
				data.setCachedValue( component.getForm(), component.getField(), updateValue );
			}
			return !oldValue.equals( getValue() );
		}
		else
		{
			String oldValue = getValue().toString();
			// A composite value is split into a map by field name; a field missing from the map
			// passes null to its data type.
			Map<String, String> values = Functions.extractCompositeValue( value );
			for ( String field : component.getFields() )
			{
				Object updateValue = component.getDataField( field ).getDataType().getUpdateObjectValue( values.get( field ) );
				if ( rs != null )
				{
					if ( data.hasData( rs ) )
					{
						component.getDataField( field ).getDataType().updateObjectResultSet( field, updateValue, rs );
					}
				}
				else
				{
					// In cache mode, non-empty parts are stored as the type's update text while
					// empty or null parts are stored as they are. With a ResultSet the converted
					// object is written instead.
					if( !( values.get( field ) == null || values.get( field ).equals( "" ) ) )
					{
						values.put( field, component.getDataField( field ).getDataType().getUpdateValue( values.get( field ), true, false ) );
					}
					data.setCachedValue( component.getForm(), field, values.get( field ) );
				}
			}
			return !oldValue.equals( getValue().toString() );
		}
	}

	public int getHeight()
	{
		return component.getHeight();
	}

	protected void setDiv( String div ) throws Exception
	{
		this.div = div;
	}

	public void setReadOnly( boolean readonly )
	{
		forceReadonly = readonly;
	}

	public void edit() throws Exception
	{}

	/**
	 * Same precedence as setZIndexJS, with 0 as the final fallback. A non-numeric ORDEM property
	 * throws NumberFormatException.
	 */
	public int getZIndex()
	{
		if ( fzIndex != -1 )
		{
			return fzIndex;
		}
		else
		{
			String orden;
      if( ( orden = component.getProperty( ComponentProperty.ORDEM ) ) != null && !orden.equals( "" ) )
			{
				return Integer.parseInt( orden );
			}
			else
			{
				return 0;
			}
		}
	}

	public void setZIndex( int z )
	{
		fzIndex = z;
	}

	/**
	 * Orders elements by tabIndex, which the constructor offsets by 1000 per tab.
	 */
	public int compareTo( HTMLElement h )
	{
		return tabIndex.compareTo( h.getTabIndex() );
	}

  public boolean isReport()
  {
    return report;
  }

	/**
	 * Enabled only when both the permission and the component allow it; PERMISSION access always
	 * counts as enabled.
	 */
	protected boolean isEnabled()
	{
		boolean _return;
		if ( htmli.getAccess() != AccessType.PERMISSION )
		{
			_return = accessEnabled() && component.isEnabled();
		}
		else
		{
			_return = true;
		}
		return _return;
	}

	/**
	 * Prefixes the error with the form description and code and the component description and
	 * code, taken from one message template; showError throws the result.
	 */
	protected String formatError( String error )
	{
		return Functions.formatMessage( a.a(""),
			component.getForm().getDescription(),
			component.getForm().getCodeStr(),
			component.getDescription(),
			component.getCodeStr(),
			error );
	}

	protected String getDiv()
	{
		return div;
	}

	public String getGridClickCommand( HTMLElement grid, int rownum, int column, boolean base64 ) throws Exception
	{
		return getGridCommand( grid, onClick, rownum, column, base64 );
	}

	public String getShowValue()
	{
		return getShowValue( 1 );
	}

	public void setTabIndex( int tabIndex )
	{
		this.tabIndex = new Integer( tabIndex );
	}

	public void setX( int x )
	{
		this.fX = x;
	}

	public void setResultSet( ResultSet rs )
	{
		this.rs = rs;
	}

	public void next() throws Exception
	{}

	/**
	 * tabable can only be narrowed here: isTabable is consulted only while the flag is true, and
	 * the value written with the div is the final one.
	 */
	public void designJsInit( String div ) throws Exception
	{
		if ( tabable )
		{
			this.tabable = isTabable();
		}
		out.println( a.a("") + component.getCode() + a.a("") + div + a.a("") + tabable + a.a("") );
	}

	public boolean isDBAware()
	{
		return component.isDBAware();
	}

	public final void designJsComponent( boolean tabable ) throws Exception
	{
		// The AND makes a false argument stick for the element's lifetime; later calls with true
		// cannot restore it.
		this.tabable &= tabable;
		designJsComponent();
	}

	public void designJsObject() throws Exception
	{
		out.println( getDefaultScript() );
	}

	public boolean isTime()
	{
		if ( component.isMultipleField() )
		{
			return false;
		}
		if ( component.getDataFields() != null && component.getDataField() != null
			&& component.getDataField().getDataType() != null )
		{
			return component.getDataField().getDataType().isTime();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes the component's full client script. Manager-only and root-only components are skipped
	 * for other users, as are invisible fields that security removes.
	 */
	public final void designJs( boolean initDiv ) throws Exception
	{
		if ( component.onlyManager() && !htmli.isManager() )
		{
			return;
		}
		if ( component.onlyRootManager() && !htmli.isRootManager() )
		{
			return;
		}
		if ( securityPermissionRemoveInvisibleFields() )
		{
			return;
		}
		designJsObject();
		// processEvents runs after the object script and before the handlers are written. Because
		// it appends, rendering the same element twice writes each action twice.
		processEvents();
		doJsEvent( a.a(""), onClick );
		doJsEvent( a.a(""), onKeyPress );
		doJsEvent( a.a(""), onDblClick );
		doJsEvent( a.a(""), onChange );
		doJsEvent( a.a(""), onBlur );
		doJsEvent( a.a(""), onFocus );
		if ( component.getDependence() && !isReadOnly() )
		{
			out.println( a.a("") + component.getCode() + a.a("") );
		}
		// Required is flagged only for visible DB-aware components whose value is not an
		// auto-increment placeholder, which the database fills in later.
		if ( component.isDBAware() && !component.getHidden() && component.isRequired() ) {
			if( !( getObjectValue() instanceof Criteria.AutoincValue ) )
			{
				out.println( a.a("") + component.getCode() + a.a("") );
			}
		}
		if ( isReadOnly() )
		{
			out.println( a.a("") + component.getCode() + a.a("") );
		}
		if ( !isVisible() )
		{
			out.println( a.a("") + component.getCode() + a.a("") );
		}
		if ( !isEnabled() )
		{
			out.println( a.a("") + component.getCode() + a.a("") );
		}
		if ( isReport() )
		{
		  out.println( a.a("") + component.getCode() + a.a("") );
		}
		if ( component.isDBAware() )
		{
      String fields = null;
      // With formRemoveDBName set, a fixed text replaces the real column names in the page.
      if( sys.getSecurityProperties().formRemoveDBName() )
      {
        fields = a.a("");
      }
			else
      {
			fields = "";
			for ( String s : component.getFields() )
			{
				if ( fields.length() > 0 )
				{
					fields = fields.concat( a.a("") ).concat( s );
				}
				else
				{
					fields = s;
				}
			}
      }
			out.println( a.a("") + component.getCode() + a.a("") + fields
				+ a.a("") );
			if ( !component.isMultipleField() )
			{
				// Single-field DB-aware components get the CPF or CNPJ statements when the data
				// type name matches, or when the matching property test passes.
				if ( component.getDataField().getDataType().getType().compareToIgnoreCase( a.a("") ) == 0
					|| component.getProperty( ComponentProperty.CPF ).equalsIgnoreCase( "" ) )
				{
					out.println( a.a("") + component.getCode() + a.a("") );
				}
				if ( component.getDataField().getDataType().getType().compareToIgnoreCase( a.a("") ) == 0
					|| component.getProperty( ComponentProperty.CNPJ ).equalsIgnoreCase( "" ) )
				{
					out.println( a.a("") + component.getCode() + a.a("") );
				}
			}
		}
		else
		{
			if ( component.getProperty( ComponentProperty.CPF ).equalsIgnoreCase( "" ) )
			{
				out.println( a.a("") + component.getCode() + a.a("") );
			}
			if ( component.getProperty( ComponentProperty.CNPJ ).equalsIgnoreCase( "" ) )
			{
				out.println( a.a("") + component.getCode() + a.a("") );
			}
		}
		out.println( a.a("") + component.getCode() + a.a("") + component.getName()
			+ a.a("") );
		setDecoration();
		designJsMask();
		if ( htmli.getAccess() == AccessType.PERMISSION )
		{
			out.println( a.a("") + component.getCode() + a.a("")
				+ ( htmli.getAccess() == AccessType.PERMISSION ) + a.a("") );
		}
		if ( hasRestrictions() )
		{
			out.println( a.a("") + component.getCode() + a.a("") + hasRestrictions()
				+ a.a("") );
		}
		setZIndexJS();
		// Elapsed milliseconds since tini. Through designJsComponent this measures this render
		// only; a direct designJs call measures from construction.
		if ( htmli.getAccess() == AccessType.DEVELOPMENT )
		{
			out.println( a.a("") + component.getCode() + a.a("")
				+ ( System.currentTimeMillis() - tini ) + a.a("") );
		}
		// initDiv gates both the init statement and the dependency pass. designJs() passes true.
		if ( initDiv )
		{
			designJsInit( getDiv() );
		}
		String dica;
		if ( ( dica = component.getProperty( ComponentProperty.DICA ) ) != null && dica.length() > 0 )
		{
			dica = Functions.translate( dica, component.getForm(), sys.getApplicationResources() );
			out.println( a.a("") + component.getCode() + a.a("")
				+ Functions.stringToJs( dica, false ) + a.a("") );
		}
		if ( initDiv )
		{
			handleComponentDependence();
		}
	}

	protected void showError( String error ) throws Exception
	{
		throw new Exception( formatError( error ) );
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return this;
	}

	public boolean accessEnabled()
	{
		boolean _return = true;
		if ( htmli.getAccess() != AccessType.PERMISSION )
		{
			if ( perm != null )
			{
				_return = perm.getEnabled();
			}
		}
		return _return;
	}

	public void error() throws Exception
	{
		includeMode = false;
		cancelEdit = true;
	}

	public List<String> getOnKeyPress()
	{
		return onKeyPress;
	}

	/**
	 * Old value as text, formatted with each data type's date-time pattern. Without a ResultSet it
	 * falls back to the cached current value.
	 */
	public Object getOldValue()
	{
		Object _return = "";
		if ( rs != null )
		{
			if ( component.isDBAware() )
			{
				if ( !component.isMultipleField() )
				{
					if ( data != null && ( data.hasData( rs ) ) )
					{
						try
						{
							_return = WFRResultSet.class.cast( rs ).getOldString( component.getField(),
								component.getDataField().getDataType().getDateTimePattern() );
						}
						catch ( Exception e )
						{
							_return = "";
						}
					}
					if( _return == null )
					{
						_return = "";
					}
				}
				else
				{
					String[] _returns = new String[component.getFields().length];
					for ( int i = 0; i < component.getFields().length; i++ )
					{
						if ( data != null && ( data.hasData( rs ) ) )
						{
							try
							{
								// Multi-field components use the pattern of the data field at the
								// same index, so getFields and getDataFields must align.
								_returns[i] = WFRResultSet.class.cast( rs ).getOldString( component.getFields()[i],
									component.getDataFields()[i].getDataType().getDateTimePattern() );
							}
							catch ( Exception e )
							{
								_returns[i] = "";
							}
						}
						if( _returns[i] == null || _returns[i].length() == 0 )
						{
							_returns[i] = "";
						}
					}
					_return = Functions.createCompositeValue( component.getFields(), _returns );
				}
			}
		}
		else
		{
			if ( !component.isMultipleField() )
			{
				if ( data != null && data.getCachedValue( component.getForm(), component.getField() ) != null )
				{
					_return = data.getCachedValue( component.getForm(), component.getField() );
				}
			}
			else
			{
				String[] _returns = new String[component.getFields().length];
				for ( int i = 0; i < component.getFields().length; i++ )
				{
					if ( data != null )
					{
						Object value;
						if ( ( value = data.getCachedValue( component.getForm(), component.getFields()[i] ) ) != null )
						{
							_returns[i] = value.toString();
						}
						else
						{
							_returns[i] = "";
						}
					}
				}
				_return = Functions.createCompositeValue( component.getFields(), _returns );
			}
		}
		return _return;
	}

	public void delete( boolean detail, Int recCount, WFRForm instance ) throws Exception
	{}

  public void setReport( boolean _report )
  {
    this.report = _report;
  }

	public void setHttpServletRequest( HttpServletRequest request )
	{
		this.request = request;
	}

	// type 1 reads the current value, any other type the old value
	private String getShowValue( int type )
	{
		// Display text, masked by the data type and trimmed; "" when there is no row, on error, or
		// for a non-DB-aware component with a ResultSet.
		Object _return = "";
		if ( rs != null )
		{
			if ( component.isDBAware() )
			{
				if ( !component.isMultipleField() )
				{
					if ( data != null && ( data.hasData( rs ) ) )
					{
						try
						{
							Object o;
							if ( type == 1 )
							{
								// Binary columns are turned into text with new String(bytes),
								// which uses the platform default charset, before masking.
								if ( WFRData.isBinary( rs, component.getField() ) )
								{
									o = new String( rs.getBytes( component.getField() ) );
								}
								else
								{
									o = rs.getObject( component.getField() );
								}
							}
							else
							{
								o = WFRResultSet.class.cast( rs ).getOldObject( component.getField() );
							}
							_return = component.getDataField().getDataType().getMaskedValue( o );
						}
						catch ( Exception e )
						{
							_return = "";
						}
					}
					if( _return == null )
					{
						_return = "";
					}
				}
				else
				{
					String[] _returns = new String[component.getFields().length];
					// The multi-field branch reads every column without checking WFRData.hasData;
					// any read error blanks only that part.
					for ( int i = 0; i < component.getFields().length; i++ )
					{
						try
						{
							Object o;
							if ( type == 1 )
							{
								if ( WFRData.isBinary( rs, component.getFields()[i] ) )
								{
									o = new String( rs.getBytes( component.getFields()[i] ) );
								}
								else
								{
									o = rs.getObject( component.getFields()[i] );
								}
							}
							else
							{
								o = WFRResultSet.class.cast( rs ).getOldObject( component.getFields()[i] );
							}
							_returns[i] = component.getDataFields()[i].getDataType().getMaskedValue( o );
						}
						catch ( Exception e )
						{
							_returns[i] = "";
						}
					}
					_return = Functions.createCompositeValue( component.getFields(), _returns );
				}
			}
		}
		else
		{
			if ( !component.isMultipleField() )
			{
				Object value;
				if ( data != null && ( value = data.getCachedValue( component.getForm(), component.getField() ) ) != null )
				{
					// Cached values are masked only for DB-aware components; others are shown with
					// toString.
					if ( component.isDBAware() )
					{
						_return = component.getDataField().getDataType().getMaskedValue( value );
					}
					else
					{
						_return = value.toString();
					}
				}
			}
			else
			{
				String[] _returns = new String[component.getFields().length];
				for ( int i = 0; i < component.getFields().length; i++ )
				{
					Object value;
					if ( data != null )
					{
						if ( ( value = data.getCachedValue( component.getForm(), component.getFields()[i] ) ) != null )
						{
							if ( component.isDBAware() )
							{
								_returns[i] = component.getDataField( component.getFields()[i] ).getDataType().getMaskedValue(
									value );
							}
							else
							{
								_returns[i] = value.toString();
							}
						}
						else
						{
							_returns[i] = "";
						}
					}
				}
				_return = Functions.createCompositeValue( component.getFields(), _returns );
			}
			if( _return == null )
			{
				_return = "";
			}
		}
		// Components flagged crypt never expose their value here; a fixed string is returned in
		// its place.
		return component.isCrypt() ? a.a("") : ( ( String )_return ).trim();
	}

	public void addOnKeyPress( String str )
	{
		onKeyPress.add( str );
	}

}
