/*
 * Builds one TeeChart series for a chart component and fills it with points. designSerie picks the
 * series class from the chart-type property and applies the stacking disposition. The matching
 * fillChart overload then sets visual properties and calls a plotChart overload, which walks a
 * result set once and adds one point per row. Rows come either from the component's SQL or from a
 * flow whose returned List or Map is loaded into an in-memory row set; that flow path also
 * rewrites the component's field properties to fixed column names so the plotting loops read those
 * columns. Every plotChart closes its cursor in finally.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.DateTime;
import com.steema.teechart.Rectangle;
import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.DashStyle;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendItemCoordinates;
import com.steema.teechart.legend.LegendResolver;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;
import com.steema.teechart.styles.Area;
import com.steema.teechart.styles.Bar;
import com.steema.teechart.styles.Bubble;
import com.steema.teechart.styles.CustomStack;
import com.steema.teechart.styles.FastLine;
import com.steema.teechart.styles.Gantt;
import com.steema.teechart.styles.HorizArea;
import com.steema.teechart.styles.HorizBar;
import com.steema.teechart.styles.HorizLine;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.MarksStyle;
import com.steema.teechart.styles.MultiAreas;
import com.steema.teechart.styles.MultiBars;
import com.steema.teechart.styles.Pie;
import com.steema.teechart.styles.PointerStyle;
import com.steema.teechart.styles.Series;
import com.steema.teechart.styles.SeriesPointer;
import com.steema.teechart.styles.ValueList;
import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLSerie extends HTMLElement {
	private static final long serialVersionUID = 2748977133443478746L;

	/**
	 * Disposition codes read from DISPOSICAO; they are looked up in the stacking maps below.
	 * LEGEND to XY (5 to 10) double as marks-content codes in setMarks, where 1 to 4 mean the
	 * LABEL* styles.
	 */
	public static final int SIDEALL = 1;

	public static final int STACKED = 2;

	public static final int SELFSTACK = 3;

	public static final int SIDE = 4;

	public static final int LEGEND = 5;

	public static final int PERCENT = 6;

	public static final int PERCENTTOTAL = 7;

	public static final int VALUE = 8;

	public static final int XVALUE = 9;

	public static final int XY = 10;

	public static final int LABEL = 1;

	public static final int LABELPERCENT = 2;

	public static final int LABELPERCENTTOTAL = 3;

	public static final int LABELVALUE = 4;

	/**
	 * Plot-type codes for TIPO_PLOTAGEM: PEN draws a styled line, and any other value draws
	 * rectangle pointers instead.
	 */
	public static final int PEN = 1;

	public static final int DOTS = 2;

	/**
	 * Data-source codes for ORIGEM_DADOS: RESULTSET runs the component's SQL, FLOW runs the flow
	 * named in NOME_FLUXO.
	 */
	public static final int RESULTSET = 1;

	public static final int FLOW = 2;

	/**
	 * Owning chart, read by plotChart(Series) to name the chart in error messages; it must be set
	 * through setHtmlChart before a generic series with rows is plotted.
	 */
	public HTMLChart htmlChart = null;

	/**
	 * Fixed column names for row sets built from flow results; the *ResultSet(int, Criteria)
	 * methods also write them into the component's field properties so the plotting code reads
	 * these columns.
	 */
	private static final String TASK_FIELD = "TaskField";

	private static final String START_DATE_FIELD = "StartDateField";

	private static final String END_DATE_FIELD = "EndDateField";

	private static final String NEXT_TASK_FIELD = "NextTaskField";

	private static final String VALUE_FIELD = "ValueField";

	private static final String LABEL_FIELD = "LabelField";

	private static final String Y_VALUE_FIELD = "YValueField";

	private static final String RADIUS_FIELD = "RadiusField";

	/**
	 * Disposition code to bar stacking. The constant names differ from the TeeChart values they
	 * map to (code 1 gives MultiBars.SIDE, code 4 gives NONE, code 6 gives SIDEALL), so the map,
	 * not the names, decides the result. Codes absent from a map leave the series default
	 * untouched.
	 */
	private static final Map<Integer, MultiBars> BAR_STACK_MAPPING = new HashMap<Integer, MultiBars>(6);

	/**
	 * Disposition code to line stacking: 2 stacks, 4 none, 5 stacks to 100 percent, 7 overlaps; 1,
	 * 3 and 6 are not mapped for lines.
	 */
	private static final Map<Integer, CustomStack> LINE_STACK_MAPPING = new HashMap<Integer, CustomStack>(4);

	/**
	 * Disposition code to area stacking; only 2, 4 and 5 are mapped.
	 */
	private static final Map<Integer, MultiAreas> AREA_STACK_MAPPING = new HashMap<Integer, MultiAreas>(3);

	/**
	 * Bubble style code from ESTILO_BOLHA to the pointer shape used by
	 * setSeriesProperties(Bubble).
	 */
	private static final Map<Integer, PointerStyle> BUBBLE_STACK_MAPPING = new HashMap<Integer, PointerStyle>();

	/**
	 * Event entries for the series plot event, filled elsewhere and handed to both processEvents
	 * and doJsEvent; starts empty in the constructor.
	 */
	protected List<String> onPlotSerie;

	static {
		// mapeia o valor da propriedade de disposição para o empilhamento do TeeChart
		BAR_STACK_MAPPING.put(SIDEALL, MultiBars.SIDE);
		// Example: DISPOSICAO 2 on a Bar resolves to MultiBars.STACKED through setDisposition.
		BAR_STACK_MAPPING.put(STACKED, MultiBars.STACKED);
		BAR_STACK_MAPPING.put(SELFSTACK, MultiBars.SELFSTACK);
		BAR_STACK_MAPPING.put(SIDE, MultiBars.NONE);
		BAR_STACK_MAPPING.put(5, MultiBars.STACKED100);
		BAR_STACK_MAPPING.put(6, MultiBars.SIDEALL);

		LINE_STACK_MAPPING.put(STACKED, CustomStack.STACK);
		LINE_STACK_MAPPING.put(SIDE, CustomStack.NONE);
		LINE_STACK_MAPPING.put(5, CustomStack.STACK100);
		LINE_STACK_MAPPING.put(PERCENTTOTAL, CustomStack.OVERLAP);

		AREA_STACK_MAPPING.put(STACKED, MultiAreas.STACKED);
		AREA_STACK_MAPPING.put(SIDE, MultiAreas.NONE);
		AREA_STACK_MAPPING.put(5, MultiAreas.STACKED100);

		BUBBLE_STACK_MAPPING.put(1, PointerStyle.RECTANGLE);
		BUBBLE_STACK_MAPPING.put(2, PointerStyle.CIRCLE);
		BUBBLE_STACK_MAPPING.put(3, PointerStyle.TRIANGLE);
		BUBBLE_STACK_MAPPING.put(4, PointerStyle.DOWNTRIANGLE);
		BUBBLE_STACK_MAPPING.put(5, PointerStyle.CROSS);
		BUBBLE_STACK_MAPPING.put(6, PointerStyle.DIAGCROSS);
		BUBBLE_STACK_MAPPING.put(7, PointerStyle.STAR);
		BUBBLE_STACK_MAPPING.put(8, PointerStyle.DIAMOND);
		BUBBLE_STACK_MAPPING.put(9, PointerStyle.SMALLDOT);
		BUBBLE_STACK_MAPPING.put(10, PointerStyle.NOTHING);
		BUBBLE_STACK_MAPPING.put(11, PointerStyle.LEFTTRIANGLE);
		BUBBLE_STACK_MAPPING.put(12, PointerStyle.RIGHTTRIANGLE);
		BUBBLE_STACK_MAPPING.put(12, PointerStyle.POLISHEDSPHERE);
	}

	/**
	 * setSeriesProperties receives a Gantt, and no Gantt overload of it is shown, so the closest
	 * supertype overload applies; plotChart(Gantt) reads the task and date columns.
	 */
	public void fillChart(Gantt series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	/**
	 * Flow data source for bars and pies. Before running the flow it points the label and value
	 * field properties at LabelField and ValueField. A Map result becomes one [key, value] row per
	 * entry, and a non-empty List of rows is loaded as VARCHAR label plus DOUBLE value. An empty
	 * result, a non-collection or a null from a missing flow name falls back to the component's
	 * SQL, and because the properties stay rewritten, that SQL result is then read by the same
	 * fixed column names.
	 */
	private ResultSet getBarAndPieResultSet(int newSourceFlow, Criteria criteria) throws Exception, SQLException {
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);

		Object value = executeGetDataListRule(newSourceFlow, criteria);
		if ((value instanceof Map<?, ?>) || (value instanceof List<?>)) {
			if (value instanceof Map<?, ?>) {
				Map<Object, Object> map = Map.class.cast(value);
				List<List<Object>> list;
				if (map.size() == 0) {
					list = Collections.emptyList();
				} else {
					list = new ArrayList<List<Object>>(map.size());

					// Example: a map {"A"=3, "B"=5} becomes the rows ["A", 3] and ["B", 5], read
					// later as LabelField and ValueField; row order follows the map's key
					// iteration order.
					for (Object obj : map.keySet()) {
						List<Object> row = new ArrayList<Object>(2);

						row.add(obj);
						row.add(map.get(obj));

						list.add(row);
					}

					// The map returned by the flow is emptied once it has been copied, so the
					// caller's map does not keep the entries.
					map.clear();
				}

				value = list;
			}

			if (value instanceof List<?>) {
				List<List<Object>> list = List.class.cast(value);

				if (list.size() > 0) {
					List<String> columnsNames = new ArrayList<String>(2);

					columnsNames.add(LABEL_FIELD);
					columnsNames.add(VALUE_FIELD);

					List<Integer> columnsTypes = new ArrayList<Integer>(2);

					columnsTypes.add(java.sql.Types.VARCHAR);
					columnsTypes.add(java.sql.Types.DOUBLE);

					result = new CachedRowSetImpl2();
					CachedRowSetImpl2.class.cast(result).populateList(columnsNames, columnsTypes, list);
					// Places the cursor before the first row so the caller's while (rs.next())
					// loop starts at row one.
					result.beforeFirst();
				} else {
					result = getSeriesResultSet();
				}
			} else {
				result = getSeriesResultSet();
			}
		} else {
			result = getSeriesResultSet();
		}

		return result;
	}

	/**
	 * Sets marks visibility from MOSTRAR_MARCAS and maps CONTEUDO_MARCAS to a marks style. Codes
	 * outside 1 to 10, including 0 for an unset property, fall back to VALUE.
	 */
	public void setMarks(Series series) {
		series.getMarks().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));

		switch (component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS)) {
			case LABEL:
				series.getMarks().setStyle(MarksStyle.LABEL);
				break;

			case LABELPERCENT:
				series.getMarks().setStyle(MarksStyle.LABELPERCENT);
				break;

			case LABELPERCENTTOTAL:
				series.getMarks().setStyle(MarksStyle.LABELPERCENTTOTAL);
				break;

			case LABELVALUE:
				series.getMarks().setStyle(MarksStyle.LABELVALUE);
				break;

			case LEGEND:
				series.getMarks().setStyle(MarksStyle.LEGEND);
				break;

			case PERCENT:
				series.getMarks().setStyle(MarksStyle.PERCENT);
				break;

			case PERCENTTOTAL:
				series.getMarks().setStyle(MarksStyle.PERCENTTOTAL);
				break;

			case VALUE:
				series.getMarks().setStyle(MarksStyle.VALUE);
				break;

			case XVALUE:
				series.getMarks().setStyle(MarksStyle.XVALUE);
				break;

			case XY:
				series.getMarks().setStyle(MarksStyle.XY);
				break;

			default:
				series.getMarks().setStyle(MarksStyle.VALUE);
				break;
		}
	}

	/**
	 * Generic plotter used by line, area, fast line, horizontal series and non-legacy bars. For
	 * each row it inspects the JDBC column types of the value (X) and Y fields and adds the point
	 * with the matching TeeChart add overload. Type combinations it cannot plot stop the whole
	 * plot with a WFRException naming the series and chart.
	 */
	public void plotChart(Series series) throws Exception {
		ResultSet rs = null;
		try {
			// Only the two known source codes open a result set; FLOW uses getSeriesResultSet(1,
			// null), which passes source code 1 into the flow.
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case RESULTSET:
					rs = getSeriesResultSet();
					break;
				case FLOW:
					rs = getSeriesResultSet(1, null);
					break;
			}
	
			setMarks(series);
	
			// Field names are trimmed before the lookups; an empty value field means every row is
			// plotted as a Y value alone.
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim();
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR).trim();
			String yValueField = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();
	
			boolean isLabelField = labelField.length() > 0;
			boolean isValueField = valueField.length() > 0;
	
			while (rs.next()) {
				// Column types are checked on every row. An empty field name makes isDate and
				// isNumeric both false, so an empty Y field with a non-null X reaches the error
				// branches.
				boolean isDateX = isDate(rs, valueField);
				boolean isNumericX = isNumeric(rs, valueField);
				boolean isDateY = isDate(rs, yValueField);
				boolean isNumericY = isNumeric(rs, yValueField);
	
				String chartDescription = htmlChart.getDescription();
	
				// Falls back to the chart name so the error message always carries some chart
				// identification.
				if (chartDescription == null || chartDescription.trim().length() == 0) {
					chartDescription = htmlChart.getName();
				}
	
				String label = null;
	
				if (isLabelField) {
					label = rs.getString(labelField);
				}
	
				boolean isLabel = (label != null) && (label.length() > 0);
				boolean isValue = false;
	
				if (isValueField) {
					isValue = rs.getObject(valueField) != null;
				}
	
				// A missing X value (no field configured, or SQL NULL on this row) plots only Y.
				// Example: label "Jan" and Y 4.5 give add(4.5, "Jan").
				if (!isValue) {
					if (isLabel) {
						series.add(rs.getDouble(yValueField), label);
					} else {
						series.add(rs.getDouble(yValueField));
					}
	
				} else {
					// Date X example: a DATE column paired with a DOUBLE Y of 4.5 and label "Jan"
					// calls add(DateTime, 4.5, "Jan"); without a label the empty string is passed
					// as the text.
					if (isDateX) {
						if (isDateY) {
							series.add(getDateTime(rs, valueField), getDateTime(rs, yValueField));
						} else if (isNumericY) {
							if (isLabel) {
								series.add(getDateTime(rs, valueField), rs.getDouble(yValueField), label);
							} else {
								series.add(getDateTime(rs, valueField), rs.getDouble(yValueField), "");
							}
						} else {
							// A date X needs a date or numeric Y; any other Y type aborts with the
							// text/X-Y error.
							String text = getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
	
							throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), chartDescription, text);
						}
					} else if (isNumericX) {
						// Numeric X requires a numeric Y; a date Y with numeric X is rejected by
						// the branch below.
						if (isNumericY) {
							if (isLabel) {
								series.add(rs.getDouble(valueField), rs.getDouble(yValueField), label);
							} else {
								series.add(rs.getDouble(valueField), rs.getDouble(yValueField));
							}
						} else {
							String text = getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
	
							throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), chartDescription, text);
						}
					} else {
						// X columns that are neither date nor numeric, such as VARCHAR, are
						// rejected here even when a label field exists.
						String text = getResources().getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
	
						throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), chartDescription, text);
					}
				}
			}
		} finally {
			// fecha o cursor do resultset aberto com base na origem de dados
			// definida
			DBConnection.close(rs);
		}
	}

	/**
	 * Stores the owning chart; plotChart(Series) depends on it for error messages.
	 */
	public void setHtmlChart(HTMLChart htmlchart) {
		this.htmlChart = htmlchart;
	}

	/**
	 * PEN mode styles the line pen with the configured width and a dash-dot pattern, and gives the
	 * series a visible one-pixel black outline. Any other plot type shows rectangle pointers on
	 * each point. The shared Series settings are applied last.
	 */
	public void setSeriesProperties(Line series) {
		if (component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == PEN) {
			ChartPen pen1 = series.getLinePen();
			pen1.setWidth(component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
			pen1.setStyle(DashStyle.DASHDOT);

			// pen1 is reused for the outline pen, so the width and colour below apply to the
			// outline, not to the line pen.
			pen1 = series.getOutLine();
			pen1.setWidth(1);
			pen1.setColor(Color.BLACK);
			pen1.setVisible(true);
		} else {
			SeriesPointer seriesPointer = series.getPointer();
			seriesPointer.setInflateMargins(true);
			seriesPointer.setStyle(PointerStyle.RECTANGLE);
			seriesPointer.setVisible(true);
			seriesPointer.setInflateMargins(true);
		}
		// The cast selects the Series overload explicitly; without it this call would resolve back
		// to this same Line overload.
		setSeriesProperties((Series) series);
	}

	/**
	 * DEGRAU turns on stair-step drawing, then the shared Series settings are applied.
	 */
	public void setSeriesProperties(Area series) {

		series.setStairs(component.getPropertyAsBool(ComponentProperty.DEGRAU));
		setSeriesProperties((Series) series);
	}

	/**
	 * Stores the access permission in the field inherited from HTMLElement.
	 */
	public void setPermission(WFRAccessPermission accessPermission) {
		this.perm = accessPermission;
	}

	/**
	 * Fallback for series types without a more specific overload; both calls resolve to their
	 * Series overloads.
	 */
	public void fillChart(Series series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	/**
	 * Applies DISPOSICAO as a stacking mode. A value of 0 or less skips stacking entirely, and a
	 * code missing from the map for that series family also leaves the default. Example: 5 on a
	 * Bar gives STACKED100, 5 on a Line gives STACK100, 1 on a Line is not mapped and changes
	 * nothing.
	 */
	private void setDisposition(Series series) {
		int disposition = 0;
		if ((disposition = component.getPropertyAsInt(ComponentProperty.DISPOSICAO)) > 0) {
			if (series instanceof Bar) {
				if (BAR_STACK_MAPPING.containsKey(disposition)) {
					Bar.class.cast(series).setMultiBar(BAR_STACK_MAPPING.get(disposition));
				}
			} else if (series instanceof HorizBar) {
				if (BAR_STACK_MAPPING.containsKey(disposition)) {
					HorizBar.class.cast(series).setMultiBar(BAR_STACK_MAPPING.get(disposition));
				}
			} else if (series instanceof Area) {
				if (AREA_STACK_MAPPING.containsKey(disposition)) {
					Area.class.cast(series).setMultiArea(AREA_STACK_MAPPING.get(disposition));
				}
			} else if (series instanceof HorizArea) {
				if (AREA_STACK_MAPPING.containsKey(disposition)) {
					HorizArea.class.cast(series).setMultiArea(AREA_STACK_MAPPING.get(disposition));
				}
			} else if (series instanceof Line) {
				if (LINE_STACK_MAPPING.containsKey(disposition)) {
					Line.class.cast(series).setStacked(LINE_STACK_MAPPING.get(disposition));
				}
			} else if (series instanceof HorizLine) {
				if (LINE_STACK_MAPPING.containsKey(disposition)) {
					HorizLine.class.cast(series).setStacked(LINE_STACK_MAPPING.get(disposition));
				}
			}
		}
	}

	public HTMLChart getHtmlChart() {
		return this.htmlChart;
	}

	/**
	 * Passes the rendering context to HTMLElement and starts with an empty list of plot-series
	 * event entries.
	 */
	public HTMLSerie(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);

		onPlotSerie = new ArrayList<String>();
	}

	/**
	 * CIRCULAR controls whether the pie is drawn as a circle, then the shared Series settings are
	 * applied.
	 */
	public void setSeriesProperties(Pie series) {
		series.setCircled(component.getPropertyAsBool(ComponentProperty.CIRCULAR));
		setSeriesProperties((Series) series);
	}

	/**
	 * Plots a Gantt chart with one bar per row, placed on its own line index in row order (0, 1,
	 * 2, ...). Task numbers are mapped to those line indexes so that each row's next-task number
	 * can later be turned into a link to the line holding that task.
	 */
	public void plotChart(Gantt series) throws Exception {

		ResultSet rs = null;
		try {
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case RESULTSET:
					rs = getSeriesResultSet();
					break;
				case FLOW:
					// The flow path builds a five-column row set with the fixed Gantt field names.
					rs = getGanttResultSet(1, null);
					break;
			}
	
			setMarks(series);
	
			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			String taskField = component.getProperty(ComponentProperty.CAMPO_TAREFA);
			String startDateField = component.getProperty(ComponentProperty.CAMPO_DATA_INICIO);
			String endDateField = component.getProperty(ComponentProperty.CAMPO_DATA_FIM);
			String nextTaskField = component.getProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA);
	
			// A blank next-task field property disables task links; every row then records null
			// and ends up with -1.
			boolean isNextTaskField = nextTaskField.length() > 0;
			int useLine = 0;
	
			List<Integer> nextTasks = new ArrayList<Integer>();
	
			HashMap<Integer, Integer> mapTaskUseLine = new HashMap<Integer, Integer>();
	
			while (rs.next()) {
				String taskName = rs.getString(labelField);
	
				int taskNum = rs.getInt(taskField);
	
				// Start and end dates are required on every row; a null date stops plotting with a
				// NullPointerException from getTime.
				Date startDate = rs.getDate(startDateField);
	
				DateTime start = new DateTime(startDate.getTime());
	
				Date endDate = rs.getDate(endDateField);
	
				DateTime end = new DateTime(endDate.getTime());
	
				series.add(start, end, useLine, taskName);
	
				// If two rows share a task number, the later row's line replaces the earlier one
				// in this map.
				mapTaskUseLine.put(taskNum, useLine);
	
				if (isNextTaskField) {
					// getObject is checked first because getInt returns 0 for SQL NULL, which
					// would look like a link to task 0.
					Object nextTaskObj = rs.getObject(nextTaskField);
	
					if (nextTaskObj != null) {
						int nextTaskNum = rs.getInt(nextTaskField);
	
						nextTasks.add(nextTaskNum);
					} else {
						// A null placeholder keeps nextTasks aligned with the point index, so
						// entry i always belongs to the i-th bar.
						nextTasks.add(null);
					}
				} else {
					nextTasks.add(null);
				}
	
				useLine++;
			}
	
			// configura as próximas tarefas
			ValueList values = series.getNextTasks();
	
			Integer line = 0;
	
			for (int i = 0, size = nextTasks.size(); i < size; i++) {
				line = mapTaskUseLine.get(nextTasks.get(i));
	
				if (line != null) {
					values.setValue(i, line.intValue());
				} else {
					values.setValue(i, -1.0);
				}
			}
	
			// configura linhas de conexão entre tarefas
			series.getConnectingPen().setVisible(true);
			// The connecting pen takes its settings from the series line pen, then is made visible
			// again.
			series.getConnectingPen().assign(series.getLinePen());
			series.getConnectingPen().setUsesVisible(true);
		} finally {
			// fecha o cursor do resultset aberto com base na origem de dados
			// definida
			DBConnection.close(rs);
		}
	}

	/**
	 * An advanced system property chooses the plotter. When it reads as true, bars use
	 * plotChartLegacy (value and label only); otherwise they use the generic plotChart(Series)
	 * with typed X/Y handling.
	 */
	public void fillChart(Bar series) throws Exception {
		setSeriesProperties(series);

		String val = sys.getAdvancedProperty(a.a(""));
		if (Functions.stringToBoolean(val)) {
			plotChartLegacy(series);
		} else {
			plotChart(series);
		}
	}

	/**
	 * Adds nothing beyond the base implementation.
	 */
	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();

	}

	/**
	 * Produces no output of its own.
	 */
	@Override
	public void innerHTML(WFRPrintWriter out, String params) throws Exception {

	}

	/**
	 * Converts a column to a TeeChart DateTime according to its JDBC type. DATE, TIME and
	 * TIMESTAMP use their native getters, and any other type is parsed from its string form
	 * through Functions.toDate. Returns null when the result set or field name is missing or
	 * empty.
	 */
	private DateTime getDateTime(ResultSet rs, String field) throws SQLException {
		DateTime dt = null;

		if ((rs != null) && (field != null) && (field.length() > 0)) {
			int col = rs.findColumn(field);
			switch (rs.getMetaData().getColumnType(col)) {
				case java.sql.Types.DATE:
					dt = new DateTime(rs.getDate(field).getTime());
					break;
				case java.sql.Types.TIME:
					dt = new DateTime(rs.getTime(field).getTime());
					break;
				case java.sql.Types.TIMESTAMP:
					dt = new DateTime(rs.getTimestamp(field).getTime());
					break;
				default:
					dt = new DateTime(Functions.toDate(rs.getString(field)).getTime());
					break;
			}
		}

		return dt;
	}

	/**
	 * True only for DATE, TIME and TIMESTAMP columns; a field name that is not a column makes
	 * findColumn throw SQLException.
	 */
	private boolean isDate(ResultSet rs, String field) throws SQLException {
		boolean b = false;

		if ((rs != null) && (field != null) && (field.length() > 0)) {
			int col = rs.findColumn(field);
			switch (rs.getMetaData().getColumnType(col)) {
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					b = true;
			}
		}

		return b;
	}

	/**
	 * BIT columns count as numeric along with the integer, decimal and floating-point types.
	 */
	private boolean isNumeric(ResultSet rs, String field) throws SQLException {
		boolean b = false;

		if ((rs != null) && (field != null) && (field.length() > 0)) {
			int col = rs.findColumn(field);
			switch (rs.getMetaData().getColumnType(col)) {
				case java.sql.Types.BIT:
				case java.sql.Types.BIGINT:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
				case java.sql.Types.INTEGER:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.REAL:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
					b = true;
			}
		}

		return b;
	}

	/**
	 * Recognises VARCHAR, LONGVARCHAR and CHAR columns; other text types such as NVARCHAR return
	 * false.
	 */
	private boolean isString(ResultSet rs, String field) throws SQLException {
		boolean b = false;

		if ((rs != null) && (field != null) && (field.length() > 0)) {
			int col = rs.findColumn(field);
			switch (rs.getMetaData().getColumnType(col)) {
				case java.sql.Types.VARCHAR:
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.CHAR:
					b = true;
			}
		}

		return b;
	}

	/**
	 * Runs the flow named in NOME_FLUXO and returns its result object, or null when no flow is
	 * configured, which makes every caller fall back to SQL. JavaScript rules are rejected with an
	 * exception. The flow gets three parameters: the source code, plus the value and type of the
	 * first criteria item (or two nulls). It runs inside a transaction that is committed on
	 * success; on failure the error is logged, the transaction is rolled back and the exception is
	 * rethrown.
	 */
	private Object executeGetDataListRule(int newSourceFlow, Criteria criteria) throws Exception {
		String flow = component.getProperty(ComponentProperty.NOME_FLUXO);

		Object object = null;

		// se tiver um fluxo, executa-o;
		if ((flow != null) && (flow.length() > 0)) {
			if (sys.getJSManager().isJSRule(flow)) {
				throw new Exception(a.a(""));
			}

			Variant[] variants = new Variant[3];
			variants[0] = VariantPool.get(Long.valueOf(newSourceFlow));

			if ((criteria != null) && (criteria.size() != 0)) {
				// Only the first criteria key is passed to the flow; further items are ignored.
				String key = criteria.getKeys().next();

				Criteria.CriteriaItem item = criteria.getItem(key);

				variants[1] = VariantPool.get(item.value);
				variants[2] = VariantPool.get(Integer.valueOf(item.type));
			} else {
				variants[1] = Variant.VARIANT_NULL;
				variants[2] = Variant.VARIANT_NULL;
			}

			// obtém a conexão com a base
			DBConnection con = data.connection();

			try {
				// cria o cliente de fluxo
				WFRRuleClient client = new WFRRuleClient(sys, data, null, request);

				// cria o acessador de formulário fazendo a sincronização com o
				// formulário atual
				WFRFormData fData = new WFRFormData((WFRResultSet) rs, request, component.getForm(), data, out);
				// The form accessor is filled from the current record set so the flow sees the
				// current form's values.
				fData.fill((WFRResultSet) rs);

				// obtém o fluxo
				WFRRule flowExt = sys.getRuleManager().getRuleClass(flow, client, con, fData, htmli.isDevelopmentMode());

				// define que haverá transação
				con.startTransactionIfNecessary();

				object = flowExt.execute(variants).getObject();

				con.commitTransaction();
			} catch (Exception e) {
				logger.error("SYSTEM", sys.getCode(), a.a("") + flow + a.a(""), e);
				// reverte a conexão caso haja alguma exceção
				try {
					// A failed rollback is only logged, so the original exception is still the one
					// rethrown.
					if (con != null) {
						con.rollbackTransaction();
					}
				} catch (Exception ee) {
					logger.error("SYSTEM", sys.getCode(), a.a("") + flow + a.a(""), ee);
				}

				throw e;
			}
		}

		return object;
	}

	/**
	 * Flow data source for Gantt charts. It rewrites the five Gantt field properties to the fixed
	 * names and expects a List of rows in the order label, task number, start date, end date, next
	 * task number (VARCHAR, INTEGER, DATE, DATE, INTEGER). Unlike the bar and pie path, a Map
	 * result is not converted here and falls back to the component's SQL.
	 */
	private ResultSet getGanttResultSet(int newSourceFlow, Criteria criteria) throws Exception, SQLException {

		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_TAREFA, TASK_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_INICIO, START_DATE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_DATA_FIM, END_DATE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA, NEXT_TASK_FIELD);

		Object value = executeGetDataListRule(newSourceFlow, criteria);
		if (value instanceof List<?>) {
			List<List<Object>> list = List.class.cast(value);

			if (list.size() > 0) {
				List<String> columnsNames = new ArrayList<String>(2);

				columnsNames.add(LABEL_FIELD);
				columnsNames.add(TASK_FIELD);
				columnsNames.add(START_DATE_FIELD);
				columnsNames.add(END_DATE_FIELD);
				columnsNames.add(NEXT_TASK_FIELD);

				List<Integer> columnsTypes = new ArrayList<Integer>(4);

				columnsTypes.add(java.sql.Types.VARCHAR);
				columnsTypes.add(java.sql.Types.INTEGER);
				columnsTypes.add(java.sql.Types.DATE);
				columnsTypes.add(java.sql.Types.DATE);
				columnsTypes.add(java.sql.Types.INTEGER);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnsNames, columnsTypes, list);
				result.beforeFirst();
			} else {
				result = getSeriesResultSet();
			}
		} else {
			result = getSeriesResultSet();
		}

		return result;
	}

	/**
	 * Turns off DrawAllPoints, so TeeChart may skip points that fall on the same screen position;
	 * then applies the shared Series settings.
	 */
	public void setSeriesProperties(FastLine series) {
		series.setDrawAllPoints(false);
		setSeriesProperties((Series) series);
	}

	/**
	 * Plots pie slices from the value column. A slice gets its label only when the label field is
	 * configured and the row's label is non-empty. getDouble returns 0 for SQL NULL, so a null
	 * value becomes a zero slice.
	 */
	public void plotChart(Pie series) throws Exception {
		ResultSet rs = null;
		try {
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case RESULTSET:
					rs = getSeriesResultSet();
					break;
				case FLOW:
					rs = getBarAndPieResultSet(1, null);
					break;
			}

			setMarks(series);

			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);

			boolean isLabelField = labelField.length() > 0;

			while (rs.next()) {
				if (isLabelField) {
					String label = rs.getString(labelField);

					boolean isLabel = (label != null) && (label.length() > 0);

					if (isLabel) {
						series.add(rs.getDouble(valueField), label);
					} else {
						series.add(rs.getDouble(valueField));
					}
				} else {
					series.add(rs.getDouble(valueField));
				}
			}
		} finally {
			// fecha o cursor do resultset aberto com base na origem de dados
			// definida
			DBConnection.close(rs);
		}

	}

	/**
	 * Bubble overloads set pointer styling and plot X, Y and radius triples.
	 */
	public void fillChart(Bubble series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	public void fillChart(Line series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	public void fillChart(Pie series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	public void fillChart(FastLine series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	/**
	 * Runs the inherited event handling first, then dispatches the plot-series event both on the
	 * server and as a JavaScript event using the same onPlotSerie entries.
	 */
	@Override
	public void processEvents() throws Exception {
		super.processEvents();

		processEvents(a.a(""), onPlotSerie);

		doJsEvent(a.a(""), onPlotSerie);
	}

	/**
	 * Bar plotting selected by the advanced property in fillChart(Bar). It adds only a value and
	 * an optional label per row, with no X column and no type checks, so it never throws the X/Y
	 * type errors of plotChart(Series).
	 */
	public void plotChartLegacy(Bar series) throws Exception {
		ResultSet rs = null;
		try {
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case RESULTSET:
					rs = getSeriesResultSet();
					break;
				case FLOW:
					rs = getBarAndPieResultSet(1, null);
					break;
			}

			setMarks(series);

			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);

			boolean isLabelField = labelField.length() > 0;

			while (rs.next()) {
				if (isLabelField) {
					String label = rs.getString(labelField);

					boolean isLabel = (label != null) && (label.length() > 0);

					if (isLabel) {
						series.add(rs.getDouble(valueField), label);
					} else {
						series.add(rs.getDouble(valueField));
					}
				} else {
					series.add(rs.getDouble(valueField));
				}
			}
		} finally {
			// fecha o cursor do resultset aberto com base na origem de dados
			// definida
			DBConnection.close(rs);
		}
	}

	/**
	 * Resolves parameters in the SQL property against the current record and request, then runs it
	 * on the connection named by FONTEDEDADOS. The caller owns the returned cursor and closes it.
	 */
	public ResultSet getSeriesResultSet() throws Exception {
		PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);

		ResultSet result = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);

		return result;
	}

	/**
	 * Flow data source for generic series: rewrites the label, X and Y field properties and
	 * expects a List of three-element rows (label, X value, Y value) loaded as VARCHAR, DOUBLE,
	 * DOUBLE. Because both value columns are DOUBLE, plotChart(Series) always takes its numeric
	 * X/Y branch for flow data. A Map result is not converted here and falls back to SQL.
	 */
	protected ResultSet getSeriesResultSet(int newSourceFlow, Criteria criteria) throws Exception {

		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);

		Object value = executeGetDataListRule(newSourceFlow, criteria);
		if (value instanceof List<?>) {
			List<List<Object>> list = List.class.cast(value);

			if (list.size() > 0) {
				List<String> columnsNames = new ArrayList<String>(2);

				columnsNames.add(LABEL_FIELD);
				columnsNames.add(VALUE_FIELD);
				columnsNames.add(Y_VALUE_FIELD);

				List<Integer> columnsTypes = new ArrayList<Integer>(2);

				columnsTypes.add(java.sql.Types.VARCHAR);
				columnsTypes.add(java.sql.Types.DOUBLE);
				columnsTypes.add(java.sql.Types.DOUBLE);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnsNames, columnsTypes, list);
				result.beforeFirst();
			} else {
				result = getSeriesResultSet();
			}
		} else {
			result = getSeriesResultSet();
		}

		return result;
	}

	/**
	 * Turns a Map into [key, value] rows and loads them with the CAMPO_CHAVE and CAMPO_LISTA
	 * properties passed as the column arguments. The map is emptied after copying. The cursor is
	 * moved to the first row only when newSourceFlow equals RESULTSET, and any non-Map value
	 * returns null.
	 */
	protected ResultSet getResultSetFromMap(Object value, int newSourceFlow) throws SQLException {
		ResultSet rs = null;

		if (value instanceof Map<?, ?>) {
			Map<Object, Object> map = Map.class.cast(value);
			List<List<Object>> list;
			if (map.size() == 0) {
				list = Collections.emptyList();
			} else {
				list = new ArrayList<List<Object>>(map.size());

				for (Object obj : map.keySet()) {
					List<Object> row = new ArrayList<Object>(2);

					row.add(obj);
					row.add(map.get(obj));

					list.add(row);
				}

				map.clear();
			}

			rs = new CachedRowSetImpl2();
			((CachedRowSetImpl2) rs).populate2(list, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));

			if (newSourceFlow == RESULTSET) {
				rs.first();
			}
		}

		return rs;
	}

	/**
	 * Area overloads apply stair mode and then go through the generic plotter.
	 */
	public void fillChart(Area series) throws Exception {
		setSeriesProperties(series);
		plotChart(series);
	}

	/**
	 * Pointer shape comes from ESTILO_BOLHA through the bubble style map; the 3D, dark 3D, margin
	 * and transparency settings come straight from component properties.
	 */
	public void setSeriesProperties(Bubble series) {
		series.getPointer().setStyle(BUBBLE_STACK_MAPPING.get(component.getPropertyAsInt(ComponentProperty.ESTILO_BOLHA)));
		series.getPointer().setDark3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_ESCURO_BOLHA));
		series.getPointer().setDraw3D(component.getPropertyAsBool(ComponentProperty.MOSTRAR_3D_BOLHA));
		series.getPointer().setInflateMargins(component.getPropertyAsBool(ComponentProperty.INFLAR_MARGENS));
		series.getPointer().setTransparency(component.getPropertyAsInt(ComponentProperty.TRANSPARENCIA));

		setSeriesProperties((Series) series);

	}

	/**
	 * Adds one bubble per row from the X, Y and radius columns, labelled only when the label field
	 * is configured and the row's label is non-empty; SQL NULL numbers read as 0.
	 */
	public void plotChart(Bubble series) throws Exception {
		ResultSet rs = null;
		try {
			switch (component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)) {
				case RESULTSET:
					rs = getSeriesResultSet();
					break;
				case FLOW:
					rs = getBubbleResultSet(1, null);
					break;
			}

			setMarks(series);

			String labelField = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
			String valueField = component.getProperty(ComponentProperty.CAMPO_VALOR);
			String yValueField = component.getProperty(ComponentProperty.CAMPO_VALOR_Y);
			String radiusField = component.getProperty(ComponentProperty.CAMPO_VALOR_RAIO);

			boolean isLabelField = labelField.length() > 0;

			while (rs.next()) {
				if (isLabelField) {
					String label = rs.getString(labelField);

					boolean isLabel = (label != null) && (label.length() > 0);

					if (isLabel) {
						series.add(rs.getDouble(valueField), rs.getDouble(yValueField), rs.getDouble(radiusField), label);
					} else {
						series.add(rs.getDouble(valueField), rs.getDouble(yValueField), rs.getDouble(radiusField));
					}
				} else {
					series.add(rs.getDouble(valueField), rs.getDouble(yValueField), rs.getDouble(radiusField));
				}
			}
		} finally {
			// fecha o cursor do resultset aberto com base na origem de dados
			// definida
			DBConnection.close(rs);
		}
	}

	/**
	 * Flow data source for bubbles: four columns (label VARCHAR, then X, Y and radius as DOUBLE),
	 * with the same SQL fallback as the other flow readers.
	 */
	private ResultSet getBubbleResultSet(int newSourceFlow, Criteria criteria) throws Exception, SQLException {
		ResultSet result = null;
		component.setProperty(ComponentProperty.CAMPO_ETIQUETA, LABEL_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR, VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_Y, Y_VALUE_FIELD);
		component.setProperty(ComponentProperty.CAMPO_VALOR_RAIO, RADIUS_FIELD);

		Object value = executeGetDataListRule(newSourceFlow, criteria);
		if (value instanceof List<?>) {
			List<List<Object>> list = List.class.cast(value);

			if (list.size() > 0) {
				List<String> columnsNames = new ArrayList<String>(2);

				columnsNames.add(LABEL_FIELD);
				columnsNames.add(VALUE_FIELD);
				columnsNames.add(Y_VALUE_FIELD);
				columnsNames.add(RADIUS_FIELD);

				List<Integer> columnsTypes = new ArrayList<Integer>(4);

				columnsTypes.add(java.sql.Types.VARCHAR);
				columnsTypes.add(java.sql.Types.DOUBLE);
				columnsTypes.add(java.sql.Types.DOUBLE);
				columnsTypes.add(java.sql.Types.DOUBLE);

				result = new CachedRowSetImpl2();
				CachedRowSetImpl2.class.cast(result).populateList(columnsNames, columnsTypes, list);
				result.beforeFirst();
			} else {
				result = getSeriesResultSet();
			}
		} else {
			result = getSeriesResultSet();
		}

		return result;
	}

	/**
	 * Settings shared by every series type. Because fillChart runs this before plotChart, and
	 * plotChart calls setMarks, the marks visibility set here from VISIVEL is later replaced by
	 * MOSTRAR_MARCAS.
	 */
	public void setSeriesProperties(Series series) {
		series.getMarks().setVisible(Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
		series.setShowInLegend(component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));

		// The colour is applied only when COR is non-empty; otherwise the series keeps the colour
		// TeeChart assigns.
		if ((component.getProperty(ComponentProperty.COR) != null) && (component.getProperty(ComponentProperty.COR).length() > 0)) {
			series.setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		}

		series.setTitle(component.getProperty(ComponentProperty.TITULO));
		series.setColorEach(Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));

		// Decimal places: a positive component precision wins; otherwise a non-empty advanced
		// property is parsed as an integer, and a non-numeric value throws NumberFormatException.
		int digits = 0;

		if ((component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS) > 0)) {
			digits = component.getPropertyAsInt(ComponentProperty.SERIES_PRECISAO_CASAS_DECIMAIS);
		} else if (sys.getAdvancedProperty(a.a("")).length() > 0) {
			digits = Integer.parseInt(sys.getAdvancedProperty(a.a("")));
		}

		// Example: 3 digits appends "###" to the base pattern; 0 leaves the series' default value
		// format unchanged.
		if (digits > 0) {
			String format = a.a("");
			format += Functions.stringRepeat("#", digits);

			series.setValueFormat(format);
		}

		// The legend resolver belongs to the whole parent TChart, so each series that runs this
		// replaces the previous resolver.
		if (series.getChart().getParent() instanceof TChart) {
			TChart chartParent = TChart.class.cast(series.getChart().getParent());

			chartParent.setLegendResolver(new LegendResolver() {

				public LegendItemCoordinates getItemCoordinates(Legend currentLegend, LegendItemCoordinates coordinates) {
					// apenas retorna as coordenadas
					return coordinates;
				}

				public Rectangle getBounds(Legend currentLegend, Rectangle suggestedBounds) {
					return suggestedBounds;
				}

				// Rewrites legend text only in the percent text style: it drops the last
				// character, cleans and parses the number, multiplies it by 100 and reformats it
				// with a suffix. For example, a parsed 0.25 is formatted as 25. Text that does not
				// parse as a number throws NumberFormatException.
				public String getItemText(Legend currentLegend, LegendStyle style, int currentIndex, String currentText) {
					String resultText = currentText;

					if (currentLegend.getTextStyle() != LegendTextStyle.PERCENT) {
						return resultText;
					}

					// remove o símbolo de porcentagem e formata o texto
					resultText = resultText.substring(0, resultText.length() - 1).trim();

					// define o formatador
					DecimalFormat format = new DecimalFormat(a.a(""));

					double valor = Double.parseDouble(resultText.replace(a.a(""), a.a(""))) * 100;

					resultText = format.format(valor) + a.a("");

					// retorna o texto formatado
					return resultText;
				}

			});
		}
	}

	/**
	 * Creates the series for TIPO_GRAFICO codes 1 to 10 on the given chart and fills it. A code
	 * outside that range creates nothing, and a non-numeric value throws NumberFormatException.
	 * Pie, Gantt, Bubble and FastLine skip setDisposition. Types without their own fillChart
	 * overload, such as HorizBar, resolve at compile time to the closest overload for a supertype.
	 */
	public void designSerie(TChart chart) throws Exception {
		Series serie = null;
		switch (Integer.parseInt(component.getProperty(ComponentProperty.TIPO_GRAFICO))) {
			case 1:
				serie = new Line(chart.getChart());
				setDisposition(serie);
				fillChart((Line) serie);
				break;
			case 2:
				serie = new Bar(chart.getChart());
				setDisposition(serie);
				fillChart((Bar) serie);
				break;
			case 3:
				serie = new Pie(chart.getChart());
				fillChart((Pie) serie);
				break;
			case 4:
				serie = new Area(chart.getChart());
				setDisposition(serie);
				fillChart((Area) serie);
				break;
			case 5:
				serie = new HorizLine(chart.getChart());
				setDisposition(serie);
				fillChart((HorizLine) serie);
				break;
			case 6:
				serie = new HorizBar(chart.getChart());
				setDisposition(serie);
				fillChart((HorizBar) serie);
				break;
			case 7:
				serie = new HorizArea(chart.getChart());
				setDisposition(serie);
				fillChart((HorizArea) serie);
				break;
			case 8:
				serie = new Gantt(chart.getChart());
				fillChart((Gantt) serie);
				break;
			case 9:
				serie = new Bubble(chart.getChart());
				fillChart((Bubble) serie);
				break;
			case 10:
				serie = new FastLine(chart.getChart());
				fillChart((FastLine) serie);
				break;
		}
	}
}
