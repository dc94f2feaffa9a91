package wfr.com;

/**
 * Relatório feito no gerador de relatórios.
 */
public class WFRMakerReport extends WFRReport {

	/**
	 * Holds nothing beyond WFRReport. The id and name start empty until set.
	 */
	public WFRMakerReport(WFRSystem system, StringBuffer content) {
		super(system, content);
	}
}
