package wfr.sys.HTMLInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Values a grid hands to its events, as listed (one a line, or comma separated) in the grid's property.
 */
public enum GridEventParam {
	PRIMARY_KEY_LIST, QUERY_VALUES_LIST;

	public static List<GridEventParam> asList(String property) {
		List<GridEventParam> list = new ArrayList<GridEventParam>();
		if (property != null) {
			// Comma, semicolon and line ends all separate names.
			// "primary_key_list;QUERY_VALUES_LIST,primary_key_list" gives [PRIMARY_KEY_LIST,
			// QUERY_VALUES_LIST].
			StringTokenizer st = new StringTokenizer(property, ",;\r\n");
			while (st.hasMoreTokens()) {
				String name = st.nextToken().trim();
				for (GridEventParam param : values()) {
					// Unknown names are dropped, and a name given twice is listed once.
					if (param.name().equalsIgnoreCase(name) && !list.contains(param)) {
						list.add(param);
					}
				}
			}
		}
		return list;
	}

	/**
	 * @return the list as a JavaScript array of strings
	 */
	public static String asStringArray(List<GridEventParam> params) {
		StringBuilder sb = new StringBuilder("[");
		if (params != null) {
			for (GridEventParam param : params) {
				// A comma goes before every item but the first. A null or empty list gives "[]".
				if (sb.length() > 1) {
					sb.append(',');
				}
				sb.append('"').append(param.name()).append('"');
			}
		}
		return sb.append(']').toString();
	}
}
