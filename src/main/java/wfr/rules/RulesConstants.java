/*
 * Holds the string keys used across the rules code as compile-time constants in one interface, so
 * a class such as WFRJSRule can implement it and use the names unqualified. Most values are the
 * constant's own name in capitals. SQLCONSULTA and SQLATUALIZACAO differ from their names by an
 * underscore, and TAB and NEW_LINE hold whitespace rather than a key. In the code shown, PARAM and
 * VAR name child elements of a rule definition's root, and TYPE names the attribute read from each
 * PARAM element.
 */
package wfr.rules;

/**
 * Fields of an interface are implicitly public, static and final, so these modifiers are
 * redundant. Because each is a constant String expression, its value is copied into every class
 * that uses it at compile time, so a changed value reaches a caller only after that caller is
 * recompiled.
 */
public interface RulesConstants {
	/**
	 * String comparison with equals is case-sensitive, so a key compared that way matches only the
	 * exact capitalisation stored here.
	 */
	public static final String COMMAND = "COMMAND";
	public static final String SQLCONCAT = "SQLCONCAT";
	public static final String OPRXOR = "OPRXOR";
	public static final String OPRAND = "OPRAND";
	public static final String OPROR = "OPROR";
	public static final String OPRANDBIT = "OPRANDBIT";
	public static final String ACTION = "ACTION";
	public static final String ID = "ID";
	public static final String CONDITION = "CONDITION";
	public static final String SQLNOT = "SQLNOT";
	public static final String FUNCTION = "FUNCTION";

	public static final String RETURN = "RETURN";
	public static final String DECISION = "DECISION";
	public static final String REALNAME = "REALNAME";

	public static final String SQLMULTIPLY = "SQLMULTIPLY";
	public static final String CONSTANT = "CONSTANT";

	public static final String PSQL = "PSQL";
	public static final String SOBETWEEN = "SOBETWEEN";
	public static final String SQLSUBTRACT = "SQLSUBTRACT";
	public static final String COMPOSE = "COMPOSE";
	public static final String SQLFUNCTION = "SQLFUNCTION";
	public static final String OPRSHIFTRIGHT = "OPRSHIFTRIGHT";
	public static final String RULERETURN = "RULERETURN";
	public static final String IFTRUE = "IFTRUE";
	public static final String LOGICO = "LOGICO";
	public static final String AND = "AND";
	public static final String SQLAND = "SQLAND";
	public static final String INSERT = "INSERT";
	public static final String DATE = "DATE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String SQLSUM = "SQLSUM";
	public static final String WHILE = "WHILE";
	public static final String COR = "COR";

	/**
	 * Holds two space characters, not a tab character, so indentation built from it advances two
	 * columns per repetition.
	 */
	public static final String TAB = "  ";
	/**
	 * A single line feed with no carriage return, whatever the platform's line separator is.
	 */
	public static final String NEW_LINE = "\n";
	public static final String HORA = "HORA";
	/**
	 * Unlike most constants here, the value has an underscore that the constant's name lacks, so
	 * the key cannot be rebuilt from the name.
	 */
	public static final String SQLCONSULTA = "SQL_CONSULTA";
	public static final String ACTIVITY = "ACTIVITY";
	public static final String SQLAVG = "SQLAVG";
	public static final String FORMULARIO = "FORMULARIO";
	public static final String DECLARERETURN = "DECLARERETURN";
	public static final String OPRORBIT = "OPRORBIT";
	public static final String FLUXO = "FLUXO";
	public static final String SOLIKE = "SOLIKE";
	public static final String SQL = "SQL";
	public static final String SQLOR = "SQLOR";
	public static final String COMPARE = "COMPARE";
	public static final String NUMERO = "NUMERO";
	public static final String DATA = "DATA";
	public static final String OPRIF = "OPRIF";
	public static final String CALLRULE = "CALLRULE";
	public static final String FRACIONADO = "FRACIONADO";
	public static final String IFFALSE = "IFFALSE";
	public static final String TABELA = "TABELA";
	public static final String TABLE = "TABLE";

	public static final String AUTHOR = "AUTHOR";
	public static final String EBFEVENTASSOCIATE = "EBFEVENTASSOCIATE";
	public static final String SOEQUAL = "SOEQUAL";
	public static final String UPDATE = "UPDATE";
	public static final String SOLESSTHAN = "SOLESSTHAN";
	public static final String SOLESSTHANOREQUALTO = "SOLESSTHANOREQUALTO";
	public static final String SOGREATERTHANOREQUALTO = "SOGREATERTHANOREQUALTO";
	public static final String SONOTEQUAL = "SONOTEQUAL";
	public static final String SOGREATERTHAN = "SOGREATERTHAN";
	public static final String SOINLIST = "SOINLIST";
	public static final String SOISNULL = "SOISNULL";
	public static final String EXPRESSION = "EXPRESSION";
	public static final String PARAMSCOUNT = "PARAMSCOUNT";
	public static final String EBFEXECUTEJS = "EBFEXECUTEJS";
	public static final String SOLIKESTARTING = "SOLIKESTARTING";
	public static final String SOLIKEEND = "SOLIKEEND";
	public static final String PARAMS = "PARAMS";
	public static final String REFERENCE = "REFERENCE";
	public static final String DELETE = "DELETE";
	public static final String VARIABLE = "VARIABLE";
	public static final String SQLADD = "SQLADD";
	public static final String SQLDIVIDE = "SQLDIVIDE";
	public static final String DEFINE = "DEFINE";
	public static final String NULL = "NULL";
	public static final String SQLCONSTANT = "SQLCONSTANT";
	public static final String CAMPO = "CAMPO";
	public static final String OPRSHIFTLEFT = "OPRSHIFTLEFT";
	public static final String NOT = "NOT";
	public static final String LETRAS = "LETRAS";
	public static final String SQLFIELD = "SQLFIELD";
	/**
	 * Follows the same pattern as SQLCONSULTA: the stored key has an underscore after SQL.
	 */
	public static final String SQLATUALIZACAO = "SQL_ATUALIZACAO";
	public static final String REMARK = "REMARK";
	public static final String HEADER = "HEADER";
	/**
	 * WFRJSRule.init reads this attribute from each PARAM element and appends its value to
	 * metaData in parameter order.
	 */
	public static final String TYPE = "TYPE";
	/**
	 * WFRJSRule.init reads every child element with this name, in document order, as one variable
	 * name of the rule.
	 */
	public static final String VAR = "VAR";
	public static final String COMPONENTNAME = "COMPONENTNAME";
	public static final String COMPONENTE = "COMPONENTE";
	public static final String NAME = "NAME";
	/**
	 * WFRJSRule.init reads every child element with this name, in document order, as one input
	 * name, and their count fixes the length of the input arrays.
	 */
	public static final String PARAM = "PARAM";
	public static final String SELECT = "SELECT";
	public static final String INTEIRO = "INTEIRO";
	public static final String RESTRICTIONS = "RESTRICTIONS";
	public static final String OPRUNSIGNEDSHIFTRIGHT = "OPRUNSIGNEDSHIFTRIGHT";
}
