/*
 * Resolves the locale for each request and wraps the matching ResourceBundle, decimal symbols and
 * short date format to produce translated and formatted messages. getInstance fills the static
 * languages map from configuration on first use. It then picks a locale from the request
 * parameter, the session, a cookie or the configured default. Each instance built for a request is
 * stored in the session and in a per-thread slot that getThreadResources reads. The languages map,
 * DEFAULT_LOCALE and DEFAULT_RESOURCES are shared static state that reset rebuilds together.
 */
package wfr.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.rules.WFRRuleJSSystemManager;

public class Resources implements Serializable {

	public static final boolean I18N_FIXED = false;

	/**
	 * Keyed by Locale.toString(), such as "en_US" for Locale.US, and the constructors test
	 * requested locales against these keys.
	 */
	private static LinkedHashMap<String, Language> languages = new LinkedHashMap<String, Language>();

	public final static Locale BRAZIL = new Locale(a.a(""), a.a(""));

	public final static Locale SPANISH = new Locale(a.a(""), a.a(""));

	/**
	 * Not final: fillLanguagesMap replaces it when configuration lists exactly one language, and
	 * reset may change it again.
	 */
	public static Locale DEFAULT_LOCALE = BRAZIL;

	/**
	 * Initialized before the static block runs defaultLanguages, so the constructor finds
	 * languages empty and falls back to DEFAULT_LOCALE, which is BRAZIL at that moment.
	 */
	private static Resources DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);

	private static final long serialVersionUID = 2054095487678069664L;

	/**
	 * Transient, so it is null after deserialization until getBundle rebuilds it.
	 */
	private transient ResourceBundle bundle;

	private DecimalFormatSymbols decimalSymbols;

	private SimpleDateFormat dateFormat;

	/**
	 * A value stays on the thread until the next setThreadResources call replaces it.
	 */
	private static final ThreadLocal<Resources> CURRENT_RESOURCES = new ThreadLocal<Resources>();

	private static boolean hasFillLanguages = false;

	public static Locale getLocale(HttpServletRequest request) {
		return getInstance(request).getLocale();
	}

	private Resources(HttpServletRequest request, String locale) {
		Locale _locale;
		// Uses the raw string as a languages key, so only a configured code such as "en_US" is
		// honoured, and anything else falls back to the locale Functions derives from the request.
		if (languages.containsKey(locale)) {
			_locale = languages.get(locale).getLocale();
		} else {
			_locale = Functions.getLocale(request);
		}
		setBundle(_locale);
		// Caching the instance in the session under "locale" lets later getInstance calls reuse it
		// without reading the parameter or cookie again.
		if (request != null) {
			request.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);

	}

	private Resources(HttpServletRequest request, Locale locale) {
		// Only configured locales are accepted, and getInstance(request, locale) relies on this to
		// replace an unknown parsed locale with the request's locale.
		if (!languages.containsKey(locale.toString())) {
			locale = Functions.getLocale(request);
		}
		setBundle(locale);
		if (request != null) {
			request.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);
	}

	private Resources(HttpServletRequest request) {
		Locale _locale = Functions.getLocale(request);
		setBundle(_locale);
		if (request != null) {
			request.getSession().setAttribute("locale", this);
		}
		setThreadResources(this);
	}

	private Resources(Locale locale) {
		// Unlike the request constructors, this one touches neither the session nor the thread
		// slot.
		if (!languages.containsKey(locale.toString())) {
			locale = DEFAULT_LOCALE;
		}
		setBundle(locale);
	}

	public String getTimePattern() {
		return getTimePattern(13);
	}

	public String getTimePattern(int dateStyle) {
		String pattern;
		// Styles 10 and 11 share one pattern, while 13 (the value the no-argument overloads pass)
		// and any other unlisted value take the default branch.
		switch (dateStyle) {
		case 10:
		case 11:
			pattern = a.a("");
			break;
		case 12:
			pattern = a.a("");
			break;
		case 14:
			pattern = a.a("");
			break;
		default:
			pattern = a.a("");
		}
		return pattern;
	}

	private static Locale getLocale(HttpServletRequest request, String locale) {
		// A null or blank string counts as absent, so the request decides the locale.
		if (locale != null && locale.trim().length() > 0) {
			return Functions.getLocale(locale);
		} else {
			return Functions.getLocale(request);
		}
	}

	public String getDateTimePattern() {
		return getDateTimePattern(13);
	}

	public String getDateTimePattern(int dateStyle) {
		// The date part always comes from the padded getDatePattern, and dateStyle only affects
		// the time part.
		return getDatePattern() + a.a("") + getTimePattern(dateStyle);
	}

	public static Resources getInstance(HttpServletRequest request, String locale) {
		// Loading the language list first makes the constructor's configured-locale check see
		// configuration entries and not just the four built-in ones.
		fillLanguagesMap();
		return new Resources(request, getLocale(request, locale));
	}

	public String getString(ExceptionMessage exceptionMessage, ExceptionMessage... values) {
		return getString(exceptionMessage, toObjectArray(values));
	}

	/**
	 * Loads the configured languages once; a single configured language becomes the default locale.
	 */
	private static void fillLanguagesMap() {
		if (!hasFillLanguages) {
			// The flag is set before configuration is read, so the load runs once per reset even
			// when it finds nothing.
			hasFillLanguages = true;
			Map<String, List<String>> map = WFRConfig.config().getList(a.a(""));
			// With an empty configuration the map is left untouched and the four default languages
			// stay available.
			if (map.size() > 0) {
				boolean singleLanguage = map.size() == 1;
				languages.clear();
				for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
					String localeString = iterator.next();
					Locale locale = Functions.getLocale(localeString);
					// The description is the first entry of the list configured for that locale
					// code.
					Language language = new Language(locale, map.get(localeString).get(0));
					languages.put(localeString, language);
					if (singleLanguage) {
						DEFAULT_LOCALE = locale;
					}
				}
			}
		}
	}

	private Object[] toObjectArray(ExceptionMessage[] exceptionMessages) {
		// Each message is translated first, so the outer pattern receives text rather than message
		// objects.
		String[] values = new String[exceptionMessages.length];
		for (int i = 0; i < exceptionMessages.length; i++) {
			values[i] = getString(exceptionMessages[i]);
		}
		return values;
	}

	public static Map<String, Language> getLanguages() {
		return languages;
	}

	public String getString(String key, ExceptionMessage... exceptionMessages) {
		return getString(key, toObjectArray(exceptionMessages));
	}

	public String getString(String key, String defaultValue) {
		String value;
		try {
			value = getBundle().getString(key);
		} catch (MissingResourceException e) {
			// defaultValue also passes through replaceUnicodeQuote, so it must not be null.
			value = defaultValue;
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	public String getString(String key) {
		String value;
		try {
			value = getBundle().getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields bracketed text holding the bundle locale and the key instead of
			// an exception.
			value = handleMissingResource(key);
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	public static Resources getThreadResources() {
		Resources resources = CURRENT_RESOURCES.get();
		// Threads that never called getInstance or setThreadResources get the shared
		// default-locale instance.
		if (resources == null) {
			return DEFAULT_RESOURCES;
		}
		return resources;
	}

	public DecimalFormatSymbols getDecimalSymbols() {
		return decimalSymbols;
	}

	public String getString(ExceptionMessage key, Object... objects) {
		String value;
		try {
			String string = getBundle().getString(key.getValue());
			// MessageFormat formats the arguments with this instance's locale, so numbers and
			// dates follow it.
			value = new MessageFormat(string, getLocale()).format(objects);
		} catch (MissingResourceException e) {
			value = handleMissingResource(key.getValue());
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	public static Resources getInstance(HttpServletRequest request) {
		fillLanguagesMap();
		// The first non-blank source wins, in this order: request parameter, session attribute,
		// cookie, configured default. A parameter always builds a new instance that replaces the
		// session copy.
		String locale = request.getParameter("locale");
		if (locale != null && locale.trim().length() > 0) {
			return new Resources(request, locale);
		} else {
			Resources resources = (Resources) request.getSession().getAttribute("locale");
			if (resources != null) {
				// A session hit skips the constructors, so the thread slot has to be set here
				// explicitly.
				setThreadResources(resources);
				return resources;
			} else {
				locale = Functions.getCookie(request, "WebrunLocale");
				if (locale != null && locale.trim().length() > 0) {
					return new Resources(request, locale);
				} else {
					String defaultLocale = WFRConfig.config().get(a.a(""), a.a(""));
					return new Resources(request, defaultLocale);
				}
			}
		}
	}

	public static Locale getLocaleByLanguage(String language) {
		// Expects a locale code key such as BRAZIL.toString(), not a description, and unknown
		// codes give DEFAULT_LOCALE.
		Language language2 = languages.get(language);
		if (language2 == null) {
			return DEFAULT_LOCALE;
		} else {
			return language2.getLocale();
		}
	}

	public String getString(ExceptionMessage exceptionMessage) {
		return exceptionMessage == null ? a.a("") : getString(exceptionMessage.getValue());
	}

	private void setBundle(Locale locale) {
		// Symbols and date format are rebuilt together with the bundle so all three describe the
		// same locale. The cast requires the short date format to be a SimpleDateFormat, because
		// getDatePattern calls toPattern.
		bundle = ResourceBundle.getBundle(a.a(""), locale);
		decimalSymbols = new DecimalFormatSymbols(locale);
		dateFormat = SimpleDateFormat.class.cast(DateFormat.getDateInstance(DateFormat.SHORT, locale));
	}

	public String getString(String key, Object... objects) {
		String value;
		try {
			String string = getBundle().getString(key);
			value = new MessageFormat(string, getLocale()).format(objects);
		} catch (MissingResourceException e) {
			value = handleMissingResource(key);
		}
		value = replaceUnicodeQuote(value);
		return value;
	}

	public static String i18nFilePath(Locale locale) {
		String filePath = WFRRuleJSSystemManager.getI18NJs(locale.toString());
		// An empty or missing script path for the locale falls back to the path registered for
		// DEFAULT_LOCALE.
		if (filePath == null || filePath.trim().length() == 0) {
			filePath = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
		}
		return filePath.trim();
	}

	public String getI18NFilePath() {
		String filePath = WFRRuleJSSystemManager.getI18NJs(getLocale().toString());
		if (filePath == null || filePath.trim().length() == 0) {
			filePath = WFRRuleJSSystemManager.getI18NJs(DEFAULT_LOCALE.toString()).trim();
		}
		return filePath.trim();
	}

	/**
	 * Returns the short date pattern padded to four year digits and two month and day digits.
	 */
	public String getDatePattern() {
		StringBuilder datePatternBuilder = new StringBuilder(dateFormat.toPattern());
		int yearsCount = 0;
		int monthsCount = 0;
		int daysCount = 0;
		// For a short pattern like "d/M/yy" the counts come out as 1, 1 and 2, so the loops below
		// insert two y, one M and one d.
		for (int index = 0; index < datePatternBuilder.length(); index++) {
			switch (datePatternBuilder.charAt(index)) {
			case 'y':
				yearsCount++;
				break;
			case 'M':
				monthsCount++;
				break;
			case 'd':
				daysCount++;
				break;
			}
		}
		// Counts already at or above the target make these loops run zero times, so longer runs
		// are never shortened.
		for (int i = 0; i < 4 - yearsCount; i++) {
			datePatternBuilder.insert(datePatternBuilder.indexOf(a.a("")), 'y');
		}
		for (int i = 0; i < 2 - monthsCount; i++) {
			datePatternBuilder.insert(datePatternBuilder.indexOf(a.a("")), 'M');
		}
		for (int i = 0; i < 2 - daysCount; i++) {
			datePatternBuilder.insert(datePatternBuilder.indexOf(a.a("")), 'd');
		}
		return datePatternBuilder.toString();
	}
	
	public static void setThreadResources(Resources resources){
		CURRENT_RESOURCES.set(resources);
	}
	
	private static void defaultLanguages(){
		languages.put(BRAZIL.toString(), new Language(BRAZIL, Language.PORTUGUESE));
		languages.put(Locale.US.toString(), new Language(Locale.US, Language.ENGLISH));
		languages.put(SPANISH.toString(), new Language(SPANISH, Language.SPANISH));
		languages.put(Locale.FRANCE.toString(), new Language(Locale.FRANCE, Language.FRENCH));
	}
	
	static {
		defaultLanguages();
	}
	
	protected static void reset() {
		hasFillLanguages = false;
		// The map is replaced, refilled with the defaults and then reloaded, so configured entries
		// displace the built-in ones only when configuration is non-empty.
		languages = new LinkedHashMap<String, Language>();
		defaultLanguages();
		fillLanguagesMap();
		// Built last so it uses any DEFAULT_LOCALE chosen by the reload.
		DEFAULT_RESOURCES = new Resources(DEFAULT_LOCALE);
	}

	private String handleMissingResource(String key) {
		return "[" + getBundle().getLocale().toString() + a.a("") + key + "]";
	}

	public Locale getLocale() {
		// Reports the locale of the bundle ResourceBundle actually loaded, which can be a fallback
		// and so differ from the locale passed to setBundle.
		return getBundle().getLocale();
	}

	private String replaceUnicodeQuote(String value) {
		// Every getString result passes through this replacement.
		return value.replace(a.a(""), a.a(""));
	}

	public ResourceBundle getBundle(){ 
		// After deserialization the instance's earlier locale is not restored: bundle, symbols and
		// date format are all rebuilt for DEFAULT_LOCALE.
		if(bundle == null){
			setBundle(DEFAULT_LOCALE);
		}
		return bundle;
	}

	public SimpleDateFormat getDateFormat(){
		return dateFormat;
	}
}
