package unnamed;

/**
 * The helper behind the hidden strings: it hands its argument back unchanged.
 */
public class a {
	/**
	 * Returns its argument unchanged; null gives null.
	 */
	public static String a(String s) {
		return s;
	}
}
