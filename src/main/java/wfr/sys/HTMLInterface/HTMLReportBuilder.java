/*
 * Opens a report for the session's user. The constructor finds the report by code over the
 * session's connection and checks the user's permission on it, throwing before the builder can be
 * used. The request and response are supplied afterwards through the setters.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;

/**
 * A report opened for the session: WFRSystem.getReport finds it (WFRReportFactory reads it), and the
 * user must be allowed to see it.
 */
public class HTMLReportBuilder {

	private WFRReport report;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String report, WFRData data, PrintWriter out, String criteria, boolean popup, boolean showMenu, boolean addButtons) throws Exception {
		// An unknown code throws ERROR_REPORT_CODE_NOT_FOUND carrying that code.
		if ((this.report = sys.getReport(report, data.connection())) == null) {
			throw new WFRException(ExceptionMessage.ERROR_REPORT_CODE_NOT_FOUND, report);
		}
		// The permission is looked up by the report's name, not by the code passed in.
		WFRAccessPermission permission = sys.getAccess().getReportPermission(htmli.getAcessUser(), this.report.getName());
		// The user needs both visible and enabled; if either is false, ERROR_DENIED_ACCESS is
		// thrown.
		if (!(permission.getVisible() && permission.getEnabled())) {
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
	}

	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}
}
