/*
 * Builds one string of download links, one per sub-connection name of the system, and stores it in
 * downloadURL for getDownloadURL to return. Each link points at that sub-connection's report file
 * inside the system's report folder. It carries a hash of that file path and the session ID
 * suffix, and is URL-encoded with Settings.CHARSET.
 */
package wfr.com;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Settings;

public class ReportSubconnectionData {

	protected String downloadURL;

	public String getDownloadURL() {
		return downloadURL;
	}

	protected WFRSystem system;

	ReportSubconnectionData(HTMLInterface htmlInterface) {
		this(htmlInterface.getSystem());
	}

	ReportSubconnectionData(WFRSystem system) {
		this.system = system;
	}

	public void deleteSubconnectionsFile() {
		// Nesta classe não há nenhum arquivo para ser deletado. (Não faz nada.)
	}

	public List<String> getSubconnections() {
		return Collections.emptyList();
	}

	public void execute(HttpServletRequest request) throws Exception {
		StringBuilder downloadURL = new StringBuilder();

		List<String> subconnections = null;
		// With no sub-connections the loop is skipped and downloadURL becomes the empty string,
		// replacing any earlier value.
		if ((subconnections = system.getSubConnectionsName()) != null && !subconnections.isEmpty()) {
			String jsID = "";
			// Obtem o Id da sessao
			String userID = Functions.getSessionID(request);
			if (userID.length() > 0)
				jsID = a.a("") + userID;

			String subreportFolder = Functions.getMemoryReportSubconnectionFolder(system);

			if (request == null)
				request = HTMLInterface.CURRENT_REQUEST.get();

			String currentPath = Functions.getURL(request);

			for (Iterator<String> iterator = subconnections.iterator(); iterator.hasNext();) {

				String subname = iterator.next();
				// The separator is added only once something has been written, so it sits between
				// entries and never leads.
				if (downloadURL.length() > 0)
					downloadURL.append(a.a(""));

				String reportURL = subreportFolder + a.a("") + subname + a.a("");

				String urlFinal = currentPath + a.a("") + HTMLDownload.createRequest(reportURL) + a.a("")
						+ Functions.hashCode(reportURL) + a.a("") + subname;

				urlFinal = Functions.adjustReportDir(urlFinal);

				urlFinal += jsID;

				urlFinal = URLEncoder.encode(urlFinal, Settings.CHARSET);

				// Each entry is the sub-connection name followed by its encoded URL.
				downloadURL.append(subname).append("").append(urlFinal);
			}
		}
		this.downloadURL = downloadURL.toString();
	}

}
