package unnamed;

/**
 * The helper behind the hidden strings: it hands its argument back unchanged.
 */
public class Strings {
	/**
	 * Returns its argument unchanged; null gives null.
	 */
	public static String decrypt(String s) {
		return s;
	}
}
