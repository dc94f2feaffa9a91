package wfr.rules;

import wfr.util.Functions;

/**
 * The name helpers the rule compilers use; they are those of Functions.
 */
public class RulesFunctions {

	/**
	 * Every method hands on to Functions unchanged, so rules and the rest of the program reduce
	 * names alike.
	 */
	public static String reduceVariable(String str) {
		return Functions.reduceVariable(str);
	}

	public static String reduceVariable(String str, boolean toUpper) {
		return Functions.reduceVariable(str, toUpper);
	}

	public static String translateAcentos(String entrada) {
		return Functions.translateAcentos(entrada);
	}
}
