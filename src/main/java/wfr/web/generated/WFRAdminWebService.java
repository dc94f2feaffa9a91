package wfr.web.generated;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Servicio web de administración.
 */
public interface WFRAdminWebService extends Remote {

	/**
	 * Recarga o carga un sistema.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 * @param systemName
	 *            el cOdigo del sistema.
	 */
	public String reloadDataDictionary(String user, String password,
			String systemName) throws RemoteException;

	/**
	 * Indica la version del servidor
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 * @return la versiOn del servidor.
	 */
	public String getVersion(String user, String password) throws RemoteException;

	/**
	 * Devuelve los cOdigos de todos los sistemas.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 */
	public String getSystems(String user, String password) throws RemoteException;

	/**
	 * Compila un sistema como WAR.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 * @param systemName
	 *            el código del sistema.
	 * @param withLibraries
	 *            indica si incluye las librerIas del WFR.
	 * @param withResources
	 *            indica si incluye los recursos necesarios para el
	 *            funcionamiento de la aplicacion.
	 * @param withParams
	 *            indica si agrega el archivo de parametros.
	 * @param withSources
	 *            indica si agrega los fuentes.
	 * @param files
     *            list of files
	 */
	public String compileWAR(String user, String password,
                             String systemName, boolean withLibraries,
                             boolean withResources, boolean withParams,
                             boolean withSources, String files[]) throws RemoteException;
	/**
	 * Compila un sistema como JAR.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 * @param systemName
	 *            el código del sistema.
	 * @param withLibraries
	 *            indica si incluye las librerIas del WFR.
	 * @param withResources
	 *            indica si incluye los recursos necesarios para el
	 *            funcionamiento de la aplicacion.
	 * @param withParams
	 *            indica si agrega el archivo de parametros.
	 */
	public String compileJAR(String user, String password, String systemName,
			boolean withLibraries, boolean withResources, boolean withParams)
			throws RemoteException;

	/**
	 * Agrega un WFRE.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 * @param systemCode
	 *            codigo que tendra el sistema
	 * @param systemDesc
	 *            descripcion del sistema
	 */
	public String addWFRE(String user, String password, String systemCode,
			String systemDesc) throws RemoteException;

	/**
	 * Reinicia todos los sistemas.
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 */
	public String restartAllSystems(String user, String password)
			throws RemoteException;

	/**
	 * Reinicia el sistema recibido por parametro
	 * 
	 * @param user
	 *            el usuario.
	 * @param password
	 *            la password correspondiente.
	 */
	public String restartSystem(String user, String password, String system)
			throws RemoteException;
}
