/*
 * Checks that a logical expression is well formed and collects the variable names in it, without
 * evaluating anything. The constructor splits the text into tokens. A recursive-descent parser
 * then walks them through the shared cursor pos, each level calling the next tighter one: or, and,
 * not with one optional comparison, arithmetic, then operand. Keywords match ignoring case, and
 * any bad token, or one left over after parsing, raises IllegalArgumentException.
 */
package wfr.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed logical expression such as <code>A > 1 and (B = 'x' or not C)</code>.
 * Operators: or ||, and &&, not !, = == != <> < <= > >=, + - * / %; operands: numbers, quoted
 * strings, true, false, null, function calls f(x, y) and variables (names, dots allowed).
 */
public class LogicalExpression {

	private final List<String> tokens = new ArrayList<String>();

	private final Set<String> variables = new LinkedHashSet<String>();

	private int pos;

	/**
	 * @throws IllegalArgumentException if the text is not a well-formed expression
	 */
	public LogicalExpression(String expression) {
		tokenize(expression);
		parseOr();
		if (pos < tokens.size()) {
			throw error();
		}
	}

	/**
	 * @return the names of the variables, each once, in the order they first appear
	 */
	public String[] variableNames() {
		return variables.toArray(new String[variables.size()]);
	}

	private void tokenize(String s) {
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'' || c == '"') {
				// The literal ends at the next quote of the same kind, with no escapes; the token
				// keeps both quotes.
				i = s.indexOf(c, i + 1);
				if (i < 0) {
					throw new IllegalArgumentException("Unterminated string in: " + s);
				}
				i++;
			} else if (Character.isDigit(c)) {
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_') {
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
					i++;
				}
			} else if (i + 1 < s.length() && isTwoCharOperator(s.substring(i, i + 2))) {
				i += 2;
			} else if ("=<>!+-*/%(),".indexOf(c) >= 0) {
				i++;
			} else {
				throw new IllegalArgumentException("Unexpected '" + c + "' in: " + s);
			}
			tokens.add(s.substring(start, i));
		}
	}

	private static boolean isTwoCharOperator(String op) {
		return op.equals("==") || op.equals("!=") || op.equals("<>") || op.equals("<=") || op.equals(">=")
				|| op.equals("&&") || op.equals("||");
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String... options) {
		for (String option : options) {
			if (peek().equalsIgnoreCase(option)) {
				pos++;
				return true;
			}
		}
		return false;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Unexpected " + (pos < tokens.size() ? "'" + peek() + "'" : "end") + " in: " + String.join(" ", tokens));
	}

	private void parseOr() {
		do {
			parseAnd();
		} while (accept("or", "||"));
	}

	private void parseAnd() {
		do {
			parseNot();
		} while (accept("and", "&&"));
	}

	private void parseNot() {
		if (accept("not", "!")) {
			parseNot();
		} else {
			parseSum();
			// At most one comparison per term: in a = b = c the second = is left unread and the
			// constructor rejects it.
			if (accept("=", "==", "!=", "<>", "<", "<=", ">", ">=")) {
				parseSum();
			}
		}
	}

	private void parseSum() {
		do {
			// All arithmetic operators share one level, since only the order of tokens is checked.
			parseOperand();
		} while (accept("+", "-", "*", "/", "%"));
	}

	private void parseOperand() {
		String token = peek();
		if (accept("-")) {
			parseOperand();
		} else if (accept("(")) {
			parseOr();
			if (!accept(")")) {
				throw error();
			}
		} else if (token.length() == 0 || "=<>!+*/%),&|".indexOf(token.charAt(0)) >= 0 || isWord(token, "and", "or", "not")) {
			throw error();
		} else {
			pos++;
			char c = token.charAt(0);
			// Literals are consumed without being recorded; true, false and null match ignoring
			// case.
			if (c == '\'' || c == '"' || Character.isDigit(c) || isWord(token, "true", "false", "null")) {
				return;
			}
			// A name followed by ( is a call. The name is not recorded, but each argument is a
			// full expression, so f(a, b) records a and b.
			if (accept("(")) {
				if (!accept(")")) {
					do {
						parseOr();
					} while (accept(","));
					if (!accept(")")) {
						throw error();
					}
				}
			} else {
				variables.add(token);
			}
		}
	}

	private static boolean isWord(String token, String... words) {
		for (String word : words) {
			if (token.equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}
}
