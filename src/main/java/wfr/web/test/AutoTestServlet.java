package wfr.web.test;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * Servlet implementation class AutoTestServlet
 */
public class AutoTestServlet extends HttpServlet {
	private static final long serialVersionUID = -7932811339055338443L;
	private static boolean first = true;
	/**
	 * Nombre de la variable de entorno con el home de webrun.
	 */
	private static final String WEBRUN_HOME = "";

	/**
	 * Contiene todas las variables de entorno de webrun
	 */
	private static Map<String, String> variables = null;

	/**
	 * <p>
	 * Carga toda la información de las pruebas.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception Exception
	 *                If an error occurs
	 */
	private void loadInfo(HttpServletRequest request, HttpServletResponse response, Resources resources)
			throws Exception {
		this.webrunHome(request, resources);
		this.configFiles(request, resources);
		this.folderWriting(request, resources);
		this.enviromentVariable(request, resources);
		this.memory(request, resources);
	}

	/**
	 * <p>
	 * Prueba sí un archivo se puede crear.
	 * </p>
	 * 
	 * @param folder
	 *            String is the folder where is to create a temp file
	 * @param autoTest
	 *            AutoTest is the test do it
	 */
	private void testWriting(String folder, AutoTest autoTest, Resources resources) {
		autoTest.setValue(resources.getString(ExceptionMessage.LABEL_OK));
		File test = new File(folder);
		File temp = null;
		test.mkdirs();

		try {
			temp = new File(test, a.a(""));

			if (!temp.exists()) {
				temp.createNewFile();
			}

		} catch (java.io.IOException ex) {
			autoTest.setValue(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_ERROR_MESSAGE, ex.getMessage()));
			autoTest.setError(true);
		} finally {

			if (temp != null) {
				temp.delete();
			}

		}
	}

	/**
	 * <p>
	 * Reinicia el webrun.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception Exception
	 *                If an error occurs
	 */
	private void restart(HttpServletRequest request, HttpServletResponse response, Resources resources)
			throws Exception {
		WFRConfig.reset(this.getServletContext(), request);
		request.setAttribute(a.a(""), Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_DATA)));
	}

	/**
	 * <p>
	 * Make the test of webrun.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception ServletException
	 *                If an error occurs
	 * @exception IOException
	 *                If an error occurs
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.doGet(request, response);
	}

	/**
	 * <p>
	 * Comprueba todos los archivos de configuración de webrun.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void configFiles(HttpServletRequest request, Resources resources) {
		AutoTestResult result = new AutoTestResult();
		request.setAttribute(a.a(""), result);

		AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_CONFIGURATION),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_CONFIG));
		result.put(autoTest);
		Config config = WFRConfig.config();
		this.configFileExistsAndValidate(config.getFile(), autoTest, resources);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_DATABASE),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_DATABASE));
		result.put(autoTest);
		Config database = WFRConfig.database();
		this.configFileExistsAndValidate(database.getFile(), autoTest, resources);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_ADMINISTRATION),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_ADMIN));
		result.put(autoTest);
		Config admin = WFRConfig.admin();
		this.configFileExistsAndValidate(admin.getFile(), autoTest, resources);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_SKINS),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_SKINS));
		result.put(autoTest);
		Config skins = WFRConfig.skins();
		this.configFileExistsAndValidate(skins.getFile(), autoTest, resources);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_USERS),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_CONFIG_USERS));
		result.put(autoTest);
		Config users = WFRConfig.users();
		this.configFileExistsAndValidate(users.getFile(), autoTest, resources);

	}

	/**
	 * <p>
	 * Obtiene las variables de entorno a probar.
	 * </p>
	 * 
	 * @return Map<String,String>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, String> getVariables(Resources resources) {

		if (AutoTestServlet.variables == null) {
			AutoTestServlet.variables = new TreeMap();

			if (Functions.isWindows()) {
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_USER), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), a.a(""));
			} else {
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_HOME), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_USER), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_COMPUTER_NAME), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_OPERATIONAL_SYSTEM), a.a(""));
				AutoTestServlet.variables.put(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_SYSTEM_DRIVE), a.a(""));
			}

		}

		return AutoTestServlet.variables;
	}

	/**
	 * <p>
	 * Pregunta si el usuario es administrador y ejecuta las pruebas
	 * automáticas.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception ServletException
	 *                If an error occurs
	 * @exception IOException
	 *                If an error occurs
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String act = null;
		File fileTest = null;
		Resources resources = Resources.getInstance(request);

		if (first) {
			WFRConfig.setContext(this.getServletContext(), request);
			first = false;
		}

		fileTest = new File(WFRConfig.dir() + a.a(""));
		request.setAttribute(a.a(""), fileTest.exists());

		try {

			if (request.isUserInRole(a.a("")) || request.isUserInRole(a.a(""))) {
				act = request.getParameter(a.a(""));

				if (a.a("").equalsIgnoreCase(act)) {
					this.restart(request, response, resources);
				}

				if (a.a("").equalsIgnoreCase(act)) {
					this.reconfig(request, response, resources);
				}

				this.loadInfo(request, response, resources);
				request.getRequestDispatcher(a.a("") + Settings.PAGES_EXTENSION)
						.forward(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
						resources.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
			}

		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * <p>
	 * Prueba una variable de entorno.
	 * </p>
	 * 
	 * @param var
	 *            String is the var name
	 * @param autoTest
	 *            AutoTest is the test do it
	 */
	private void testEnviromentVariable(String var, AutoTest autoTest, Resources resources) {
		String response = null;

		if ((response = System.getenv(var)) == null) {
			autoTest.setValue(
					resources.getString(ExceptionMessage.ERROR_AUTO_TEST_VARIABLE_NOT_FOUND, autoTest.getKey()));
			autoTest.setError(true);
		} else {
			autoTest.setValue(response);
		}

	}

	/**
	 * <p>
	 * Prueba las variables de entorno de webrun.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void enviromentVariable(HttpServletRequest request, Resources resources) {
		AutoTestResult result = new AutoTestResult();
		request.setAttribute(a.a(""), result);

		Map<String, String> vars = getVariables(resources);
		Iterator<String> it = vars.keySet().iterator();

		while (it.hasNext()) {
			String key = it.next();
			AutoTest autoTest = new AutoTest(key);
			result.put(autoTest);
			this.testEnviromentVariable(vars.get(key), autoTest, resources);
		}

	}

	/**
	 * <p>
	 * Muestra el uso de la memoria.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void memory(HttpServletRequest request, Resources resources) {
		AutoTestResult result = new AutoTestResult();
		request.setAttribute(a.a(""), result);

		AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_TOTAL_MEMORY));
		autoTest.setValue(String.valueOf(Runtime.getRuntime().totalMemory()));
		result.put(autoTest);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_FREE_MEMORY));
		autoTest.setValue(String.valueOf(Runtime.getRuntime().freeMemory()));
		result.put(autoTest);

	}

	/**
	 * <p>
	 * Realiza las pruebas sobre el home de webrun.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void webrunHome(HttpServletRequest request, Resources resources) {
		AutoTestResult result = new AutoTestResult();
		request.setAttribute(a.a(""), result);
		AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_SO_FOLDER),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_INI));
		result.put(autoTest);

		File file = new File(Functions.systemFolder(), a.a(""));

		if (file.exists()) {
			autoTest.setValue(file.getAbsolutePath());
		} else {
			autoTest.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, file.getAbsolutePath()));
			autoTest.setError(true);
		}

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_WEBRUN_HOME_ENV),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_WEBRUN_HOME));
		result.put(autoTest);

		String home = null;

		if ((home = System.getenv(WEBRUN_HOME)) == null) {
			autoTest.setValue(resources.getString(ExceptionMessage.ERROR_ENV_VARIABLE_NOT_FOUND, WEBRUN_HOME));
			autoTest.setError(true);
		} else {
			file = new File(home);

			if (file.exists()) {
				autoTest.setValue(file.getAbsolutePath());
			} else {
				autoTest.setValue(resources.getString(ExceptionMessage.ERROR_FILE_NOT_FOUND, file.getAbsolutePath()));
				autoTest.setError(true);
			}

		}

	}

	/**
	 * <p>
	 * Prueba sí se puede escribir en los directorios de webrun, controlando el
	 * caso de permisos.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 */
	private void folderWriting(HttpServletRequest request, Resources resources) {
		AutoTestResult result = new AutoTestResult();
		request.setAttribute(a.a(""), result);
		AutoTest autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_AUTO_TEST_USER_DEFINITIONS),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_USERS));
		result.put(autoTest);
		this.testWriting(WFRConfig.configDir() + a.a(""), autoTest, resources);

		autoTest = new AutoTest(resources.getString(ExceptionMessage.LABEL_SYSTEMS),
				resources.getString(ExceptionMessage.INFO_AUTO_TEST_SAVING_SYSTEMS));
		result.put(autoTest);
		this.testWriting(WFRConfig.systemsDir(), autoTest, resources);

	}

	/**
	 * <p>
	 * Prueba sí el archivo existe.
	 * </p>
	 * 
	 * @param file
	 *            String is the file to load
	 * @param autoTest
	 *            AutoTest is the test to do it
	 */
	private void configFileExistsAndValidate(String file, AutoTest autoTest, Resources resources) {
		autoTest.setValue(file);

		if (!new File(file).exists()) {
			autoTest.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_FILE_NOT_FOUND));
			autoTest.setError(true);
		} else {

			try {
				Functions.parseXML(file, WFRConfig.schemasDir() + File.separatorChar + a.a(""), true);
			} catch (Exception ex) {
				autoTest.setValue(resources.getString(ExceptionMessage.ERROR_AUTO_TEST_INVALID_CONTENT, ex.getMessage()));
				autoTest.setError(true);
			}

		}

	}

	/**
	 * <p>
	 * Reconfigura webrun copiando de nuevo la carpeta de configuración.
	 * </p>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 * @exception Exception
	 *                If an error occurs
	 */
	private void reconfig(HttpServletRequest request, HttpServletResponse response, Resources resources)
			throws Exception {
		File config = new File(WFRConfig.dir() + a.a(""));

		if (config.exists()) {
			File dir = new File(WFRConfig.configDir()).getParentFile().getParentFile();
			Functions.deleteFolder(dir);
			dir.mkdirs();
			Functions.copyFolderTo(config, dir, true);
		}

		request.setAttribute(a.a(""), Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SETUP_COMPLETED_RESTART_WEBRUN)));
	}
}
