/*
 * A report type that adds nothing to WFRReport beyond its own constructor.
 */
package wfr.com;

/**
 * Relatório JasperReports.
 */
public class WFRJasperReport extends WFRReport {

	public WFRJasperReport(WFRSystem system, StringBuffer content) {
		super(system, content);
	}
}
