/*
 * Writes client-side JavaScript commands to a PrintWriter so that server-side rule code can drive
 * the browser UI: progress bars, messages, component properties, tabs, form modes and form
 * opening. Most UI methods follow the same order: increaseBuffer, then command with a parent()
 * prefix, then flush, so each instruction reaches the client as soon as it is issued. The writer's
 * type sets the output style. For an InnerPrintWriter, no padding, wrapper lines or parent prefix
 * are written; for any other writer they are. Session and request helpers use the stored request
 * or, when none was given, the one held by HTMLInterface.CURRENT_REQUEST.
 */
package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

public class WFRRuleClient {
	/**
	 * Optional; when it is null, getRequest falls back to HTMLInterface.CURRENT_REQUEST.
	 */
	private HttpServletRequest request;
	private WFRData data;
	/**
	 * Never null after construction, because setPrintWriter puts a writer over an in-memory
	 * StringWriter in place of null; this class never reads that buffer back.
	 */
	private PrintWriter out;
	/**
	 * Once set, it is kept: defineSessionID only fills it while it is null, so a later setRequest
	 * does not replace an ID that was already found.
	 */
	private String sessionID;
	private WFRSystem sys;

	/**
	 * With no request given, the session ID is resolved lazily by getSessionID through getRequest.
	 */
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out) {
		this.sys = sys;
		this.data = data;
		this.setPrintWriter(out);
	}

	/**
	 * The request is stored before defineSessionID so the ID comes from this request rather than
	 * the fallback; setPrintWriter then writes the script includes.
	 */
	public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out, HttpServletRequest request) {
		this.sys = sys;
		this.data = data;
		this.request = request;
		this.defineSessionID();
		this.setPrintWriter(out);
	}

	/**** PUBLIC FUNCTIONS ****/
	/* MESSAGE */
	public void closeProgressBar() {
		increaseBuffer();
		// Sends two separate commands, each wrapped by command and prefixed with parent().
		command(this.parent() + StringDecoder.decode(""));
		command(this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void showProgressBar(String message) {
		this.increaseBuffer();
		// A new Random on each call gives a value from 0 to 99999, which is spliced into the first
		// command between the system code and the escaped message.
		Random ran = new Random();
		this.command(this.parent() + StringDecoder.decode("") + this.parent() + StringDecoder.decode("") + sys.getCode()
				+ StringDecoder.decode("") + ran.nextInt(100000) + StringDecoder.decode("") + Functions.stringToJs(message)
				+ StringDecoder.decode(""));
		this.command(this.parent() + StringDecoder.decode("") + this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void showError(String message) {
		this.increaseBuffer();
		// Functions.getInteractionErrorMessage builds the error script itself; only the parent
		// prefix is added here.
		this.command(this.parent() + Functions.getInteractionErrorMessage(message));
		out.flush();
	}

	public void showWarning(String message) {
		this.increaseBuffer();
		// The message is escaped with Functions.stringToJs before it is spliced in, whereas
		// component codes in the other methods are inserted as given.
		this.command(this.parent() + StringDecoder.decode("") + Functions.stringToJs(message) + StringDecoder.decode(""));
		out.flush();
	}

	public void alertMessage(String message) {
		this.increaseBuffer();
		// Unlike the other message methods, this one has no parent() prefix.
		this.command(StringDecoder.decode("") + Functions.stringToJs(message) + StringDecoder.decode(""));
		out.flush();
	}

	public void incProgressBar(double progress) {
		this.increaseBuffer();
		// Math.round turns the double into a long, so 42.5 becomes 43 and 42.4 becomes 42.
		this.command(this.parent() + StringDecoder.decode("") + Math.round(progress) + StringDecoder.decode(""));
		out.flush();
	}

	/* UPDATE */
	public void refreshComponent(String componentCode) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode(""));
		out.flush();
	}

	public void showTab(String tabName, boolean show) {
		this.increaseBuffer();
		// The boolean is added by string concatenation as the text true or false.
		this.command(this.parent() + StringDecoder.decode("") + tabName + StringDecoder.decode("") + show + StringDecoder.decode(""));
		out.flush();
	}

	/* EXECUTION */
	public void callJSRule(String ruleName, WFRFormData data, Variant... params) {
		StringBuilder sb = new StringBuilder();
		// Builds one command from the parent prefix, the rule name and the system code, then the
		// form code of data, or decoded default text when data or its form is null, then the
		// parameters.
		sb.append(this.parent()).append(StringDecoder.decode("")).append(ruleName).append(StringDecoder.decode(""));
		sb.append(sys.getCode()).append(StringDecoder.decode(""));
		if (data != null && data.getForm() != null) {
			sb.append(data.getForm().getCode());
		} else {
			sb.append(StringDecoder.decode(""));
		}
		// Each parameter is rendered with Variant.toJS, and a separator goes only before the
		// second and later ones; three parameters give p0, separator, p1, separator, p2. A null or
		// empty array takes the else branch.
		if (params != null && params.length > 0) {
			sb.append(StringDecoder.decode(""));
			for (int i = 0, t = params.length; i < t; i++) {
				if (i > 0) {
					sb.append(StringDecoder.decode(""));
				}
				sb.append(params[i].toJS());
			}
			sb.append("");
		} else {
			sb.append(StringDecoder.decode(""));
		}
		sb.append(StringDecoder.decode(""));
		// Padding is written only after the whole string is built, so if a toJS call throws,
		// nothing reaches the writer.
		this.increaseBuffer();
		command(sb.toString());
		out.flush();
	}

	public void callJSRule(String ruleName, WFRFormData data, List<Variant> params) {
		// params must not be null; the list is copied into an array of exactly its size and handed
		// to the varargs overload.
		Variant[] p = new Variant[params.size()];
		this.callJSRule(ruleName, data, params.toArray(p));
	}

	public void executeJavascript(String js, WFRRule wfrRule) {
		// Writes its own wrapper lines instead of calling command; between them it declares each
		// rule variable and input that the script text mentions.
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		this.increaseBuffer();
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		// Names and values are read by the same index, so getVariableNames and getCurrentVariables
		// must be parallel arrays; a value is written only when js contains the name in one of two
		// decoded surrounding forms.
		for (int i = 0; i < wfrRule.getVariableNames().length; i++) {
			if (js.contains(StringDecoder.decode("") + wfrRule.getVariableNames()[i] + StringDecoder.decode(""))
					|| js.contains(StringDecoder.decode("") + wfrRule.getVariableNames()[i] + StringDecoder.decode(""))) {
				out.println(StringDecoder.decode("") + wfrRule.getVariableNames()[i] + StringDecoder.decode("")
						+ wfrRule.getCurrentVariables()[i].toJS() + StringDecoder.decode(""));
			}
		}
		// Same test for inputs, pairing getInputNames with getCurrentInputs by index.
		for (int i = 0; i < wfrRule.getInputNames().length; i++) {
			if (js.contains(StringDecoder.decode("") + wfrRule.getInputNames()[i] + StringDecoder.decode(""))
					|| js.contains(StringDecoder.decode("") + wfrRule.getInputNames()[i] + StringDecoder.decode(""))) {
				out.println(StringDecoder.decode("") + wfrRule.getInputNames()[i] + StringDecoder.decode("")
						+ wfrRule.getCurrentInputs()[i].toJS() + StringDecoder.decode(""));
			}
		}
		// The script is escaped with stringToJs and written after the declarations. Neither
		// executeJavascript overload flushes the writer.
		out.println(StringDecoder.decode("") + Functions.stringToJs(js) + StringDecoder.decode(""));
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}

	public void executeJavascript(String js) {
		this.increaseBuffer();
		this.command(js);
	}

	/**
	 * Writes js between a decoded prefix and suffix, adding wrapper lines only for writers that
	 * are not InnerPrintWriter; it neither pads nor flushes, so callers do both.
	 */
	public void command(String js) {
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
		out.println(StringDecoder.decode("") + js + StringDecoder.decode(""));
		if (!(out instanceof InnerPrintWriter)) {
			out.println("");
		}
	}

	/* FOCUS */
	public void setFocus(String componentCode) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode(""));
		out.flush();
	}

	/* FORMS */
	public void openForm(WFRForm form) {
		// Opens at level 0 with an empty filter.
		openForm(form, 0);
	}

	public void openForm(WFRForm form, int formLevel) {
		openFilteredForm(form, "", formLevel);
	}

	public void openFilteredForm(WFRForm form, String filtro) {
		// Uses formLevel -1 by default, unlike openForm, which uses 0.
		openFilteredForm(form, filtro, -1);
	}

	public void openFilteredForm(WFRForm form, String filter, int formLevel) {
		this.increaseBuffer();
		// filter must not be null because toString is called on it; HTMLForm.getFormOpenCommand
		// builds the script.
		this.command(this.parent() + HTMLForm.getFormOpenCommand(form, filter.toString(), formLevel));
		out.flush();
	}

	public void stopRuleExecution(String msgError) throws WFRRuleStopException {
		// Always throws, so code after a call to it does not run; msgError is carried with
		// ERROR_RULE_EXECUTION_FAILED.
		throw new WFRRuleStopException(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, msgError);
	}

	/* COMPONENT PROPERTIES */
	public void setWidth(String componentCode, Long width) {
		this.increaseBuffer();
		// A null width is appended as the text null.
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + width + StringDecoder.decode(""));
		out.flush();
	}

	public void setHeight(String componentCode, Long height) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + height
				+ StringDecoder.decode(""));
		out.flush();
	}

	public void setBGColor(String componentCode, String value) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + value + StringDecoder.decode(""));
		out.flush();
	}

	public void setColor(String componentCode, String value) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + value + StringDecoder.decode(""));
		out.flush();
	}

	public void setTextProgressBar(String text) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + Functions.stringToJs(text) + StringDecoder.decode(""));
		out.flush();
	}

	public void setVisible(String componentCode, boolean show) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + show
				+ StringDecoder.decode(""));
		out.flush();
	}

	public void openTab(String componentCode) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode(""));
		out.flush();
	}

	public void setEditMode() {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void setInsertMode() {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void setNormalMode() {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void setDesignMode() {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode(""));
		out.flush();
	}

	public void setPosition(String componentCode, Long top, Long left) {
		this.increaseBuffer();
		// Sends three commands: the first has parent() after a decoded prefix, and the next two
		// carry top and then left.
		this.command(StringDecoder.decode("") + this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode(""));
		this.command(StringDecoder.decode("") + top + StringDecoder.decode(""));
		this.command(StringDecoder.decode("") + left + StringDecoder.decode(""));
		out.flush();
	}

	public void setEnabled(String componentCode, boolean enabled) {
		this.increaseBuffer();
		this.command(this.parent() + StringDecoder.decode("") + componentCode + StringDecoder.decode("") + enabled
				+ StringDecoder.decode(""));
		out.flush();
	}

	/* UTIL */

	public void setAttribute(String name, Object value) {
		// Does nothing when getRequest yields null; the no-argument getSession creates a session
		// if none exists.
		if (this.getRequest() != null) {
			this.getRequest().getSession().setAttribute(name, value);
		}
	}

	public void removeAttribute(String name) {
		if (this.getRequest() != null) {
			this.getRequest().getSession().removeAttribute(name);
		}
	}

	public Object getAttribute(String name) {
		if (this.getRequest() == null) {
			return null;
		} else {
			return this.getRequest().getSession().getAttribute(name);
		}
	}

	/**
	 * Reads a request-scoped attribute, not a session one.
	 */
	public Object getRequestAttribute(String name) {
		if (this.getRequest() == null) {
			return null;
		} else {
			return this.getRequest().getAttribute(name);
		}
	}

	public void includeJS(String js) {
		// Includes are written only for writers that are not InnerPrintWriter; JS.getPath resolves
		// the script name.
		if (out != null && !(out instanceof InnerPrintWriter)) {
			out.println(StringDecoder.decode("") + JS.getPath(js) + StringDecoder.decode(""));
		}
	}

	public PrintWriter getPrintWriter() {
		return out;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	public WFRData getData() {
		return data;
	}

	public String getSessionID() {
		// While the ID is still unknown, it tries to resolve it again on every call, and it
		// returns an empty string rather than null.
		this.defineSessionID();
		return sessionID != null ? sessionID : "";
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
		// A null writer is replaced so that later print calls never act on a null out.
		if (this.out == null) {
			this.out = new PrintWriter(new StringWriter());
		}
		// Both script includes are sent every time a writer is set, including from both
		// constructors.
		this.includeJS(StringDecoder.decode(""));
		this.includeJS(StringDecoder.decode(""));
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
		this.defineSessionID();
	}

	public HttpServletRequest getRequest() {
		if (this.request != null) {
			return this.request;
		}
		// Used whenever no request was stored through a constructor or setRequest.
		return HTMLInterface.CURRENT_REQUEST.get();
	}

	private void defineSessionID() {
		if (sessionID == null) {
			// Any exception, such as no request being available, is swallowed, so sessionID stays
			// null and can be retried later.
			try {
				sessionID = this.getRequest().getSession().getId();
			} catch (Exception e) {
			}
		}
	}

	private void increaseBuffer() {
		// For writers other than InnerPrintWriter, each command is preceded by a decoded opening,
		// 500 repeats of a decoded chunk and a closing line; InnerPrintWriter output gets no
		// padding.
		if (!(out instanceof InnerPrintWriter)) {
			out.print(StringDecoder.decode(""));
			for (int i = 0; i < 500; i++) {
				out.print(StringDecoder.decode(""));
			}
			out.println(StringDecoder.decode(""));
		}
	}

	/**
	 * Public so that callers can build their own commands with the same prefix; it returns an
	 * empty string for InnerPrintWriter.
	 */
	public String parent() {
		if (!(out instanceof InnerPrintWriter)) {
			return StringDecoder.decode("");
		} else {
			return "";
		}
	}
}
