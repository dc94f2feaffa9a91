package unnamed;

/**
 * The helper behind the hidden strings: it hands its argument back unchanged.
 */
public class StringDecoder {
	/**
	 * Returns its argument unchanged; null gives null.
	 */
	public static String decode(String s) {
		return s;
	}
}
