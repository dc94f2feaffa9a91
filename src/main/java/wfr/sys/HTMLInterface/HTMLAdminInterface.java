package wfr.sys.HTMLInterface;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.code.SystemCodeGenerator;
import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ChangePasswordException;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRLoader;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Web run Administration Interface
 * 
 */
public class HTMLAdminInterface implements Serializable,
		HttpSessionBindingListener {

	private static final long serialVersionUID = -5574812233270431692L;

	private static Logger logger = Logger.getLogger(HTMLAdminInterface.class);

	/**
	 * Web run Administration user
	 * 
	 */
	private String	user		= "";

	/**
	 * Current session expires time.
	 */
	private int		sessionTime;

	/**
	 * Current password
	 * 
	 */
	private String		password	= "";

	private Resources	resources;

	//number of tries
	private int			tries		= 0;

	/**
	 * max number of tries
	 * 
	 */
	private final int	maxTries	= 5;

	// Code generator progress bar
	private class CGProgressBar implements CodeGeneratorProgressInterface {
		private PrintWriter	out;
		private Resources	resources;

		public CGProgressBar(PrintWriter out, Resources resources) {
			this.out = out;
			this.resources = resources;
		}

		private int lastProgress = -1;

		public void setPercent(int i) {
			if (this.lastProgress != i) {
				this.lastProgress = i;
				increaseBuffer();
				this.command(parent() + a.a("") + i + a.a(""));
				this.out.flush();
			}
		}

		public void showProgressBar(ExceptionMessage label, Object... args) {
			// increase buffer
			this.increaseBuffer();
			// show progress bar
			Random r = new Random();
			this.command(parent() + a.a("") + parent() + a.a("")
					+ r.nextInt(100000) + a.a("")
					+ Functions.stringToJs(resources.getString(label, args))
					+ a.a(""));
			// increase buffer
			this.increaseBuffer();
			// Show the progress bar
			this.command(parent() + a.a("") + parent() + a.a(""));
			// increase buffer
			this.increaseBuffer();
			// Flush
			this.out.flush();
		}

		public void setMessage(ExceptionMessage message, Object... args) {
			// increase buffer
			this.increaseBuffer();
			// show progress bar
			this.command(parent() + a.a("")
					+ Functions.stringToJs(resources.getString(message, args))
					+ a.a(""));
			// Flush
			this.out.flush();
		}

		public void closeProgressBar() {
			this.increaseBuffer();
			this.command(parent() + a.a(""));
			this.command(parent() + a.a(""));
			out.flush();
		}

		private void increaseBuffer() {
			if (!(this.out instanceof InnerPrintWriter)) {
				this.out.print(a.a(""));
				for (int i = 0; i < 500; i++) {
					this.out.print(a.a(""));
				}
				this.out.println(a.a(""));
			}
		}

		public String parent() {
			// if not web run format
			if (!(this.out instanceof InnerPrintWriter)) {
				return a.a("");
			} else {
				return "";
			}
		}

		public void command(String comandScript) {
			// if not web run format
			if (!(this.out instanceof InnerPrintWriter)) {
				this.out.println("");
			}
			this.out.println(a.a("") + comandScript + a.a("")
					+ this.parent() + a.a(""));
			// if not web run format
			if (!(this.out instanceof InnerPrintWriter)) {
				this.out.println("");
			}
		}
	}

	/**
	 * LOGON <br>
	 * 
	 */
	/**
	 * @param out
	 * @param user
	 * @param password
	 * @throws Exception
	 */

	public void logon(final PrintWriter out, final String user,
			String password, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// access limit exceeded error
		if (this.tries > maxTries) {
			throw new WFRUserNotLogged(
					ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, user, password);
		}

		if (user.length() == 0 || password.length() == 0) {
			this.tries++;
			throw new WFRUserNotLogged(
					ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user,
					password);
		} else {

			// use config file credentials
			Config config = WFRConfig.admin();
			String configUser = config.get(a.a(""), a.a(""));
			String configPass = config.get(a.a(""), a.a(""));

			if (configPass.matches(a.a(""))) {
				configPass = configPass
						.replaceFirst(a.a(""), "");
				String encryptedPassword = Functions.MD5AsString(password, "");
				password = encryptedPassword;
			}

			// validates recaptcha answer
			if (Functions.isReCaptchaDefined(tries)) {
				try {
					Functions.checkLoginReCaptcha(req);
				} catch (Exception e) {
					throw e;
				}
			}

			// validates user and password
			if (configUser.equalsIgnoreCase(user)
					&& configPass.equals(password)) {
				// restart counter
				this.tries = 0;
				this.user = user;
				this.password = password;

				out.println("");
				out.println(a.a(""));
				out.println(a.a("")
						+ Settings.PAGES_EXTENSION + a.a(""));
				out.println(a.a(""));
				out.println("");

			} else {
				this.tries++;
				throw new WFRUserNotLogged(
						ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user,
						password);
			}
		}
	}

	/**
	 * Changes HTML administration Password
	 * 
	 */
	/**
	 * @param out
	 * @param currentAdminUser
	 * @param currentAdminPassword
	 * @param newPassword
	 * @throws Exception
	 */
	public void changeAdminPassword(PrintWriter out,
			String currentAdminUser, String currentAdminPassword,
			String newPassword, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		// access limit exceeded error
		if (this.tries > maxTries) {
			throw new ChangePasswordException(
					ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED,
					currentAdminUser, currentAdminPassword, newPassword);
		}

		if (currentAdminUser.length() == 0
				|| currentAdminPassword.length() == 0
				|| newPassword.length() == 0) {
			this.tries++;
			throw new ChangePasswordException(
					ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD,
					currentAdminUser, currentAdminPassword, newPassword);
		} else {
			// use config file credentials
			Config config = WFRConfig.admin();

			String configUser = config.get(a.a(""), a.a(""));
			String configPass = config.get(a.a(""), a.a(""));
			if (configPass.matches(a.a(""))) {
				configPass = configPass
						.replaceFirst(a.a(""), "");
				String encryptedPassword = Functions.MD5AsString(
						currentAdminPassword, "");
				currentAdminPassword = encryptedPassword;
			}

			// validates user and password
			if (configUser.equalsIgnoreCase(currentAdminUser)
					&& configPass.equals(currentAdminPassword)) {
				// restart counter
				this.tries = 0;
				// creates encrypted password
				String encryptedNewPassword = a.a(
						"") + Functions.MD5AsString(newPassword, "");
				// saves encrypted new password
				config.getList(a.a(""), a.a(""))
						.set(0, encryptedNewPassword);
				// writes file
				config.writeXmlFile();

				String message = WFRLoader.errorMessagesManager
						.put(resources
								.getString(ExceptionMessage.INFO_SUCCESSFULLY_ALTERED_PASSWORD));

				out.println("");
				out.println(a.a(""));
				out.println(a.a("")
						+ Settings.PAGES_EXTENSION + a.a("")
						+ message + a.a(""));
				out.println(a.a(""));
				out.println("");
			} else {
				this.tries++;
				throw new ChangePasswordException(
						ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD,
						currentAdminUser, currentAdminPassword, newPassword);
			}
		}
	}

	/**
	 * Login Designer
	 * 
	 */
	/**
	 * @param out
	 * @param systemCode
	 * @param e
	 */
	public void designLogon(PrintWriter out, String systemCode,
			WFRUserNotLogged e) {
		// try to print custom html
		try {
			String showMessage = e.getShowMessage(resources);
			String message = WFRLoader.errorMessagesManager.put(showMessage);
			String fileName = a.a("")
					+ Settings.PAGES_EXTENSION
					+ a.a("") + systemCode + a.a("")
					+ message;

			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + fileName
					+ a.a(""));
			out.println(a.a(""));
			out.println("");
		} catch (Exception e1) {
			//do nothing
		}
	}

	/**
	 * Login Change Password
	 * 
	 */
	/**
	 * @param out
	 * @param e
	 */
	public void designChangePassword(PrintWriter out,
			ChangePasswordException e) {
		// try to print custom html
		try {
			String showMessage = e.getShowMessage(resources);
			String message = WFRLoader.errorMessagesManager.put(showMessage);
			String fileName = a.a("")
					+ Settings.PAGES_EXTENSION
					+ a.a("") + message;

			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + fileName
					+ a.a(""));
			out.println(a.a(""));
			out.println("");
		} catch (Exception e1) {
			//do nothing
		}
	}

	/**
	 * Check Web run Administration Logon
	 * 
	 */
	public void checkAccess() throws WFRAccessDenied {
		if (this.user.length() == 0 || this.password.length() == 0) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
	}

	/** Check Web run Administration Logon writing JS
	 * @throws Exception 
	 * 
	 */
	public void checkJSPAccess(Writer out) throws Exception {
		PrintWriter jspOut = new PrintWriter(out);
		try {
			this.checkAccess();
		} catch (Exception e) {
			jspOut.println(a.a("")
					+ JS.getPath(a.a("")) + a.a(""));
			jspOut.println("");
			jspOut.println(a.a(""));
			jspOut.println(Functions.getInteractionErrorMessage(e, resources));
			jspOut.println(a.a(""));
			jspOut.println("");
			throw e;
		}
	}

	/**
	 * Check Web run Administration Logon
	 * 
	 */
	public void checkLogon() throws WFRUserNotLogged {
		if (this.user.length() == 0 || this.password.length() == 0) {
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
	}

	/**
	 * Load all connections XML file configuration
	 * 
	 */
	/**
	 * @param systemCode
	 * @param subconnectionNum
	 * @param req
	 * @param out
	 * @throws Exception
	 */
	public void loadAllConnections(String systemCode, Integer subconnectionNum,
			HttpServletRequest req, PrintWriter out) throws Exception {

		// create connections map
		Map<Integer, WFREFile> files = new LinkedHashMap<Integer, WFREFile>();
		// possible error
		String errorMessage = "";

		// create configuration main file
		WFREFile mainFile = WFRLoader.getWFREFile(systemCode);
		// put main file
		files.put(0, mainFile);

		try {
			// get instance
			WFRSystem system = WFRLoader.getSystem(systemCode);
			// if not loaded
			if (system == null) {
				system = WFRSystem.getInstance(mainFile);
			}
			// for each subconnection
			for (int subConnectNumber = 1; subConnectNumber <= 10; subConnectNumber++) {

				ComponentProperty connectionSettings = ComponentProperty
						.getByDescription(a.a("")
								+ subConnectNumber + a.a(""));

				ComponentProperty disconnected = ComponentProperty
						.getByDescription(a.a("")
								+ subConnectNumber + a.a(""));

				// if valid connection number
				if (connectionSettings != null
						&& system.getProperty(connectionSettings).length() > 0) {
					String fileName = system
							.getProperty(connectionSettings);
					File f = new File(WFRConfig.configDir()
							+ a.a("")
							+ system.getFolderSettingsCode()
							+ a.a(""), fileName
							+ a.a(""));
					WFREFile wfreFile;
					if (f.exists()) {
						logger.info("", system.getCode(),
								a.a("")+f.getAbsoluteFile());
						wfreFile = new WFREFile(f);
					} else {
						StringBuilder buf = new StringBuilder(
								system.getProperty(disconnected));
						wfreFile = new WFREFile(buf);
						wfreFile.setName(fileName);
					}
					// put file in map
					files.put(subConnectNumber, wfreFile);
				}
			}
			req.getSession().setAttribute(systemCode + a.a(""), files);
		} catch (Exception e) {
			String message;
			if (e instanceof WebrunException) {
				message = WFRLoader.errorMessagesManager
						.put(WebrunException.class.cast(e).getShowMessage(
								resources));
			} else {
				message = WFRLoader.errorMessagesManager.put(e.getMessage());
			}
			errorMessage = a.a("") + message;
		}
		// show results
		out.println("");
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("") + systemCode + errorMessage + a.a(""));
		out.println("");
	}

	/**
	 * Save chnges in all connections (temporary changes)
	 * 
	 */
	/**
	 * @param systemCode
	 * @param subconnectionNum
	 * @param req
	 * @throws Exception
	 */
	public void saveTemporaryChangesOnActiveConnection(String systemCode,
			Integer subconnectionNum, HttpServletRequest req) throws Exception {
		// get connections files
		Map<Integer, WFREFile> files = (Map<Integer, WFREFile>) req.getSession()
				.getAttribute(systemCode + a.a(""));
		// get subconnection file
		WFREFile wfreFile = files.get(subconnectionNum);
		// if wfre file
		if (wfreFile != null) {

			// constant part of field name
			Pattern pattern = Pattern
					.compile(a.a(""));

			// get parameters
			Enumeration parameterNames = req.getParameterNames();

			while (parameterNames.hasMoreElements()) {
				String parameterID = ((String) parameterNames.nextElement());
				Matcher matcher = pattern.matcher(parameterID);

				if (matcher.find()) {
					// database parameter
					String parameterName = matcher.group(1);
					// database parameter value
					String parameterValue = req.getParameter(parameterID);
					// convert from iso
					parameterValue = Functions.fromISOtoBASE(parameterValue);
					// get file type
					String type = wfreFile.getDBType();
					// get user label
					String user = WFRConfig.database().get(type,
							a.a(""));
					// if not user
					if (!((parameterName.equalsIgnoreCase(user) && parameterValue
							.equalsIgnoreCase(a.a("")))))
					// set value
					{
						wfreFile.setParameter(parameterName, parameterValue);
					}
				}
			}
			files.put(subconnectionNum, wfreFile);
			req.getSession().setAttribute(systemCode + a.a(""), files);
		}
	}

	/**
	 * Save connections changes persisting changes.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param req
	 * @param out
	 * @throws Exception
	 */
	public void saveConnectionsChanges(String systemCode,
			HttpServletRequest req, PrintWriter out) throws Exception {
		// get files
		Map<Integer, WFREFile> files = (Map<Integer, WFREFile>) req.getSession()
				.getAttribute(systemCode + a.a(""));
		// get main file
		WFREFile mainFile = files.get(0);
		mainFile.save();

		// get instance
		WFRSystem system = WFRLoader.getSystem(systemCode);
		// if not loaded
		if (system == null) {
			system = WFRSystem.getInstance(mainFile);
		}

		// subconnection file
		WFREFile subconnection;

		// for each subconnection
		for (int subConnectNumber = 1; subConnectNumber <= 10; subConnectNumber++) {
			// get subconnection file
			subconnection = files.get(subConnectNumber);
			// if subconnection exist update it
			if (subconnection != null) {
				subconnection.updateAsSubconnection(subConnectNumber, system,
						false);
			}
		}

		req.getSession().removeAttribute(systemCode + a.a(""));
		String message = WFRLoader.errorMessagesManager
				.put(resources
						.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		out.println("");
		out.println(a.a(""));
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("") + systemCode
				+ a.a("") + message
				+ a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Refreshes the connections screen with the given active connection.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param subconnectionNum
	 * @param req
	 * @param out
	 * @throws Exception
	 */
	public void changeActiveConnection(String systemCode,
			Integer subconnectionNum, HttpServletRequest req, PrintWriter out)
			throws Exception {

		out.println("");
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("") + systemCode
				+ a.a("") + subconnectionNum
				+ a.a(""));
		out.println("");
	}

	/**
	 * Add a file (wfre) to the Web run system.
	 * 
	 */
	/**
	 * @param request
	 * @throws Exception
	 */
	public void wfreAddFile(HttpServletRequest request, PrintWriter out)
			throws Exception {

		String fileName = WFRConfig.dir()
				+ a.a("");

		MultipartRequest multi = new MultipartRequest(request, fileName,
				Integer.MAX_VALUE);
		Enumeration files = multi.getFileNames();

		boolean empty = true;
		String errorCode = null;

		File currentFile = null;

		// first uploaded file only
		if (files.hasMoreElements()) {
			String name = (String) files.nextElement();
			currentFile = multi.getFile(name);
			if (!Functions.extensionIS(currentFile, a.a(""))) {
				errorCode = resources.getString(ExceptionMessage.INFO_SELECTED_FILE_TYPE_WFRE);
				empty = false;
				currentFile.delete();
			} else {
				// copy to systems store path
				File newFile = new File(WFRConfig.systemsDir(),
						currentFile.getName());
				if (newFile.exists()) {
					errorCode = resources
							.getString(ExceptionMessage.INFO_SELECTED_FILE_ALREADY_EXISTS);
					empty = false;
					currentFile.delete();
				} else {
					currentFile.renameTo(newFile);
				}
			}
		}
		// wfre file system hint
		if (empty && currentFile != null) {
			// add wfre system to instance of WFR
			WFRLoader.addWFRE(currentFile);
		}
		// write results
		out.println("");
		if (empty) {

			// message
			String message = WFRLoader.errorMessagesManager
					.put(resources
							.getString(ExceptionMessage.INFO_SYSTEM_ADDED_SUCCESSFULLY));

			out.println(a.a("") + Settings.PAGES_EXTENSION + a.a("") + message +
			 					a.a(""));

		} else {
			// message
			String message = WFRLoader.errorMessagesManager.put(errorCode);

			out.println(a.a("")
					+ Settings.PAGES_EXTENSION + a.a("")+ message +
										a.a(""));
		}
		out.println("");

	}

	/**
	 * @param resources
	 *            The resources to set.
	 */
	public void setResources(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Changes the parameters of an imported copy of the system file.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @param imported
	 * @throws Exception
	 */
	public void configChangeAllTemp(String systemCode,
			HttpServletRequest request, PrintWriter out, String imported)
			throws Exception {
		// get file
		WFREFile wfreFile = WFRLoader.getWFREFile(systemCode);
		// create imported file
		wfreFile = WFRLoader.createWFREFile(new File(WFRConfig.dir()
				+ a.a("") + imported + a.a("")	+ wfreFile.getFile()));
		// if validate
		if (wfreFile != null) {
			// create database pattern
			Pattern pattern = Pattern
					.compile(a.a(""));
			// get parameter names

			Enumeration parameterNames = request.getParameterNames();
			// for each parameter
			for(;parameterNames.hasMoreElements();){
				// get parameter name
				String parameterName = (String) parameterNames.nextElement();
				// validate parameter name
				Matcher matcher = pattern.matcher(parameterName);
				// validate
				if (matcher.find()) {
					// database parameter
					String parameter = matcher.group(1);
					// database parameter value
					String infoParameterValue = request
							.getParameter(parameterName);
					// convert from iso
					infoParameterValue = Functions
							.fromISOtoBASE(infoParameterValue);

					// get database type
					String type = DBConnection.convert(wfreFile)
							.getDBType();
					// get
					String user = WFRConfig.database().get(type,
							a.a(""));

					// if isn't user
					if (!((parameter.equalsIgnoreCase(user) && infoParameterValue
							.equalsIgnoreCase(a.a(""))))) {
						wfreFile.setParameter(parameter, infoParameterValue);
					}
				}
			}
			// save file
			wfreFile.save();
			// set code
			wfreFile.setCode(systemCode);
			// redirect to references
			out.println("");
			out.println(a.a(""));
			out.println("");
		}

	}

	/**
	 * Changes the parameters of the system file.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void configChangeAll(String systemCode,
			HttpServletRequest request, PrintWriter out)
			throws Exception {
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		// create database pattern
		Pattern pattern = Pattern
				.compile(a.a(""));
		// get parameter names

		Enumeration parameterNames = request.getParameterNames();
		// for each parameter
		for(;parameterNames.hasMoreElements();){
			// get parameter name
			String parameterName = (String) parameterNames.nextElement();
			// validate parameter name
			Matcher matcher = pattern.matcher(parameterName);
			// validate
			if (matcher.find()) {
				// database parameter
				String parameter = matcher.group(1);
				// database parameter value
				String infoParameterValue = request
						.getParameter(parameterName);
				// convert from iso
				infoParameterValue = Functions
						.fromISOtoBASE(infoParameterValue);

				// get database type
				String type = DBConnection.convert(currentFile)
						.getDBType();

				// get current user
				String currentUser = WFRConfig.database().get(type,
						a.a(""));

				// if isn't user
				if (!((parameter.equalsIgnoreCase(currentUser) && infoParameterValue
						.equalsIgnoreCase(a.a(""))))) {
					// set parameter
					currentFile.setParameter(parameter,
							infoParameterValue);
				}
			}
		}
		// save file
		currentFile.save();
		// set code
		currentFile.setCode(systemCode);
		// message
		String message = WFRLoader.errorMessagesManager
				.put(resources
						.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		// redirect to references
		out.println("");
		out.println(a.a(""));
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("") + systemCode
				+ a.a("") + message
				+ a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Add a parameter to a connection file of the session
	 * 
	 */
	/**
	 * @param systemCode
	 * @param subconnectionNum
	 * @param subconnectionNumActive
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void configNewParameter(String systemCode, Integer subconnectionNum,
			Integer subconnectionNumActive, HttpServletRequest request, PrintWriter out)
			throws Exception {

		// get parameters
		Map<Integer, WFREFile> parameters = (Map<Integer, WFREFile>) request
				.getSession()
				.getAttribute(systemCode + a.a(""));
		// get current file
		WFREFile currentFile = parameters.get(subconnectionNum);

		// messages
		String errors = "";
		// get new parameter
		String newParameter = Functions.fromISOtoBASE(request
				.getParameter(""));

		// correct parameter
		if (newParameter != null && newParameter.trim().length() > 0) {
			// exist
			if (currentFile.hasParameter(newParameter)) {
				String messageLabel = resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST);
				String messageKey = WFRLoader.errorMessagesManager
						.put(messageLabel);
				errors += a.a("") + messageKey;
			} else {
				currentFile.setParameter(newParameter, "");
			}
		}
		// empty parameter
		else {
			newParameter = "";
			String messageLabel = resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER);
			String messageKey = WFRLoader.errorMessagesManager
					.put(messageLabel);
			errors += a.a("") + messageKey;
		}

		// refresh page
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION +
					a.a("") + systemCode + a.a("") 
					+ subconnectionNumActive +a.a("")
					+newParameter+ errors + a.a(""));
		out.println("");
	}
	

	/**
	 * Add New Parameter
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void configNewParameter(String systemCode, HttpServletRequest request,
			PrintWriter out) throws Exception {

		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		// error message
		String errors = "";
		// new parameter
		String newParameter = Functions.fromISOtoBASE(request
				.getParameter(""));
		// if new parameter
		if (newParameter != null && newParameter.trim().length() > 0) {
			if (currentFile.hasParameter(newParameter)) {
				String messageLabel = resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST);
				String messageKey = WFRLoader.errorMessagesManager
						.put(messageLabel);
				errors += a.a("") + messageKey;
			} else {
				currentFile.setParameter(newParameter, "");
			}
		}
		// Show message
		else {
			newParameter = "";
			String messageLabel = resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER);
			String messageKey = WFRLoader.errorMessagesManager
					.put(messageLabel);
			errors += a.a("") + messageKey;

		}
		// refresh page
		out.println("");
		out.println(a.a("") + Settings.PAGES_EXTENSION +
								a.a("") + systemCode + a.a("") + URLEncoder.encode(newParameter, Settings.CHARSET) +errors+ a.a(""));
		out.println("");
	}

	/**
	 * Remove a parameter from a connection file of the session.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param subconnectionNum
	 * @param subconnectionNumActive
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void configRemoveParameter(String systemCode, Integer subconnectionNum,
			Integer subconnectionNumActive,	HttpServletRequest request, PrintWriter out)
			throws Exception {
		// get parameters
		Map<Integer, WFREFile> parameters = (Map<Integer, WFREFile>) request
				.getSession()
				.getAttribute(systemCode + a.a(""));
		// get current file
		WFREFile currentFile = parameters.get(subconnectionNum);
		// get parameter name
		String removeParameter = Functions.fromISOtoBASE(request
				.getParameter(""));
		// if remove parameter
		if (removeParameter != null && removeParameter.trim().length() > 0) {
			currentFile.removeParameter(removeParameter);
		}

		// refresh page
		out.println("");
		out.println(a.a("") +Settings.PAGES_EXTENSION +
					a.a("") + systemCode + a.a("") + subconnectionNumActive +
									a.a(""));
		out.println("");
		
	}

	/**
	 * Remove a parameter from the system configuration file.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void configRemoveParameter(String systemCode,
			HttpServletRequest request, PrintWriter out) throws Exception {
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		// get parameter name
		String removeParameter = Functions.fromISOtoBASE(request
				.getParameter(""));
		// if remove parameter
		if (removeParameter != null && removeParameter.trim().length() > 0) {
			currentFile.removeParameter(removeParameter);
		}
		// refresh page
		out.println("");
		out.println(a.a("") +Settings.PAGES_EXTENSION +
					a.a("") + systemCode + 
									a.a(""));
		out.println("");
	}

	/**
	 * Updates the connection info of the system file.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void changeInfo(String systemCode, HttpServletRequest request,
			PrintWriter out) throws Exception {
		// get current file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);

		String database = request.getParameter(a.a(""));
		String userLabel = request.getParameter(a.a(""));
		String passwordLabel = request.getParameter(a.a(""));

		// set datatabase type on file
		currentFile.setParameter(WFRConfig.database().get(currentFile.getDBType(), a.a("")),
				database);

		// set user label
		currentFile.setParameter(WFRConfig.database()
				.get(currentFile.getDBType(), a.a("")),
				userLabel);

		// get instance
		String instance = request.getParameter(a.a(""));
		// set instance on file
		currentFile.setInstance(instance);

		// only if the file already has this parameter
		if (currentFile
				.hasParameter(WFRConfig.database()
						.get(currentFile.getDBType(), a.a("")))) {
			currentFile
					.setParameter(
							WFRConfig.database().get(
									currentFile.getDBType(), a.a("")),
							request.getParameter(a.a("")));
		}

		// if password changed
		if (!passwordLabel.equalsIgnoreCase(a.a(""))) {
			currentFile
					.setParameter(
							WFRConfig.database().get(
									currentFile.getDBType(), a.a("")),
							passwordLabel);
		}

		// save file
		currentFile.save();

		// set code on current file
		currentFile.setCode(systemCode);
		// message
		String message = WFRLoader.errorMessagesManager
				.put(resources
						.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
		// write code
		out.println("");
		out.println(a.a(""));
		out.println(a.a("")
				+
				Settings.PAGES_EXTENSION + a.a("")
				+ systemCode + a.a("") + message
				+ a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Reset system <code>systemCode</code>.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param out
	 * @param request
	 * @throws Exception
	 */
	public void resetSystem(String systemCode, PrintWriter out,
			HttpServletRequest request) throws Exception {
		// reload system
		String messageCode = WFRLoader.reloadSystem(systemCode);
		// end session
		request.getSession().removeAttribute(a.a("")+systemCode);
		// redirect to refresh
		String message = WFRLoader.errorMessagesManager.put(messageCode);
		out.println("");
		out.println(a.a(""));
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("") + systemCode
				+ a.a("") + message
				+ a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Load code generator for the system code.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param minimize
	 * @param ofuscate
	 * @param removeIdeData
	 * @param createDownloadLink
	 * @param out
	 * @throws Exception
	 */
	public void compile(String systemCode,
			boolean minimize, boolean ofuscate, boolean removeIdeData,
			boolean createDownloadLink, PrintWriter out) throws Exception {
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);

		// use real code
		currentFile.setCode(currentFile.getRealCode());
		currentFile.setInstance("");
		// loading progress bar
		CGProgressBar progressBar = new CGProgressBar(out, resources);
		// progrees bar
		progressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, currentFile
				.getName());
		// Instance of the system
		WFRSystem system = WFRSystem.getInstance(currentFile, false, true);
		// if not reloadable
		if (!system.isReloadable()) {
			progressBar.closeProgressBar();
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
		}
		// code generator
		SystemCodeGenerator codeGenerator = new SystemCodeGenerator(system);
		codeGenerator.setProgressBar(progressBar);
		String oldLocale = null;
		try{
			oldLocale = system.getResources().getLocale().toString();
			Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
			// generate code
			codeGenerator.start(minimize, ofuscate, removeIdeData);
		}finally{
			if(oldLocale != null){
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), oldLocale);
			}
		}

		// without download link
		if (!createDownloadLink) {
			progressBar.command(a.a("")
					+ Settings.PAGES_EXTENSION + a.a("") + systemCode
					+ a.a(""));
			out.println(a.a(""));
					
		} else {
			// get real code
			String fileCode = currentFile.getRealCode();
			// change instance code
			if (fileCode.equals(a.a(""))) {
				fileCode += a.a("");
			}
			// temp name
			String temporaryName = a.a("")+
								  File.separatorChar +
									currentFile.getName().replace(a.a(""), "")
								   + (Functions.isDotNetPlatform()? a.a(""): a.a(""));
			// path
			String path = WFRConfig.dir()
					+ '/' + temporaryName;

			// request to reserve with download
			String request = a.a("")
					+ HTMLDownload.createRequest(path)
					+ a.a("")+ Functions.hashCode(path) +
					a.a("") + fileCode + (Functions.isDotNetPlatform()? a.a(""): a.a(""));
			// create temp file to download.
			codeGenerator.createJarFile(currentFile.getName().replace(a.a(""),""), minimize);
			// redir to download link
			progressBar.command(a.a("")
					+ Settings.PAGES_EXTENSION + a.a("") + systemCode
					+ a.a("")
					+ URLEncoder.encode(request, Settings.CHARSET) +
						a.a(""));
			progressBar.command(a.a(""));
		}
		// end progress bar
		progressBar.closeProgressBar();
	}

	/**
	 * Generates war file.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param out
	 * @param files
	 * @param prepare
	 * @param buildTarget
	 * @param removeIdeData
	 * @param folderName
	 * @throws Exception
	 */
	public void generateWarFile(String systemCode, PrintWriter out,
			List<String> files, boolean prepare, boolean buildTarget,
			boolean removeIdeData, String folderName) throws Exception {
		// loading progress bar
		CGProgressBar progressBar = new CGProgressBar(out, resources);
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		// get real code
		currentFile.setCode(currentFile.getRealCode());
		// change instance code
		currentFile.setInstance("");
		// progrees bar
		progressBar.showProgressBar(ExceptionMessage.INFO_LOADING_SYSTEM, currentFile
				.getName());
		// Instance of the system
		WFRSystem system = WFRSystem.getInstance(currentFile, false, true);
		// if not reloadable
		if (!system.isReloadable()) {
			progressBar.closeProgressBar();			
			throw new WFRException(ExceptionMessage.ERROR_UNAVAILABLE_SOURCE_CODE_GENERATION);
		}
		// code generator
		SystemCodeGenerator codeGenerator = new SystemCodeGenerator(system);
		codeGenerator.setProgressBar(progressBar);
		
		String oldLocale = null;
		try{
			oldLocale = system.getResources().getLocale().toString();
			Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), system.getApplicationResources().getBaseLanguage());
			// generate code
			codeGenerator.start(true, buildTarget, removeIdeData);
		}finally{
			if(oldLocale != null){
				Resources.getInstance(HTMLInterface.CURRENT_REQUEST.get(), oldLocale);
			}
		}
		// get real code
		String fileCode = currentFile.getRealCode();
		// change instance code
		if (fileCode.equals(a.a(""))) {
			fileCode += a.a("");
		}
		// temp name
		String temporaryName = a.a("") + File.separatorChar
				+ new RandomGUID().toString() + File.separatorChar + fileCode
				+ (Functions.isDotNetPlatform()? a.a(""): a.a(""));
		// path
		String path = WFRConfig.dir() + a.a("")
				+ temporaryName;
		// request to reserve with download
		String request = a.a("")
				+ HTMLDownload.createRequest(path) + a.a("")
				+ Functions.hashCode(temporaryName) + a.a("")
				+ fileCode + (Functions.isDotNetPlatform()? a.a(""): a.a(""));
		// create temp file to download.
		codeGenerator.createWarFile(WFRConfig.dir()
				+ File.separatorChar + temporaryName, files, prepare,
				folderName, systemCode);
				
		Functions.deleteFolder(new File(WFRConfig.dir()
					+ a.a("") + folderName));
		
		// redir to download link
		progressBar.command(a.a("") +
					Settings.PAGES_EXTENSION + a.a("") + systemCode
				+ a.a("") + URLEncoder.encode(request, Settings.CHARSET) +
										a.a(""));
		progressBar.command(a.a(""));
		
		// end progress bar
		progressBar.closeProgressBar();
	}

	/**
	 * Ends the reload of system <code>systemCode</code>.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param out
	 * @throws Exception
	 */
	public void endReset(String systemCode, PrintWriter out)
			throws Exception {
		// get system
		WFRSystem system = WFRLoader.getSystem(systemCode);
		// end reset
		system.endReload();
		// redirect to refresh
		out.println("");
		out.println(a.a(""));
		out.println(a.a("")
				+ Settings.PAGES_EXTENSION + a.a("")
				+ system.getCode() + a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Removes the compiled classes of system <code>systemCode</code>.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param out
	 * @throws Exception
	 */
	public void removeCompiledSystem(String systemCode, PrintWriter out)
			throws Exception {
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		// create dir to delete
		File dirToDelete = new File(Functions.classFolder()
				+ File.separatorChar + a.a("")
				+ currentFile.getCode().toLowerCase());
		// erase folder
		Functions.cleanPath(dirToDelete);
		// add message
		out.println(a.a("")
				+
				Functions.stringToJs(resources
						.getString(ExceptionMessage.INFO_REMOVED_CODE_GENERATOR))
				+ a.a(""));
	}

	/**
	 * Remove system <code>systemCode</code>.
	 * 
	 */
	/**
	 * @param systemCode
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	public void wfreRemoveFile(String systemCode, HttpServletRequest request,
			PrintWriter out) throws Exception {
		// get file
		WFREFile currentFile = WFRLoader.getWFREFile(systemCode);
		if (currentFile == null) {
			String errorLabel = resources.getString(ExceptionMessage.INFO_SYSTEM_DOES_NOT_EXIST);
			String errorMessage = WFRLoader.errorMessagesManager
					.put(errorLabel);
			// redirect to refresh
			out.println("");
			out.println(a.a("")
					+ Settings.PAGES_EXTENSION
					+ a.a("") + errorMessage
					+ a.a(""));
			out.println("");
		} else {
			// remove file
			currentFile.remove();
			// remove from instance of WFR
			WFRLoader.removeWFRE(systemCode);
			String errorLabel = resources
					.getString(
							ExceptionMessage.INFO_SUCCESSFULL_REMOVED_SYSTEM,
							currentFile.getName());
			String errorMessage = WFRLoader.errorMessagesManager
					.put(errorLabel);
			// redirect to refresh
			out.println("");
			out.println(a.a("")
					+ Settings.PAGES_EXTENSION
					+ a.a("") + errorMessage
					+ a.a(""));
			out.println("");
		}
	}

	/**
	 * @return Returns the tries.
	 */
	public int getTries() {
		return this.tries;
	}

	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		// bind new session timeout to Web run session
		HttpSession session = event.getSession();
		session.setMaxInactiveInterval(sessionTime);
		logger.info("", "", a.a("")
				+ session.getId()+a.a("")+session.getMaxInactiveInterval()+a.a(""));
	}

	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		logger.info("", "", a.a("")
				+event.getSession().getId());
	}

	/**
	 * Default constructor
	 * 
	 * @param resources
	 */
	public HTMLAdminInterface(Resources resources) {
		this.tries = 0;
		// session timeout in seconds
		this.sessionTime = 3600;
		this.resources = resources;
	}

	/**
	 * @return Returns the resources.
	 */
	public Resources getResources() {
		return resources;
	}

}
