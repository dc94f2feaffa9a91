/*
 * Pairs a Locale with a display description and orders languages by that description, ignoring
 * case.
 */
package wfr.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * Simple class to keep languages description like, not yet translated languages
 */
public class Language implements Serializable, Comparable<Language> {

	private Locale locale;

	private String description;

	private static final long serialVersionUID = -1978276323282942717L;

	private static final String UNDEFINED_LOCALE = "Undefined Locale";

	public static final String FRENCH = "Français";
	
	public static final String ENGLISH = "English (USA)";
	
	public static final  String PORTUGUESE = "Português (Brasil)";
	
	public static final String SPANISH = "Español";

	public Locale getLocale() {
		return locale;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return locale == null ? UNDEFINED_LOCALE : locale.toString();
	}

	/**
	 * This constructor leaves description null, so such an instance cannot take part in compareTo.
	 */
	public Language(Locale locale) {
		super();
		this.locale = locale;
	}

	public Language(Locale locale, String description) {
		this(locale);
		this.description = description;
	}

	public int compareTo(Language another) {
		// Any language sorts after null.
		if(another == null){
			return 1;
		}
		// Fails with NullPointerException when either description is null.
		return getDescription().compareToIgnoreCase(another.getDescription());
	}
}
