/*
 * Describes the data type of one field and converts its values between display text, typed Java
 * objects and updatable JDBC result sets. A setSQLType call derives sqlType, the scale and
 * precision sizes, varType, maskType, the presentation and web masks and the display size, and
 * type tests such as isDate, isNumeric and isDouble read those fields, so conversions should come
 * after it. getMasked formats values for display through VariantFormatStr, while getUpdateValue,
 * getUpdateObjectValue and getMaskedObject strip mask literals from input text and build typed
 * values. updateResultSet and updateObjectResultSet write into a ResultSet, and the WFRSystem
 * resources supply date pattern, locale and separators.
 */
package wfr.com;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDataType implements Cloneable, Serializable {
	/**
	 * Turns display text into the text used for an update in two stages: a type-specific stage
	 * removes or reapplies the mask, then a second stage handles blanks, booleans and quoting of
	 * the result.
	 */
	public String getUpdateValue(String value, boolean padRight, String mask, boolean doublesQuote) {
		String retorno = value;

		// isDate is tested first, and time fields whose sqlType is TIMESTAMP are kept out of this
		// branch so that the next branch handles them.
		if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
			retorno = getMasked(value, mask);
		} else if (isTime()) {
			// Empty input skips the reformatting and is returned as given.
			if (value.length() > 0) {
				// getTimestamp places the time of day on its fixed date, and the result is printed
				// with the date-time pattern at seconds granularity.
				retorno = new SimpleDateFormat(this.getDateTimePattern()).format(getTimestamp(value).getTime());
			}
		} else if (maskType == MASK_NUMBER) {
			retorno = extractNumberMask(value);
		} else if (presentationMask.length() > 0 && presentationMask.indexOf(a.a("")) != -1) {			
			retorno = extractStringMask(presentationMask, value);
		} 

		// The padRight test comes first, so a blank result is never turned into a boolean literal
		// or wrapped.
		if (padRight && retorno.trim().length() == 0) {
			retorno = "";
		} else if (isBoolean()) {
			// Booleans are replaced by one of two literals, chosen by Functions.stringToBoolean on
			// the text from the first stage.
			retorno = (Functions.stringToBoolean(retorno) ? "" : "");
		} else if (!isNumeric() && doublesQuote) {
			// Only non-numeric values are wrapped, after a replaceAll over their content, and only
			// when doublesQuote is set.
			retorno = a.a("") + retorno.replaceAll(a.a(""), a.a("")) + a.a("");
		}

		return retorno;
	}

	public String getWebMask() {
		return webMask;
	}

	/**
	 * Keeps digits, the locale decimal separator (written out as '.'), 'E' and '-', and drops any
	 * character that follows a backslash. With ',' as decimal separator, "1.234,5" becomes
	 * "1234.5", and "\-5" becomes "5".
	 */
	private String extractNumberMask(String value) {
		String retorno = "";
		boolean porcentaje = value.indexOf(a.a("")) != -1;

		char[] chars = toCharArray(value);

		// i and l step together; l is the index actually read.
		for (int i=0, l = i; i< chars.length;i = ++l) {
			char c = chars[l];
			char anterior = (l > 0 ? chars[l - 1] : ' ');
			boolean separadorDecimal = (c == getDecimalSeparator());
			boolean numeroValido = (Character.isDigit(c) || separadorDecimal || c == 'E' || c == '-');
			if (numeroValido && anterior != '\\') {
				if (separadorDecimal) {
					retorno += '.';					
				} else {
					retorno += c;					
				}
			}
		}

		// When the percent marker was present the number is divided by 100: for a double varType
		// "12,5" becomes 12.5 and then 0.125; for an integer varType "250" becomes 2.5 and rounds
		// to 3.
		if (porcentaje) {
			// isDouble(int) is tested first because some codes accepted by isInteger(int) count as
			// doubles when dSize is above zero.
			if (isDouble(varType)) {
				double numero = Double.parseDouble(retorno);

				retorno = String.valueOf(numero / 100);
			} else if (isInteger(varType)) {
				// Long.parseLong throws NumberFormatException if the digits kept above include '.'
				// or 'E'.
				long numero = Long.parseLong(retorno);

				retorno = String.valueOf(Math.round(Math.round(numero / 100.0)));
			}
		}

		return retorno;
	}

	public boolean isFullTimestampFormat() {
		return fullTimestampFormat;
	}

	/**
	 * Oracle timestamp types are handled as standard timestamps
	 * @param sqlType SQL type of the column
	 */
	public void adjustOracleTimestamp(int sqlType) {
		switch (sqlType) {
			case  -101: 
			case  -102: 
				// 93 is the value of java.sql.Types.TIMESTAMP, so isTimestamp and the
				// Types.TIMESTAMP comparisons elsewhere treat these columns as timestamps.
				this.sqlType = 93;
				return  ;
			default:  
				this.sqlType = sqlType;
				break;
		
		}
	}

	/**
	 * Get the value of code.
	 * @return Value of code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Formats with the stored presentation mask; getMasked falls back to type defaults when that
	 * mask is blank.
	 */
	public String getMaskedValue(Object value) {
		return getMasked(value, presentationMask);
	}

	/**
	 * An explicit presentation mask always wins; otherwise the granularity of the pattern is
	 * chosen from the length of the sample value.
	 */
	public String getPresentationMask(String value) {
		if (presentationMask != null && presentationMask.trim().length() > 0) {
			return presentationMask;
		} else if (value == null || value.trim().length() == 0) {
			return getPresentationMask();
		} else if (isTime()) {
			// Time values longer than 5 characters get the seconds pattern, so "08:30" gets the
			// minute pattern and "08:30:15" the seconds pattern.
			if (value.length() > 5) {
				return getTimePattern();
			} else {
				return getTimePattern(Calendar.MINUTE);
			}
		} else if (isTimestamp()) {
			// For timestamps the thresholds read: above 18 characters seconds, 16 to 18 minutes,
			// 13 to 15 hour, 10 to 12 date only, and 9 or fewer fall back to the seconds pattern;
			// a length of 16 therefore yields the minute pattern.
			if (isFullTimestampFormat()) {
				return getDateTimePattern(Calendar.MILLISECOND);
			} else if (value.length() > 18) {
				return getDateTimePattern();
			} else if (value.length() > 15) {
				return getDateTimePattern(Calendar.MINUTE);
			} else if (value.length() > 12) {
				return getDateTimePattern(Calendar.HOUR_OF_DAY);
			} else if (value.length() > 9) {
				return getDatePattern();
			} else {
				return getDateTimePattern();
			}
		} else if (isDate()) {
			return getDatePattern();
		} else {
			return "";
		}
	}

	/**
	 * Get the value of sqlType is integer?
	 * @return value of sqlType is integer.
	 */
	public boolean isInteger() {
		return isSQLInteger(sqlType);
	}

	/**
	 * Build a timestamp on 1980-01-01 with the time read from the value
	 * @param value time as text
	 * @return the timestamp, or null if the value is empty
	 */
	private Timestamp getTimestamp(String value) {
		Timestamp retorno = null;

		if (value != null && value.trim().length() != 0) {
			Calendar cal = Calendar.getInstance();

			// Calendar.getInstance starts at the current moment, so milliseconds are never
			// cleared, and when the pattern does not match, the current hour, minute and second
			// are kept as well.
			cal.set(1980, 0, 1);
			Pattern p;
			p = Pattern.compile(a.a(""));
			Matcher m = p.matcher(value);

			// Group 1 gives the hour, group 2 the minute and the optional group 3 the seconds,
			// which default to 0 when absent.
			if (m.find()) {
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
				cal.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));

				String group = m.group(3);

				if (group != null) {
					cal.set(Calendar.SECOND, Integer.parseInt(group));
				} else {
					cal.set(Calendar.SECOND, 0);
				}
			}

			retorno = new Timestamp(cal.getTimeInMillis());
		}

		return retorno;
	}

	/**
	 * Get the value of sqlType is timestamp?
	 * @return value of sqlType is timestamp.
	 */
	public boolean isTimestamp() {
		return isSQLTimestamp(sqlType);
	}

	/**
	 * Get the value of type.
	 * @return Value of type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * 
	 * @return the date pattern of the system resources
	 */
	public String getDatePattern() {
		// Reads the pattern from sys on each call, so sys must be set.
		return sys.getResources().getDatePattern();
	}

	/**
	 * Get the locale of the system resources
	 * @return the system locale
	 */
	public Locale getLocale() {
		return sys.getResources().getLocale();
	}

	/**
	 * 
	 * @return decimal size
	 */
	public int getDecimalSize() {
		return dSize;
	}

	/**
	 * Get a copy of WFRDataType
	 * @return a clone of WFRDataType
	 */
	public WFRDataType cloneObj() throws CloneNotSupportedException {
		return (WFRDataType)clone();
	}

	/**
	 * 
	 * @param formatMask format mask
	 * @return number of fixed characters of the mask
	 */
	private int maskFixedSize(String formatMask) {
		// Counts the literal characters of a string mask after removing two patterns: every
		// character that is neither a backslash nor a placeholder from STRING_MASK_CHARS counts,
		// and a placeholder counts only when escaped by a preceding backslash. setSQLType adds
		// this count to the field size.
		int retorno = 0;

		formatMask = formatMask.replaceAll(a.a(""), "");
		formatMask = formatMask.replaceAll(a.a(""), "");

		for (int i=0, l = i; i< formatMask.length();i = ++l) {
			char c = formatMask.charAt(l);
			if (STRING_MASK_CHARS.indexOf(c) != -1) {
				if (l > 0 && formatMask.charAt(l - 1) == '\\') {
					retorno++;
				}
			} else if (c != '\\') {
				retorno++;
			}
		}
		return retorno;
	}

	@SuppressWarnings("deprecation")
	private Variant getVariant(Object value) throws SQLException{
		// Wraps a value in a Variant chosen by its runtime class; anything unmatched, null
		// included, becomes a string Variant holding toString or null.
		Variant retorno = new Variant();

		// Timestamp and Time extend java.util.Date, so they must be tested before the Date branch,
		// which would otherwise take them; java.sql.Date does take that branch.
		if (value instanceof Timestamp) {
			retorno.setTimestamp(Timestamp.class.cast(value));			
		} else if (value instanceof TIMESTAMP) {
			// timestampValue can throw SQLException, which is why the method declares it and
			// getMasked catches it.
			retorno.setTimestamp(TIMESTAMP.class.cast(value).timestampValue());						
		} else if (value instanceof Time) {
			retorno.setTime(Time.class.cast(value));			
		} else if (value instanceof Date) {
			retorno.setDate(Date.class.cast(value).getTime());			
		} else if (value instanceof Double) {
			retorno.setDouble(Double.class.cast(value));
		} else if (value instanceof Float) {
			retorno.setFloat(Float.class.cast(value));
		} else if (value instanceof Long) {
			retorno.setLong(Long.class.cast(value));
		} else if (value instanceof Integer) {
			retorno.setInt(Integer.class.cast(value));
		} else if (value instanceof BigDecimal) {
			retorno.setBigDecimal(BigDecimal.class.cast(value));
		} else if (value instanceof Boolean) {
			retorno.setBoolean(Boolean.class.cast(value));
		} else {
			retorno.setString(value != null ? value.toString() : null);
		}

		return retorno;
	}

	/**
	 * Same conversion with doublesQuote defaulting to true.
	 */
	public String getUpdateValue(String value, boolean padRight, String mask) {
		return getUpdateValue(value, padRight, mask, true);
	}

	/**
	 * Constructor that associates the WFRData type and mask
	 * int param - code of type
	 * String param - type
	 * String param - mask
	 */
	public WFRDataType(int code, String type, String mask, String presentation, WFRSystem sys) {
		// The presentation mask passed in takes precedence; mask is used only when presentation is
		// blank, mask is non-blank and mask does not match a pattern. A null mask is treated as
		// empty.
		this.sys = sys;

		this.code = code;
		this.type = type;
		presentationMask = presentation;
		if (mask == null) {
			mask = "";
		}
		if (presentationMask == null || presentationMask.trim().length() == 0) {
			if (mask.trim().length() != 0 && !mask.matches(a.a(""))) {
				presentationMask = mask;
			}
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFullTimestampFormat(boolean isFullTimestampFormat) {
		fullTimestampFormat = isFullTimestampFormat;
	}

	public boolean isTime() {
		return sqlType == Types.TIME || type.startsWith("");
	}

	public int getMaskType() {
		return maskType;
	}

	public boolean isBoolean() {
		return isSQLBoolean(sqlType);
	}

	/**
	 * Accepts codes 7 and 6, or any code accepted by isInteger(int) when dSize is above zero;
	 * setSQLType stores 10 for doubles and keeps their dSize above zero, so they pass through the
	 * second clause.
	 */
	private boolean isDouble(int varType) {
		return (varType == 7 || varType == 6 ||
						isInteger(varType) && dSize > 0);
	}

	/**
	 * Uses the stored presentation mask instead of a caller-supplied one.
	 */
	public String getUpdateValue(String value, boolean padRight, boolean doublesQuote) {
		return getUpdateValue(value, padRight, presentationMask, doublesQuote);
	}

	/**
	 * A mask containing a backslash is treated as a string mask, since backslash escapes
	 * placeholders in extractStringMask and maskFixedSize.
	 */
	private boolean isNumberMask(String mask) {
		return mask.indexOf('\\') == -1;
	}

	/**
	 * Derives every mask-related field from the SQL type and sizes; setFormatMask calls it again
	 * after changing the mask, so the steps must produce the same result when repeated.
	 */
	public void setSQLType(int sqlType, int precision, int precisionInt, int size, WFRSystem sys) throws Exception {
		// Oracle timestamp codes are normalized first so that every type test below sees
		// TIMESTAMP.
		this.adjustOracleTimestamp(sqlType);

		// dSize and iSize must be stored before isInteger and isDouble run, because isSQLInteger
		// and isSQLDouble decide using them.
		this.dSize = precision;
		this.iSize = precisionInt;
		this.size = size;
		// maskType is reset on each call so that a rerun from setFormatMask does not keep a number
		// or date mask type from before.
		maskType = MASK_STRING;
		// Keeps an explicit mask or replaces a blank one with the type's default pattern, which
		// depends on the sqlType just stored.
		presentationMask = getPresentationMask();
		// regularExpression changes only when REGULAR_EXPRESSION_PATTERN matches; otherwise the
		// earlier value stays.
		setRegularExpression(presentationMask);
		if (isInteger()) {
			varType = 5;
		} else if (isDouble()) {
			varType = 10;
			// A double column without a scale gets 9 decimals, which keeps isDouble(int) true for
			// the stored varType.
			if (dSize <= 0) {
				dSize = 9;
			}
		}
		// The date and time branches below overwrite the varType set above.
		if (isTime()) {
			varType = 14;
			maskType = MASK_DATE;
			if (presentationMask != null && presentationMask.trim().length() > 0) {
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				// After three patterns are removed from the mask, a length of 5 or less selects
				// the shorter web mask and anything longer the other.
				if (presentationMask.length() <= 5) {
					webMask = "";
				} else {
					webMask = "";
				}
			}
		} else if (isTimestamp()) {
			if (presentationMask != null && presentationMask.trim().length() != 0) {
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				presentationMask = presentationMask.replaceAll(a.a(""), "");
				// The same length thresholds as getPresentationMask(String) pick the web mask:
				// above 18, 16 to 18, 13 to 15 and 10 to 12 characters.
				if (presentationMask.length() > 18) {
					webMask = "";
				} else if (presentationMask.length() > 15) {
					webMask = "";
				} else if (presentationMask.length() > 12) {
					webMask = "";
				} else if (presentationMask.length() > 9) {
					webMask = "";
				}
			} else {
				webMask = "";
			}
			if (webMask == null || webMask.trim().length() == 0) {
				webMask = "";
			}
			varType = 15;
			maskType = MASK_DATE;
		} else if (isDate()) {
			dateMask = true;
			varType = 13;
			maskType = MASK_DATE;
			webMask = "";
		} else if (isBoolean()) {
			varType = 11;
		} else if (isNumeric() && isNumberMask(presentationMask)) {
			char n = '#';
			if (presentationMask.length() > 0) {
				// When the mask shows decimals, their count replaces dSize and the web mask uses
				// '0' instead of '#': a mask with 2 digits after the decimal marker gives dSize 2
				// and the suffix "00".
				int dec = decimal(presentationMask);
				if (dec > 0) {
					dSize = dec;
					n = '0';
				}
			}
			// Si es un float o double entonces aplicar el scale a la máscara web
			if (isDouble()) {
				// The prefix is chosen by where a marker sits in the mask, followed by the digit
				// character n repeated dSize times, for example "###" when dSize is 3 and no
				// decimals were found.
				webMask = (presentationMask.indexOf(a.a("")) > 0 ? a.a("") : a.a("")) + repeat(n + "", dSize);
			} else if (isSQLInteger(sqlType)) {
				webMask = "";
			}
			// Entero con ceros a la izquierda: la cantidad sale de la propia máscara (2 por omisión)
			if (presentationMask.startsWith(a.a(""))) {
				int repeat = (2);
				// webMask keeps the mask text as given before presentationMask is rebuilt from the
				// repeat count.
				webMask = presentationMask;
				if (Functions.isNumeric(presentationMask.replace(a.a(""), ""))) {
					repeat = Integer.parseInt(presentationMask.replace(a.a(""), ""));
				}
				presentationMask = a.a("") + repeat("", repeat);
			}
			// A blank mask gets a default for double columns with dSize repetitions, and another
			// default for integer columns.
			if (presentationMask.length() == 0) {
				if (isSQLDouble(sqlType)) {
					presentationMask = a.a("") + repeat("", dSize);
				}
				if (isSQLInteger(sqlType)) {
					presentationMask = "";
				}
			}
			maskType = MASK_NUMBER;
			// Number-masked fields end with size -1, because the size adjustments below skip
			// MASK_NUMBER and non-date types.
			this.size = -1;
		} else if (webMask.length() == 0) {
			if (presentationMask != null && presentationMask.equalsIgnoreCase("")) {
				webMask = "";
			} else {
				webMask = convertToJsMask(presentationMask);
			}
		}

		// For string masks containing a marker, the literal characters of the mask are added to
		// the column size; numeric columns with such a mask instead take the length of the mask
		// after removing three patterns.
		if (maskType != MASK_NUMBER && !isDate() && presentationMask != null && presentationMask.length() > 0
				&& presentationMask.indexOf(a.a("")) != -1) {
			this.size += maskFixedSize(presentationMask);
			if (isNumeric()) {
				this.size = presentationMask.replaceAll(a.a(""), "").replaceAll(a.a(""), "").replaceAll(a.a(""), "").trim().length();
			}
		}

		// Date and time fields take the length of the web mask as their size.
		if (isTime() || isDate()) {
			this.size = webMask.length();
		}
	}

	public String getMaskedValue(Object value, String mask) {
		return getMasked(value, mask);
	}

	/**
	 * Get the value of presentationMask.
	 * @return Value of presentationMask.
	 */
	public String getFormatMask() {
		return presentationMask;
	}

	/**
	 * Set the SQL type from the metadata of a result set column
	 */
	public void setSQLType(int column, ResultSet rs, WFRSystem sys) throws Exception {
		// Reads scale, precision and display size from the result set metadata and then runs the
		// same derivation as the explicit overload.
		sqlType = rs.getMetaData().getColumnType(column);
		dSize = rs.getMetaData().getScale(column);
		try {
			iSize = rs.getMetaData().getPrecision(column);
		} catch (Exception e) {
			logger.error(e);
		}
		size = rs.getMetaData().getColumnDisplaySize(column);
		this.setSQLType(sqlType, dSize, iSize, size, sys);
	}

	public static String convertStringMask(String s) {
		// The replacements run in sequence, so each sees the output of the ones before it;
		// reordering them changes the result.
		String retorno = s.replaceAll(a.a(""), a.a(""));
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll("", "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll("", a.a(""));
		retorno = retorno.replaceAll(a.a(""), a.a(""));
		retorno = retorno.replaceAll(a.a(""), a.a(""));
		retorno = retorno.trim();
		return retorno;
	}

	/**
	 * Remove the literal characters of the mask from the value
	 * @param formatMask String mask
	 * @param value String input
	 * @return the value without the literal characters of the mask
	 */
	public String extractStringMask(String formatMask, String value) {
		// Collects the literal characters of the mask with the same escape rule as maskFixedSize
		// and removes every occurrence of them from the value through Functions.removeChars.
		String toRemove = "";

		for (int i=0, l = i; i< formatMask.length();i = ++l) {
			char c = formatMask.charAt(l);

			if (STRING_MASK_CHARS.indexOf(c) != -1) {
				if (l > 0 && formatMask.charAt(l - 1) == '\\') {
					toRemove += c;
				}
			} else if (c != '\\') {
				toRemove += c;
			}
		}

		return (value = Functions.removeChars(value, toRemove));
	}

	/**
	 * Get the date pattern associated to the WFRData type
	 * @return a pattern that contains date and time
	 */
	public String getDateTimePattern() {
		return getDateTimePattern(Calendar.SECOND);
	}

	/**
	 * Get the number of decimals of the mask
	 * @param mask String mask
	 * @return the decimal size
	 */
	private int decimal(String mask) {
		// Counts the characters after the first decimal marker once three patterns are removed,
		// but only when no second marker follows; otherwise, or when the marker is absent, the
		// result is 0.
		int retorno = 0;

		if (mask.indexOf(a.a("")) != -1) {
			mask = mask.substring(mask.indexOf(a.a(""))+1);
			if (mask.indexOf(a.a("")) == -1) {
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				mask = mask.replaceAll(a.a(""), "");
				retorno = mask.length();
			}
		}
		return retorno;
	}

	public String getTimePattern(int timeType) {
		String retorno;

		// HOUR and HOUR_OF_DAY share one pattern, and every other field, Calendar.SECOND included,
		// takes the default, which getTimePattern() relies on.
		switch (timeType) {
			case  Calendar.HOUR: 
			case  Calendar.HOUR_OF_DAY: 
				retorno = a.a("");
				break;
			case  Calendar.MINUTE: 
				retorno = a.a("");
				break;
			case  Calendar.MILLISECOND: 
				retorno = a.a("");
				break;
			default:
				retorno = a.a("");
				break;
		}

		return retorno;
	}

	/**
	 * Writes an already typed value into the current row of an updatable result set after
	 * unwrapping it with Data.getObject.
	 */
	public void updateObjectResultSet(String field, Object value, ResultSet resultSet) throws Exception {
		value = Data.getObject(value);

		// Reading the current column value requires the cursor to be on a row; autoincrement
		// columns are left as they are.
		if (resultSet.getObject(field) instanceof Criteria.AutoincValue) {
			// autoincrement columns are left untouched
		} else if (value == null) {
			resultSet.updateNull(field);
		} else if (value instanceof String) {
			// A zero-length string is written as SQL NULL instead of an empty string.
			if (((String)value).length() > 0 && ((String)value).equals("") == false) {
				resultSet.updateString(field, (String)value);
			} else {
				resultSet.updateNull(field);
			}
		} else if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof Time)) {
			resultSet.updateDate(field, new java.sql.Date(Date.class.cast(value).getTime()));
		} else {
			resultSet.updateObject(field, value);
		}
	}

	/**
	 * Parse the value with the indicated mask
	 * @param mask String
	 * @param value String
	 * @return the object read from the value
	 */
	public Object extractMask(String mask, String value) throws Exception {
		// Returns null when the value or the mask is empty; otherwise parses with VariantFormatStr
		// and unwraps a Variant result through getAsObject.
		Object value2 = null;

		if (value != null && value.length() > 0 && mask.length() > 0) {
			// Number masks parse with the field's varType, and string masks with code 16, the
			// default varType of the class.
			VariantFormatStr vfsMask = new VariantFormatStr(mask, (isNumberMask(mask) ? varType : 16), getLocale());
			value2 = vfsMask.parse(value);
		}

		if (value2 instanceof Variant) {
			return (Variant.class.cast(value2)).getAsObject();					
		} else {
			return value2;
		}
	}

	/**
	 * Format the object with the mask
	 * @param value Object
	 * @param mask String
	 * @return the object formated with the mask
	 */
	public String getMasked(Object value, String mask) {
		// Formats a value for display: picks a mask when none is given, handles a few special
		// masks directly, normalizes date and time masks to the configured patterns, and formats
		// the rest through VariantFormatStr. A null value yields the empty result.
		String retorno = null;
		boolean omitirMascara = false;

		if (value != null) {
			// Without a mask the presentation mask is used; only when that is blank as well are
			// type defaults chosen and omitirMascara set, which later skips the date-mask
			// normalization.
			if (mask == null || mask.length() == 0) {
				String pFormatMask = getPresentationMask();
				if (pFormatMask.length() > 0) {
					mask = pFormatMask;
				} else {
					omitirMascara = true;
					if (isDouble()) {
						mask = a.a("");
					} else if (isInteger()) {
						mask = "";
					} else if (isTime()) {
						mask = getTimePattern();
					} else if (isTimestamp()) {
						if (isFullTimestampFormat()) {
							mask = getDateTimePattern(Calendar.MILLISECOND);
						} else {
							mask = getDateTimePattern();
						}
					} else if (isDate()) {
						mask = getDatePattern();
					} else {
						mask = "";
					}
				}
			}
			if (isNumeric()) {
				// '%' is removed from numeric masks before formatting, and surrounding spaces are
				// trimmed.
				mask = mask.replace('%', ' ').trim();
			}
			// Two special masks change only the case of the value's text.
			if (mask != null && mask.equals(a.a(""))) {
				retorno = value.toString().toUpperCase();
			} else if (mask != null && mask.equals(a.a(""))) {
				retorno = value.toString().toLowerCase();
			} else if (mask != null && mask.indexOf(a.a("")) != -1) {
				// Characters matching a pattern are stripped; one remaining character gets only a
				// prefix, two or more are split after the first two, and more than six are split
				// into 2, 4 and the rest, or into 2, 5 and the rest when the first three
				// characters equal a given literal. "1234567890" thus splits into "12", "3456" and
				// "7890".
				String telefono = value.toString().replaceAll(a.a(""), "");

				if (telefono.length() > 0) {
					retorno = a.a("") + telefono;
					if (telefono.length() > 1) {
						retorno = a.a("") + telefono.substring(0, 2) + a.a("") + telefono.substring(2, telefono.length());
						if (telefono.length() > 6 && !telefono.substring(0, 3).equals(a.a(""))) {
							retorno = a.a("") + telefono.substring(0, 2) + a.a("") + telefono.substring(2, 6) + a.a("") + telefono.substring(6, telefono.length());
						} else if (telefono.length() > 6) {
							retorno = a.a("") + telefono.substring(0, 2) + a.a("") + telefono.substring(2, 7) + a.a("") + telefono.substring(7, telefono.length());
						}
					}
				}
			} else if (mask != null && !mask.equals("")) {
				// A local copy lets string time values be formatted as code 16 without changing
				// the field's varType.
				int varType2 = varType;
				// Time masks that match none of three patterns are reduced and then replaced by
				// length: above 7 characters seconds, 5 to 7 minutes, 3 to 4 hour, otherwise
				// seconds.
				if (isTime() && !mask.matches(a.a("")) && !mask.matches(a.a("")) && !mask.matches(a.a(""))) {
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					if (value instanceof String) {
						varType2 = 16;
					} else if (mask.length() > 7) {
						mask = getTimePattern();
					} else if (mask.length() > 4) {
						mask = getTimePattern(Calendar.MINUTE);
					} else if (mask.length() > 2) {
						mask = getTimePattern(Calendar.HOUR_OF_DAY);
					} else {
						mask = getTimePattern();
					}
				} else if (isDate() && !omitirMascara) {
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
					if (isTimestamp() && isFullTimestampFormat()) {
						mask = getDateTimePattern(Calendar.MILLISECOND);
					} else if (mask.length() > 18) {
						mask = getDateTimePattern();
					} else if (mask.length() > 15) {
						mask = getDateTimePattern(Calendar.MINUTE);
					} else if (mask.length() > 12) {
						mask = getDateTimePattern(Calendar.HOUR);
					} else {
						mask = getDatePattern();
					}
					if (value instanceof String) {
						value = Functions.toDate(value.toString(), sys.getResources());
					}
				} else {
					mask = mask.replaceAll(a.a(""), "");
					mask = mask.replaceAll(a.a(""), "");
				}

				VariantFormatStr vfsMask = new VariantFormatStr(mask, varType2, getLocale());

				try {
					// A SQLException from converting an oracle.sql.TIMESTAMP is logged and
					// produces the empty result instead of propagating.
					retorno = vfsMask.format(getVariant(value));
				} catch (SQLException e) {
					logger.error(e);
					retorno = "";
				}
			} else {
				retorno = value.toString();
			}
		}
		if (retorno == null) {
			retorno = "";
		}

		// Las fechas se limpian del texto sobrante salvo que la propiedad avanzada lo desactive
		boolean advanced;
		// Because && short-circuits, the advanced property is read only for date types.
		if (isDate() && !(advanced = Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))))) {
			retorno = retorno.trim().replaceFirst(a.a(""), "").replaceFirst(a.a(""), "").replaceFirst(a.a(""), "");
		}

		return retorno;
	}

	private boolean isSQLTimestamp(int sqlType) {
		return Functions.isSQLTimestamp(sqlType);
	}

	/**
	 * Converts input text into a Data holding the typed value and sqlType; null input gives a Data
	 * holding null.
	 */
	public Object getUpdateObjectValue(String value, boolean emptyAsNull) throws Exception {
		Object retorno = null;

		if (value != null && value.equals("") == false) {
			// Date types and time fields not stored as TIMESTAMP are parsed with date patterns;
			// full-format timestamps are parsed with padded milliseconds.
			if (isDate() || (isTime() && sqlType != Types.TIMESTAMP)) {
				if (isTimestamp() && isFullTimestampFormat()) {
					retorno = getFullTimestamp(value);
				} else {
					retorno = getMaskedObject(value);
				}
			} else if (isBoolean()) {
				retorno = Functions.stringToBoolean(value);
			} else if (isTime() && sqlType == Types.TIMESTAMP) {
				retorno = getTimestamp(value);
			} else {
				String valor = value;
				// Number masks are stripped by extractNumberMask; other fields choose, from the
				// presentation mask for this value, between stripping with a pattern and removing
				// the literal characters of a string mask.
				if (maskType == MASK_NUMBER) {
					valor = extractNumberMask(value);
				} else {
					String formatMask = getPresentationMask(value);
					if (formatMask != null && formatMask.indexOf(a.a("")) != -1) { 
						valor = extractNonDigitMask(value);
					} else if (formatMask != null && formatMask.indexOf(a.a("")) != -1) {
						valor = extractStringMask(formatMask, valor);
					}
				}
				// emptyAsNull is passed on as the masked flag of getMaskedObject, which controls
				// padding of CHAR values.
				retorno = getMaskedObject(valor, emptyAsNull);
			}
		}
		return new Data(retorno, sqlType);
	}

	/**
	 * Get the string that contains the pattern
	 * @return String contains the pattern
	 */
	public String getRegularExpression() {
		return regularExpression;
	}

	/**
	 * Is the SQL type a date?
	 */
	public boolean isDate() {
		return isSQLDate(sqlType);
	}

	/**
	 * Copies the characters one by one into an array of the same length.
	 */
	private char[] toCharArray(String s) {
		char[] chars = new char[s.length()];

		for (int i=0, l = i; i< s.length();i = ++l) {
			chars[l] = s.charAt(l);
		}

		return chars;
	}

	private boolean isSQLBoolean(int sqlType) {
		return Functions.isSQLBoolean(sqlType);
	}

	public char getGroupingSeparator() {
		return sys.getResources().getDecimalSymbols().getGroupingSeparator();
	}

	/**
	 * Parses text and writes it into the current row with the typed update method for the field;
	 * autoincrement columns are skipped and null or blank text becomes SQL NULL.
	 */
	public void updateResultSet(String field, String value, ResultSet resultSet) throws Exception {
		if (resultSet.getObject(field) instanceof Criteria.AutoincValue) {
			// autoincrement columns are left untouched
		} else if (value == null || value.trim().length() <= 0 || value.compareTo("") == 0) {
			resultSet.updateNull(field);
		} else {
			// A value wrapped in single quotes is unwrapped, so "'abc'" becomes "abc"; a lone
			// quote is kept because the length must exceed 1.
			if (value.length() > 1 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
				value = value.substring(1, value.length() - 1);
			}
			if (isDate()) {
				Date date = Functions.toDate(value, getDatePattern());
				// A date that Functions.toDate cannot parse raises WFRException with the
				// invalid-date message.
				if (date == null) {
					throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT, value);
				}
				resultSet.updateDate(field, new java.sql.Date(date.getTime()));
			} else if (isTime() && sqlType == Types.TIMESTAMP) {
				DateFormat sdf;
				String mask;
				Date date;
				// Times longer than 5 characters are parsed with seconds, otherwise with minutes;
				// parse errors are logged and rethrown as WFRException with the invalid-hour
				// message.
				if (value.length() > 5) {
					mask = getTimePattern();
				} else {
					mask = getTimePattern(Calendar.MINUTE);
				}
				sdf = new SimpleDateFormat(mask);
				try {
					date = sdf.parse(value);
					resultSet.updateTimestamp(field, new Timestamp(date.getTime()));
				} catch (ParseException e) {
					logger.error("", sys.getCode(), e);
					throw new WFRException(ExceptionMessage.ERROR_INVALID_HOUR_FORMAT, value);
				}
			} else if (isTimestamp()) {
				String mask;
				if (isFullTimestampFormat()) {
					mask = getDateTimePattern(Calendar.MILLISECOND);
				} else {
					mask = getDateTimePattern();
				}
				resultSet.updateTimestamp(field, new Timestamp(Functions.toDate(value, mask).getTime()));
			} else if (isInteger()) {
				// toNumber keeps the fraction, and longValue then truncates it: "12.9" is written
				// as 12.
				resultSet.updateLong(field, toNumber(value).longValue());
			} else if (isDouble()) {
				resultSet.updateBigDecimal(field, toNumber(value));
			} else if (WFRData.isBinary(resultSet, field)) {
				// getBytes uses the platform default charset.
				resultSet.updateBytes(field, value.getBytes());
			} else if (WFRData.isBoolean(resultSet, field)) {
				resultSet.updateBoolean(field, Functions.stringToBoolean(value));
			} else {
				resultSet.updateString(field, value);
			}
		}
	}

	public boolean isSQLDouble(int sqlType) {
		return Functions.isSQLDouble(sqlType, dSize, iSize);
	}

	/**
	 * Is the SQL type a character type?
	 */
	public boolean isChar() {
		return Functions.isSQLChar(sqlType);
	}

	/**
	 * Get the WFRData type associated to a field
	 * String param - type
	 * WFRData - associated type
	 */
	static public WFRDataType getDataType(String type, WFRSystem sys) {
		// Creates a type with code 0 and no masks; sqlType stays at its default until a setSQLType
		// call.
		return new WFRDataType(0, type, "", "", sys);
	}

	/**
	 * An explicit mask wins; otherwise time is tested before timestamp, and full-format timestamps
	 * get the millisecond pattern.
	 */
	public String getPresentationMask() {
		if (presentationMask != null && presentationMask.trim().length() > 0) {
			return presentationMask;
		} else if (isTime()) {
			return getTimePattern();
		} else if (isTimestamp()) {
			if (isFullTimestampFormat()) {
				return getDateTimePattern(Calendar.MILLISECOND);
			} else {
				return getDateTimePattern();
			}
		} else if (isDate()) {
			return getDatePattern();
		} else {
			return "";
		}
	}

	public int getIntegerSize() {
		return iSize;
	}

	/**
	 * Only digits, '.', 'E' and '-' survive, so grouping commas vanish: "1,234.5" becomes 1234.5.
	 * The locale decimal separator is not translated here, unlike extractNumberMask.
	 */
	private BigDecimal toNumber(String number) {
		String retorno = "";

		char c;
		for (int i=0, l = i; i< number.length();i = ++l) {		
			c = number.charAt(l);
			if(Character.isDigit(c) || c=='.' || c == 'E' || c == '-') {
				retorno += c;
			}
		}

		if (retorno.trim().length() == 0) {
			retorno = "";
		}
		BigDecimal bigDecimal = new BigDecimal(retorno);

		return bigDecimal;
	}

	/**
	 * Set the mask for a data type
	 * @param mask mask
	 */
	public void setFormatMask(String mask) throws Exception {
		// Clears the web mask so that setSQLType derives a new one from the mask, then reruns
		// setSQLType with the stored type and sizes.
		presentationMask = mask;
		webMask = "";
		this.setSQLType(sqlType, dSize, iSize, size, sys);
	}

	private boolean isInteger(int varType) {
		return varType == 10 || varType == 2 || varType == 4 || varType == 5 || varType == 3;
	}

	public int getSize() {
		return size;
	}

	static private String repeat(String character, int count) {
		String retorno = "";

		for (int i = 1;i <= count;i++) {
			retorno += character;
		}

		return retorno;
	}

	static public String convertNumberMask(String s) {
		String retorno = s;

		// Four patterns are removed before the decimal part is measured, and the prefix depends on
		// a marker in the unmodified input s.
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.trim();

		int i = retorno.lastIndexOf(a.a(""));
		String mascara = a.a("");

		if (s.indexOf(a.a("")) == -1) {
			mascara = "";
		}

		if (i != -1) {
			mascara += a.a("");

			// j counts the characters after the last marker, and one repetition per character is
			// appended to the decimal part of the result.
			int j = retorno.substring(i + 1, retorno.length()).length();
			mascara += repeat("", j);
		}

		retorno = mascara;
		return retorno;
	}

	public boolean isDouble() {
		return isSQLDouble(sqlType);
	}

	public int getSQLType() {
		return this.sqlType;
	}

	/**
	 * Convert the text to the object of the data type
	 * @param value value to convert
	 * @param masked pad fixed char values up to their size
	 * @return the converted object
	 */
	private Object getObject(String value, boolean masked) throws Exception {
		// Builds the typed value for non-blank text; time fields stored as CHAR or VARCHAR skip
		// date parsing and continue to the other branches.
		Object retorno = null;

		if (value != null && value.trim().length() > 0) {
			if (isDate() || (isTime() && sqlType != Types.CHAR && sqlType != Types.VARCHAR)) {
				String masks = getDateTimePattern();

				// The date pattern is chosen by length as in getPresentationMask(String); values
				// of 9 or fewer characters keep the seconds pattern set above.
				if (isTimestamp() && isFullTimestampFormat()) {
					masks = getDateTimePattern(Calendar.MILLISECOND);
				} else if (value.length() > 18) {
					masks = getDateTimePattern();
				} else if (value.length() > 15) {
					masks = getDateTimePattern(Calendar.MINUTE);
				} else if (value.length() > 12) {
					masks = getDateTimePattern(Calendar.HOUR_OF_DAY);
				} else if (value.length() > 9) {
					masks = getDatePattern();
				}

				// isTime is tested before isTimestamp, so time fields stored as TIMESTAMP become
				// java.sql.Time here.
				if (isTime()) {
					retorno = new Time(Functions.toDate(value, masks).getTime());
				} else if (isTimestamp()) {
					retorno = new Timestamp(Functions.toDate(value, masks).getTime());
				} else {
					retorno = new java.sql.Date(Functions.toDate(value, masks).getTime());
				}
			} else if (isDouble()) {
				retorno = toNumber(value);
			} else if (isInteger()) {
				retorno = toNumber(value).longValue();
			} else if (isBoolean()) {
				retorno = Functions.stringToBoolean(value);
			} else if (masked && sqlType == Types.CHAR) {
				// With masked set, CHAR values are padded up to iSize: iSize 5 and "ab" gives 3
				// added repetitions, while a value longer than iSize gets none.
				int padRight = iSize - value.length();
				value += repeat(a.a(""), padRight);
				retorno = value;
			} else {
				retorno = value;
			}
		}

		return retorno;
	}

	/**
	 * Convert the text to the object of the data type
	 * @param value value to convert
	 * @return the converted object
	 */
	public Object getMaskedObject(String value) throws Exception {
		return getMaskedObject(value, false);
	}

	/**
	 * Get the time pattern with seconds
	 * @return a time pattern
	 */
	public String getTimePattern() {
		return getTimePattern(Calendar.SECOND);
	}

	private String completeMilliseconds(String value) {
		String retorno = value;

		// Null or empty input returns an empty string, so getFullTimestamp returns null for it.
		if (value == null || value.length() == 0) {
			retorno = "";
		} else {
			Matcher m = MILLISECONDS_PATTERN.matcher(retorno);

			if (m.find()) {
				// Appends one repetition per missing millisecond digit up to three: a captured
				// group of 1 digit gets 2 appends.
				for (int i = 3 - m.group(1).length(); i > 0; i--) {
					retorno += "";
				}
			}
		}
		return retorno;
	}

	/**
	 * Set the string that contains the pattern
	 * @param value String contains the pattern
	 */
	public void setRegularExpression(String value) {
		// Only group 1 of a match is stored; a non-matching value leaves regularExpression
		// unchanged.
		Matcher m = REGULAR_EXPRESSION_PATTERN.matcher(value);

		if (m.find()) {
			regularExpression = m.group(1);
		}
	}

	private String extractNonDigitMask(String value) {
		return value.replaceAll(a.a(""), "");
	}

	/**
	 * Is the SQL type numeric?
	 */
	public boolean isNumeric() {
		return isSQLInteger(sqlType) || isSQLDouble(sqlType);
	}

	public String getTypeName() {
		// The first matching test wins, so date comes before time, integer before double.
		if (isDate()) {
			return a.a("");
		} else if (isTime()) {
			return a.a("");
		} else if (isInteger()) {
			return a.a("");
		} else if (isDouble()) {
			return "";
		} else {
			return a.a("");
		}
	}

	static public String convertDateMask(String s) {
		// The input is uppercased and trimmed first, so every replacement below sees uppercase
		// text.
		String retorno = s.toUpperCase().trim();

		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll("", "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll("", "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.replaceAll("", "");
		retorno = retorno.replaceAll(a.a(""), "");
		retorno = retorno.trim();

		return retorno;
	}

	/**
	 * Get the timestamp associated with the input string
	 * @param asText String input
	 * @return Timestamp associated to the input string
	 */
	private Timestamp getFullTimestamp(String asText) {
		Timestamp retorno = null;

		// Milliseconds are padded to three digits before the full millisecond pattern is applied.
		asText = completeMilliseconds(asText);
		if (asText != null && asText.length() > 0) {
			retorno = new Timestamp(Functions.toDate(asText, getDateTimePattern(Calendar.MILLISECOND)).getTime());
		}

		return retorno;
	}

	/**
	 * Constructor for a field of the given SQL type
	 * int param - type of field
	 */
	public WFRDataType(int fieldType, WFRSystem sys) {
		this.sys = sys;

		// Going through adjustOracleTimestamp lets Oracle timestamp codes reach the TIMESTAMP case
		// below; SQL types with no case keep the string defaults, varType 16 and zero sizes.
		adjustOracleTimestamp(fieldType);
		code = 99999;
		maskType = MASK_STRING;

		switch (sqlType) {
			case  Types.DATE: 
				dateMask = true;
				presentationMask = sys.getResources().getDatePattern();
				webMask = "";
				varType = 13;
				maskType = MASK_DATE;
				break;
			case  Types.TIME: 
				presentationMask = getTimePattern();
				webMask = "";
				varType = 14;
				maskType = MASK_DATE;
				break;
			case Types.TIMESTAMP:
				// Timestamps take the date-time pattern from the resources directly instead of
				// composing it with getDateTimePattern.
				presentationMask = sys.getResources().getDateTimePattern();
				webMask = "";
				varType = 15;
				maskType = MASK_DATE;
				break;
		
		}
	}

	private String convertToJsMask(String s) {
		String retorno = "";

		// Only non-date types with a non-blank mask are converted; number masks are reduced to
		// their decimal structure, and other masks go through a chain of replacements.
		if (!isDate() && s != null && s.length() > 0) {
			retorno = s;

			if (maskType == MASK_NUMBER) {
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.trim();

				int i = retorno.lastIndexOf(a.a(""));
				String mascara = a.a("");
				if (s.indexOf(a.a("")) == -1) {
					mascara = "";
				}
				if (i != -1) {
					mascara += a.a("");

					int j = retorno.substring(i + 1, retorno.length()).length();
					mascara += repeat("", j);
				}
				retorno = mascara;
			} else {
				retorno = retorno.replaceAll(a.a(""), a.a(""));
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll("", "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll(a.a(""), "");
				retorno = retorno.replaceAll("", a.a(""));
				retorno = retorno.replaceAll(a.a(""), a.a(""));
				retorno = retorno.replaceAll(a.a(""), a.a(""));
				retorno = retorno.trim();
			}
		}

		return retorno;
	}

	/**
	 * Get a date time pattern contains date + time (with a granularity)
	 * @param timeType int representing time
	 * @return a pattern that contains date and time
	 */
	public String getDateTimePattern(int timeType) {
		// Joins the date pattern, a separator literal and the time pattern for the requested
		// granularity.
		return getDatePattern() + a.a("") + getTimePattern(timeType);
	}

	/**
	 * Same conversion with emptyAsNull defaulting to false.
	 */
	public Object getUpdateObjectValue(String asText) throws Exception {
		return getUpdateObjectValue(asText, false);
	}

	/**
	 * Get the sqlType is integer?
	 * @return value of sqlType is integer.
	 */
	private boolean isSQLInteger(int sqlType) {
		// Passing dSize and iSize lets the same SQL type count as integer or as double depending
		// on scale and precision.
		return Functions.isSQLInteger(sqlType, dSize, iSize);
	}

	private boolean isSQLDate(int sqlType) {
		return Functions.isSQLDate(sqlType) && !this.type.startsWith("");
	}

	public boolean isDateMask() {
		return dateMask;
	}

	public char getDecimalSeparator() {
		return sys.getResources().getDecimalSymbols().getDecimalSeparator();
	}

	/**
	 * Convert the text to the object of the data type
	 * @param value value to convert
	 * @param masked pad fixed char values up to their size
	 * @return the converted object, or null if the value is empty
	 */
	public Object getMaskedObject(String value, boolean masked) throws Exception {
		Object retorno = null;

		// Blank text gives null without calling getObject.
		if (value != null && value.trim().length() > 0) {
			retorno = getObject(value, masked);
		}

		return retorno;
	}

	/**
	 * 1111 is the value of java.sql.Types.OTHER, kept until a constructor or setSQLType stores the
	 * real type.
	 */
	private int sqlType = 1111;
	private String type = "";
	private int code;
	private WFRSystem sys;
	private int size;
	private String regularExpression = "";
	private String presentationMask = "";
	private String webMask = "";
	private boolean dateMask;
	private boolean fullTimestampFormat;
	/**
	 * Code 16 is also what getMasked and extractMask pass to VariantFormatStr for string
	 * formatting.
	 */
	private int varType = 16;
	/**
	 * Precision of the column, also used as the pad length for CHAR values in getObject.
	 */
	private int iSize;
	/**
	 * Scale of the column; setSQLType may replace it with the decimals of the mask or with a
	 * default of 9.
	 */
	private int dSize;
	private int maskType = MASK_STRING;
	//Máscara numérica
	public final static int MASK_NUMBER = 1;
	//Máscara de fecha
	public final static int MASK_DATE = 2;
	//Máscara de cadena
	public final static int MASK_STRING = 0;
	final String STRING_MASK_CHARS = "";
	final String NUMBER_MASK_CHARS = "";
	/**
	 * Group 1 holds the millisecond digits that completeMilliseconds pads.
	 */
	private static final Pattern MILLISECONDS_PATTERN = Pattern.compile(a.a(""));
	/**
	 * Group 1 of a match becomes regularExpression in setRegularExpression.
	 */
	public static final Pattern REGULAR_EXPRESSION_PATTERN = Pattern.compile(a.a(""));
	private static Logger logger = Logger.getLogger(WFRDataType.class);
	private static final long serialVersionUID = 8082268599768005793L;
}
