/*
 * Turns a text into a tree of DFMObject nodes by walking it one character at a time. The fields
 * source, parseIndex, current and endOfParse form one cursor shared by every read method: getNext
 * moves it, getBlanks skips blank characters, and getToken collects the run of characters matching
 * a given pattern. parse resets the cursor, checks the opening word and hands the root to
 * parseObject, which recurses for nested objects and calls getValue for each property. root is set
 * only by parse, so load or the source constructor must run before getRoot or toString.
 */
package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

public class DFMParser {

	private String source = "";
	private String current = "";
	private int parseIndex = 0;
	/**
	 * Set once the cursor runs past the last character; current then keeps the last character, so
	 * loops must test this flag to stop.
	 */
	private boolean endOfParse = false;
	private DFMObject root;

	private static final String exprBlankReturns = "";
	private static final String exprIdentifier = "";
	private static final String exprPropertyIdentifier = "";
	private static final String exprSetValue = "";
	private static final String exprEqual = "";
	private static final String exprColon = "";
	private static final String exprDigits = "";
	private static final String exprHexDigits = "";

	public DFMParser() {
		super();
	}

	public DFMParser(String source) throws DFMParserException {
		super();
		load(source);
	}

	private void parse() throws DFMParserException {

		endOfParse = false;
		root = new DFMObject();
		parseIndex = 0;
		// An empty source makes this substring throw StringIndexOutOfBoundsException before any
		// token is read.
		current = source.substring(parseIndex, parseIndex + 1);
		getBlanks();
		String token = "";
		token = getToken(exprIdentifier);
		// The first word must equal one fixed keyword; any other word is put into the exception
		// message.
		if (!token.equals(a.a(""))) {
			throw new DFMParserException(a.a("") + token);
		}
		parseObject(root);

	}

	private void parseObject(DFMObject object) throws DFMParserException {

		String token;
		String token2;
		String value;
		token = getToken(exprIdentifier);

		// When getToken finds no separator here, the first identifier is stored under a fixed
		// property key and the next identifier becomes the type; otherwise the first identifier is
		// the type.
		token2 = getToken(exprEqual);
		if (token2.equals("")) {
			object.properties.put(a.a(""), token);
			token = getToken(exprIdentifier);
			object.type = token;
		} else {
			object.type = token;
		}

		while (true) {

			token = getToken(exprPropertyIdentifier);
			// One fixed word opens a child object, parsed recursively one level deeper, and
			// another ends this object; any other word is a property name.
			if (token.equals(a.a(""))) {
				DFMObject subobject = new DFMObject();
				subobject.parent = object;
				subobject.level = object.level + 1;
				object.objects.add(subobject);
				parseObject(subobject);
			} else if (token.equals(a.a(""))) {
				break;
			} else {
				token2 = getToken(exprEqual);
				if (!token2.equals("")) {
					// The message carries parseIndex so it points at the character where reading
					// stopped.
					throw new DFMParserException(
							a.a("") + String.valueOf(parseIndex));
				}
				value = getValue();
				object.properties.put(token, value);
			}

			// Ends the loop when input runs out before the closing word, so a cut-off text still
			// yields the partial tree.
			if (endOfParse) {
				break;
			}
		}

	}

	private String getValue() {

		// The first character picks the value form; when no branch matches, null is returned and
		// stored as the property value.
		String value = null;
		getBlanks();
		if (current.matches(a.a(""))) {
			value = getToken(exprDigits);
		} else if (current.matches(a.a(""))) {
			value = getToken(exprHexDigits);
		} else if (current.matches(a.a(""))) {
			value = getString(false);
		} else if (current.equals("")) {
			getNext();
			value = getToken(exprSetValue);
			getNext();
		} else if (current.equals(a.a(""))) {
			getNext();
			getBlanks();
			if (current.matches(a.a(""))) {
				value = getString(true);
			} else {
				value = getIntegers();
			}
			getNext();
		} else if (current.equals(a.a(""))) {
			getNext();
			value = "";
			while (!current.equals(a.a("")) && !endOfParse) {
				getBlanks();
				String token = getToken(exprIdentifier);
				// a character that is no identifier is kept as it is, so the read goes on
				if (token.length() == 0 && !current.equals(a.a("")) && !endOfParse) {
					token = current;
					getNext();
				}
				value = value + token;
			}
			getNext();
		}

		return value;
	}

	private String getIntegers() {

		StringBuilder buf = new StringBuilder();
		boolean first = true;
		// Digit runs are joined with one fixed separator between runs but not before the first, so
		// three runs give two separators.
		while (current.matches(a.a("")) && !endOfParse) {
			if (first) {
				first = false;
			} else {
				buf.append(a.a(""));
			}
			String v = getToken(exprDigits);
			buf.append(v);
			getBlanks();
		}

		return buf.toString();
	}

	private String getString(boolean allowEscapedChars) {

		StringBuilder buf = new StringBuilder();
		// joined is true after a piece not followed by the join character; only then, and only
		// with escapes allowed, a fixed separator goes in before the next piece.
		boolean joined = false;
		while (current.matches(a.a("")) && !endOfParse) {
			if (allowEscapedChars && joined) {
				buf.append(a.a(""));
			}
			joined = true;
			if (current.equals(a.a(""))) {
				buf.append(getQuotedString());
			} else if (current.equals("")) {
				buf.append(getEscapedChar());
			}
			getBlanks();
			// A join character after a piece links it straight to the next one, so joined is reset
			// and the character is skipped.
			if (!current.equals(a.a(""))) {
				continue;
			}
			joined = false;
			getNext();
			getBlanks();
		}

		return buf.toString();
	}

	private String getQuotedString() {
		StringBuilder buf = new StringBuilder();
		getNext();
		// Characters are copied as they are until the closing character, which is skipped after
		// the loop.
		while (!current.equals(a.a("")) && !endOfParse) {
			buf.append(current);
			getNext();
		}
		getNext();
		return buf.toString();
	}

	private String getEscapedChar() {
		getNext();
		String s = getToken(exprDigits);
		// The digits are read as a decimal code and cast to char, e.g. 65 becomes 'A'; no digits
		// makes Integer.parseInt throw NumberFormatException.
		return String.valueOf((char) Integer.parseInt(s));
	}

	private String getToken(String regexpr) {
		String token = null;
		StringBuilder buf = new StringBuilder();

		// Blanks are skipped first, so callers need not skip them; the result is empty, never
		// null, when the current character does not match.
		getBlanks();

		while (current.matches(regexpr) && !endOfParse) {
			buf.append(current);
			getNext();
		}
		token = buf.toString();

		return token;
	}

	private void getBlanks() {
		
		while (current.matches(exprBlankReturns)) {
			if (endOfParse) {
				break;
			}
			getNext();
		}

	}

	private void getNext() {
		parseIndex = parseIndex + 1;
		if (parseIndex < source.length()) {
			current = source.substring(parseIndex, parseIndex + 1);
		} else {
			endOfParse = true;
		}
	}

	public void load(String source) throws DFMParserException {
		this.source = source;
		parse();
	}

	@Override
	public String toString() {
		return root.toString();
	}

	public DFMObject getRoot() {
		return root;
	}

	public class DFMObject {

		protected List<DFMObject> objects;
		protected Map<String, String> properties;
		private DFMObject parent = null;
		private String type = "";
		private int level = 0;

		public DFMObject() {
			objects = new ArrayList<DFMObject>();
			properties = new HashMap<String, String>();
		}

		public DFMObject getParent() {
			return parent;
		}

		public String getProperty(String name) {
			return properties.get(name);
		}

		public int getLevel() {
			return level;
		}

		@Override
		public String toString() {

			StringBuilder buf = new StringBuilder();
			StringBuilder indent = new StringBuilder();
			// Two indent units per level, so a child at level 2 is indented by four.
			for (int x = 0; x < level * 2; x++) {
				indent.append(a.a(""));
			}
			StringBuilder indentSubLevel = new StringBuilder();
			for (int x = 0; x < (level + 1) * 2; x++) {
				indentSubLevel.append(a.a(""));
			}

			buf.append(indent).append(a.a(""));
			String pName = properties.get(a.a(""));
			if (pName != null) {
				buf.append(pName).append(a.a(""));
			}
			buf.append(type + "\n");

			// HashMap keeps no key order, so properties print in no fixed order.
			for (String key : properties.keySet()) {
				String value = properties.get(key);
				buf.append(indentSubLevel).append(key).append(a.a(""))
						.append(value).append("\n");
			}

			for (DFMObject obj : objects) {
				buf.append(obj.toString()).append("\n");
			}

			buf.append(indent).append(
					a.a(""));
			return buf.toString();

		}

	}

	public class DFMParserException extends Exception {

		private static final long serialVersionUID = 1027037629572429838L;

		public DFMParserException(String msg) {
			super(msg);
		}

	}

}
