/*
 * Loads the user's shortcuts from an XML file whose name is built from the config directory, the
 * system code and the user. Form and report shortcuts are resolved by code, given a link built
 * from the resolved object, and kept only when the user's permission on it is both visible and
 * enabled. Manager-only shortcuts are dropped for other users. toString joins the kept shortcuts.
 */
package wfr.sys.HTMLInterface;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRShortcut;
import wfr.com.WFRShortcutType;
import wfr.com.WFRSystem;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * The user's shortcuts, read at logon from the user's XML file; those the user may not open are left out.
 */
public class HTMLShortcut implements Serializable {
	private static final long serialVersionUID = -1452208237744617052L;

	private static Logger logger = Logger.getLogger(HTMLShortcut.class);

	/**
	 * A single XStream shared by every instance and set up once in the static block. allowTypes
	 * limits what fromXML will build to the list, the shortcut and its type.
	 */
	private static final XStream stream = new XStream();

	static {
		stream.alias(a.a(""), ArrayList.class);
		stream.alias(a.a(""), WFRShortcut.class);
		stream.allowTypes(new Class[] { ArrayList.class, WFRShortcut.class, WFRShortcutType.class });
	}

	private List<WFRShortcut> shortcuts = new ArrayList<WFRShortcut>();

	@SuppressWarnings("unchecked")
	public HTMLShortcut(HTMLInterface htmli) {
		WFRSystem sys = htmli.getSystem();
		try {
			String fileName = WFRConfig.configDir() + a.a("") + sys.getCode() + a.a("") + htmli.getUser() + a.a("");
			File file = Functions.getDBFile(sys, htmli.getData().connection(), fileName, htmli.isExternalUserOrForm());
			// With no file, the shortcut list stays empty.
			if (file == null || !file.exists()) {
				return;
			}
			for (WFRShortcut shortcut : (List<WFRShortcut>) stream.fromXML(file)) {
				if (shortcut.isForManager() && !htmli.isManager()) {
					continue;
				}
				WFRAccessPermission permission = null;
				// Shortcuts of any other type keep a null permission and are kept as read, with no
				// link set.
				if (shortcut.getType() == WFRShortcutType.FORM) {
					WFRForm form = sys.getForm(shortcut.getCode(), htmli.getData().connection());
					// A code that no longer resolves drops the shortcut without an error.
					if (form == null) {
						continue;
					}
					permission = sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
					shortcut.setLink(shortcut.getLinkByForm(sys.getCode(), form));
				} else if (shortcut.getType() == WFRShortcutType.REPORT) {
					WFRReport report = sys.getReport(shortcut.getCode(), htmli.getData().connection());
					if (report == null) {
						continue;
					}
					permission = sys.getAccess().getReportPermission(htmli.getAcessUser(), report.getName());
					shortcut.setLink(shortcut.getLinkByReport(sys.getCode(), report));
				}
				// A null permission keeps the shortcut; otherwise both flags must be true. The &&
				// binds before ||.
				if (permission == null || permission.getVisible() && permission.getEnabled()) {
					shortcuts.add(shortcut);
				}
			}
		} catch (Exception e) {
			// Any failure is logged, and the shortcuts gathered before it are kept.
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
	}

	@Override
	public String toString() {
		// Shortcuts are joined with a separator between them; no shortcuts give an empty string.
		StringBuilder sb = new StringBuilder();
		for (WFRShortcut shortcut : shortcuts) {
			if (sb.length() > 0) {
				sb.append(a.a(""));
			}
			sb.append(shortcut);
		}
		return sb.toString();
	}
}
