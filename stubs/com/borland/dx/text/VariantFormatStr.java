// Stand-in for com.borland.dx.text.VariantFormatStr (an old commercial data library served by no registry):
// formats a Variant with a mask and parses text back. Numbers take a java.text.DecimalFormat pattern, dates and
// times a java.text.SimpleDateFormat pattern; text takes an edit mask: '\' makes the next character a literal,
// a letter, digit, '#', '?' or '&' stands for one character of the value, any other character is a literal.
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VariantFormatStr {

	private final String pattern;
	private final int variantType;
	private final Locale locale;

	public VariantFormatStr(String pattern, int variantType, Locale locale) {
		this.pattern = pattern;
		this.variantType = variantType;
		this.locale = locale;
	}

	public String format(Variant variant) {
		Object value = variant.getAsObject();
		if (value == null) {
			return "";
		}
		switch (variantType) {
		case Variant.BYTE:
		case Variant.SHORT:
		case Variant.INT:
		case Variant.LONG:
		case Variant.FLOAT:
		case Variant.DOUBLE:
		case Variant.BIGDECIMAL:
			return numberFormat().format(value instanceof String ? new BigDecimal(((String) value).trim()) : value);
		case Variant.DATE:
		case Variant.TIME:
		case Variant.TIMESTAMP:
			return new SimpleDateFormat(pattern, locale).format(value);
		case Variant.STRING:
			return edit(value.toString(), true);
		default:
			return value.toString();
		}
	}

	public Variant parse(String text) throws ParseException {
		Variant variant = new Variant();
		switch (variantType) {
		case Variant.BYTE:
		case Variant.SHORT:
		case Variant.INT:
		case Variant.LONG:
		case Variant.FLOAT:
		case Variant.DOUBLE:
		case Variant.BIGDECIMAL: {
			DecimalFormat format = numberFormat();
			format.setParseBigDecimal(true);
			BigDecimal number = (BigDecimal) format.parse(text.trim());
			if (variantType == Variant.LONG) {
				variant.setLong(number.longValue());
			} else if (variantType == Variant.FLOAT) {
				variant.setFloat(number.floatValue());
			} else if (variantType == Variant.DOUBLE) {
				variant.setDouble(number.doubleValue());
			} else if (variantType == Variant.BIGDECIMAL) {
				variant.setBigDecimal(number);
			} else {
				variant.setInt(number.intValue());
			}
			break;
		}
		case Variant.DATE:
		case Variant.TIME:
		case Variant.TIMESTAMP: {
			Date date = new SimpleDateFormat(pattern, locale).parse(text);
			if (variantType == Variant.TIME) {
				variant.setTime(new Time(date.getTime()));
			} else if (variantType == Variant.TIMESTAMP) {
				variant.setTimestamp(new Timestamp(date.getTime()));
			} else {
				variant.setDate(date.getTime());
			}
			break;
		}
		case Variant.BOOLEAN:
			variant.setBoolean(Boolean.parseBoolean(text.trim()));
			break;
		default:
			variant.setString(edit(text, false));
		}
		return variant;
	}

	private DecimalFormat numberFormat() {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
	}

	/**
	 * Walks the edit mask over the text: with literals (formatting) or without them (parsing).
	 * A character of the text equal to the literal where it stands is taken as that literal;
	 * text left over when the mask ends is kept.
	 */
	private String edit(String text, boolean withLiterals) {
		StringBuilder result = new StringBuilder();
		int t = 0;
		for (int m = 0; m < pattern.length() && t < text.length(); m++) {
			char c = pattern.charAt(m);
			boolean literal = c == '\\' || !(Character.isLetterOrDigit(c) || c == '#' || c == '?' || c == '&');
			if (c == '\\' && m + 1 < pattern.length()) {
				c = pattern.charAt(++m);
			}
			if (!literal) {
				result.append(text.charAt(t++));
				continue;
			}
			if (text.charAt(t) == c) {
				t++;
			}
			if (withLiterals) {
				result.append(c);
			}
		}
		return result.append(text.substring(t)).toString();
	}
}
