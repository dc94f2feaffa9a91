/*
 * Keeps the user-facing error texts of the rules code, in Portuguese, as string constants. Several
 * carry numbered placeholders such as {0} in the style of java.text.MessageFormat.
 */
package wfr.rules;

public interface RulesMessages {
	/**
	 * The placeholder sits inside escaped double quotes, so an inserted value shows up quoted. The
	 * other conversion messages have the same shape.
	 */
	public static final String ERROR_DATE_CONVERSION = "Erro de conversão: \"{0}\" para Data!";
	public static final String ERROR_SQL_FUNCTION_NOT_IMPLEMENTED = "Função SQL definida não implementada.";
	public static final String ERROR_UNKNOWN_TYPE = "Tipo desconhecido!";
	public static final String ERROR_PARAMETER_SQL_NOT_FOUND = "Parâmetro do SQL não informado!";
	public static final String ERROR_INCORRECT_DATE_PARAM = "Parâmetro de conversão para data não informado ou nulo!";
	public static final String NULL_NOT_PERMITED = "Nulo não permitido na função \"{0}\"!";
	public static final String ERROR_PARAMETER_NOT_FOUND = "Parâmetro não informado!";
	public static final String ERROR_WHILE_CONDITION = "Condição do laço não informada!";
	public static final String ERROR_DOUBLE_CONVERSION = "Erro de conversão: \"{0}\" para Fracionado!";
	/**
	 * Takes three placeholders, each on its own line because of the embedded line feeds, labelled
	 * as the called rule, the expected parameters and the defined parameters.
	 */
	public static final String ERROR_RULE_PARAMS_COUNT = "Regra Chamada: {0}\nParâmetros Esperados: {1}\nParâmetros Definidos: {2}";
	public static final String ERROR_CONSTANT_WITHOUT_VARIABLE = "O tipo constante deve ser atribuído a uma variável!";
	public static final String ERROR_RULE_NOT_FOUND = "Regra \"{0}\" não encontrada";
	public static final String ERROR_BOOLEAN_CONVERSION = "Erro de conversão: \"{0}\" para Lógico!";
	public static final String ERROR_PARAMETER_TYPE = "Parâmetro informado com tipo incorreto!";
	public static final String ERROR_LONG_CONVERSION = "Erro de conversão: \"{0}\" para Inteiro!";
	public static final String ERROR_ILLEGAL_FUNCTION_PARAMETER = "Uma regra servidor não pode ter chamada a sub regra cliente como parâmetro de função!";
	public static final String ERROR_IF_CONDITION = "Condição da decisão não informada!";
	public static final String ERROR_VARIABLE = "Variável não informada!";
}
