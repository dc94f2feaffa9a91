/*
 * Keeps a process-wide registry of the system files in the systems directory, keyed by code, and
 * starts a WFR for a code on its first request. The static block creates the loaded-systems map,
 * the report-cleaning scheduler and the hot-deploy timer, then reads the component dependences.
 * The file map and list are built lazily by the first public call that needs them. A timer task
 * compares a fingerprint of the directory, then adds, replaces or removes entries and closes the
 * running systems it drops. sync1 guards creation of the scheduler, sync2 guards the file map and
 * list, and the class lock serializes hot deploy, reloads and system creation.
 */
package wfr.sys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRLoader {
	private static Logger logger = Logger.getLogger(WFRLoader.class);
	private static Object sync1 = new Object();
	private static Object sync2 = new Object();
	/**
	 * Counter shared by all files, appended to make a composed code unique; only reloadAll resets
	 * it.
	 */
	private static int collisions = 0;
	private static List<WFREFile> systemsList = null;
	private static Map<String, WFR> loadedSystems = null;
	/**
	 * Maps codes, including composed alias codes, to files; it is null until createWFREList runs,
	 * and again after reloadAll.
	 */
	private static Map<String, WFREFile> wfre = null;
	private static WFRScheduler scheduler = null;
	private static Timer hotDeployTimer = new Timer();
	/**
	 * Starts at 0, which is also the hash of an empty fingerprint, so an empty directory never
	 * triggers a rescan.
	 */
	private static long lastHash = 0L;
	/**
	 * Maps each component name to its full dependence list; the static block fills it once and
	 * getComponentDependences reads it.
	 */
	private static final Map<String, List<String>> componentDependences = new HashMap<String, List<String>>();
	public static final ErrorMessagesManager errorMessagesManager = new ErrorMessagesManager();

	static {
		// A failure at any step is only logged, so the steps after it are skipped and the
		// component dependences may stay empty or partial.
		try {
			logger.info("","",a.a(""));
			logger.info("","",a.a("") + Settings.CHARSET);
			logger.info("","",a.a("") + Settings.JRE);
			
			loadedSystems = Collections.synchronizedMap(new HashMap<String, WFR>());
			// Creating the scheduler also starts the hot-deploy timer before any list exists;
			// hotDeploy does nothing until systemsList is set.
			createScheduler();
			
			WFRRuleJSSystemManager.processI18NJs();
			defineComponentDependences();
		} catch(Exception e){
			logger.info("","",a.a("") +  e.getMessage());
		}
	}

	/**
	 * The file must lie in the systems directory, because the private addWFRE rebuilds its path
	 * from that directory and the file name; the system is registered but not started.
	 */
	public static void addWFRE(File file) throws Exception {
		configureDebugMode();
		if(scheduler == null){
			createScheduler();
		}
		if(wfre == null){
			createWFREList();
		}
		addWFRE(file, wfre, systemsList, false);
	}

	/**
	 * Reads the map directly, so an earlier call to getWFR, systemsList or addWFRE must have built
	 * it.
	 */
	public static WFREFile getWFREFile(String code) {
		return wfre.get(code);
	}
	
	/**
	 * Returns null if the WFREFile constructor throws.
	 */
	public static WFREFile createWFREFile(File file) {
		WFREFile wfreFile = null;
		try {
			wfreFile = new WFREFile(file);
		} catch (Exception e) {
		}
		return wfreFile;
	}

	public static List<WFREFile> systemsList() throws Exception {
		configureDebugMode();
		if(scheduler == null){
			createScheduler();
		}
		if(wfre == null){
			createWFREList();
		}
		return systemsList;
	}

	private static void createScheduler() throws Exception{
		if(scheduler == null){
			synchronized (sync1) {
				if(scheduler == null){
					// The interval is in milliseconds; zero or a negative value falls back to
					// 600000, which is ten minutes.
					int interval = WFRConfig.config().getInt(a.a(""), a.a(""));
					if(interval <= 0){
						interval = 1000 * 60 * 10;
					}
					scheduler = new WFRScheduler(interval);
					
					// The value serves as both the first delay and the period, so with the 30000
					// default the directory is checked every 30 seconds.
					long startDeployAfter = WFRConfig.config().getInt(a.a(""), a.a(""));
					if(startDeployAfter <= 0){
						startDeployAfter = 1000 * 30;
					}
					hotDeployTimer.scheduleAtFixedRate(new HotWFREDeploy(), startDeployAfter, startDeployAfter);
				}
			}
		}
	}

	/**
	 * Returns true when any file was added, replaced or removed; it does nothing before the list
	 * exists or while the fingerprint is unchanged.
	 */
	public static synchronized boolean hotDeploy() throws Exception{
		boolean refresh = false;
		if(systemsList != null){
			synchronized (sync2) {
				File[] files = new File(WFRConfig.systemsDir() + a.a("")).listFiles();
				
				if(files != null){
					int length = files.length;
					// Fingerprint of names, dates and sizes to detect changes in the systems directory
					StringBuffer generator = new StringBuffer();
					for (int i = 0; i < length; i++) {
						File file = files[i];
						if(file.isFile() && file.getName().endsWith(a.a(""))){
							generator.append(file.getName() + file.lastModified() + file.length());
						}
					}
					// Only files with the matching extension feed the fingerprint, so changes to
					// other files never trigger a rescan.
					long newHash = generator.toString().hashCode();
					if(newHash != lastHash){
						lastHash = newHash;
	
						// Copy of the known files; each one matched on disk is taken out, which
						// leaves the ones to remove.
						List<WFREFile> currentSystemsList = new ArrayList<WFREFile>(systemsList.size());
						for (int i = 0; i < systemsList.size(); i++) {
							currentSystemsList.add(systemsList.get(i));
						}
						for (int i = 0; i < length; i++) {
							File file = files[i];
							if(file.isFile() && file.getName().endsWith(a.a(""))){
								boolean added = false;
								for (int j = 0; j < systemsList.size(); j++) {
									WFREFile currentFile = systemsList.get(j);
									WFREFile newFile = new WFREFile(file);
									
									if(!currentFile.getFile().equals(newFile.getFile())){
										continue;
									}
									
									added = true;
									
									currentSystemsList.remove(currentFile);
									
									// For the same file with different content, the old entry and
									// its running system are dropped and the file is registered
									// again; the system restarts on the next getWFR.
									if(!currentFile.getMD5().equals(newFile.getMD5())){
										refresh = true;
										removeWFRE(currentFile.getCode());
										addWFRE(file);
									}
									// Stops after the first match, because removeWFRE and addWFRE
									// may have changed systemsList under this index loop.
									break;
								}
								
								if(!added){
									refresh = true;
									addWFRE(file);
								}
							}
						}
						
						// Whatever is left no longer exists on disk
						for (int i = 0; i < currentSystemsList.size(); i++) {
							refresh = true;
							removeWFRE(currentSystemsList.get(i).getCode());
						}
					}
				}
			}
		}		
		
		return refresh;
	}
	
	/**
	 * Registers the file under its own code and under an alias made of that code joined with the
	 * reduced, upper-cased file name. When the code is already taken, only the composed code is
	 * used, with the incremented collision count appended if that is taken too. Example: with the
	 * count at 0, the first such clash appends 1.
	 */
	private static void addWFRE(File file, Map<String, WFREFile> map, List<WFREFile> systemsList, boolean initialize) throws Exception{
		synchronized (sync2) {
			logger.info(a.a("") + file.getName() + a.a(""));
			if(Functions.extensionIS(file, a.a(""))){
				WFREFile wfreFile = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
				
				if(!map.containsKey(wfreFile.getCode())){
					map.put(wfreFile.getCode(), wfreFile);
					systemsList.add(wfreFile);
					
					// A separate WFREFile carries the alias code, so setCode leaves the entry in
					// systemsList unchanged.
					WFREFile wfreFileCodeName = new WFREFile(WFRConfig.systemsDir() + File.separatorChar, file.getName());
					String code = wfreFileCodeName.getCode() + a.a("") + Functions.reduceVariable(file.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase();
					wfreFileCodeName.setCode(code);
					map.put(code, wfreFileCodeName);
					
					if(initialize){
						getWFR(wfreFile.getCode());
					}
				}else{
					String code = wfreFile.getCode() + a.a("") + Functions.reduceVariable(file.getName().toUpperCase().replace(a.a(""), ""), true).toUpperCase();
					if(map.containsKey(code)){
						collisions++;
						code += a.a("") + collisions;
					}
					
					map.put(code, wfreFile);
					systemsList.add(wfreFile);
					wfreFile.setCode(code);
					
					if(initialize){
						getWFR(wfreFile.getCode());
					}
				}
				Collections.sort(systemsList, WFREFile.getComparator(a.a("")));
			}
		}
	}
	
	/**
	 * Exceptions are printed rather than thrown, because an exception escaping a TimerTask would
	 * cancel the timer.
	 */
	private static class HotWFREDeploy extends TimerTask {
		@Override
		public void run() {
			try {
				hotDeploy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds only a system that has already started, using the same file. The new system goes
	 * into the map before the old one is closed, and the global debug and profile managers found
	 * through the old system are pointed at the new one. Failures are logged and returned as a
	 * message, not thrown.
	 */
	public static synchronized String reloadSystem(String code) throws Exception {
		try {
			if(loadedSystems != null && loadedSystems.containsKey(code)){
				WFRSystem oldSys = getSystem(code);
				WFR wfr = new WFR(wfre.get(code));
				loadedSystems.put(code, wfr);
				DebugManager.getGlobalDebugManager(oldSys).setSystem(wfr.getSystem());
				ProfileManager.getGlobalProfileManager(oldSys).setSystem(wfr.getSystem());
				oldSys.close();
				return (Resources.getThreadResources().getString(ExceptionMessage.INFO_SUCCESSFULL_RESTARTED_SYSTEM, oldSys.getDescription()));
			}else{
				return (Resources.getThreadResources().getString(ExceptionMessage.INFO_SYSTEM_NOT_STARTED));
			}
		} catch (Exception e) {
			logger.error("", code, a.a("") + e.getMessage(), e);
			return (Resources.getThreadResources().getString(ExceptionMessage.ERROR_SYSTEM_RESTART_FAILED, e.getMessage()));
		}
	}
	
	private static void createWFREList() throws Exception{
		if(wfre == null){
			synchronized (sync2) {
				if(wfre == null){
					// When this setting is 1, every system starts as soon as the list is built.
					int reloadMode = WFRConfig.config().getInt(a.a(""), a.a(""));
					
					// The TreeMap keeps codes sorted, and the wrapper makes each single call
					// synchronized.
					Map<String, WFREFile> map = Collections.synchronizedMap(new TreeMap<String, WFREFile>());
					List<WFREFile> systemsList = new ArrayList<WFREFile>();
					// Directory entries that are not files are skipped here; addWFRE ignores files
					// with other extensions.
					File[] files = new File(WFRConfig.systemsDir() + a.a("")).listFiles();
					
					if(files != null){
						int length = files.length;
						for (int i = 0; i < length; i++) {
							File file = files[i];
							if(file != null && file.isFile()){
								addWFRE(file, map, systemsList, false);
							}
						}
					}
					WFRLoader.wfre = map;
					WFRLoader.systemsList = systemsList;
					// the systems are started once the list they are looked up in is in place
					if(reloadMode == 1){
						for (WFREFile wfreFile : systemsList) {
							getWFR(wfreFile.getCode());
						}
					}
				}
			}
		}
	}

	/**
	 * The lookup in loadedSystems takes no lock; on a miss, createSystem checks again under the
	 * class lock, so two callers never build the same system.
	 */
	public static WFR getWFR(String code) throws Exception{
		if(scheduler == null){
			createScheduler();
		}
		if(wfre == null){
			createWFREList();
		}
		WFR wfr = null;
		
		if(code == null || code.length() == 0){
			throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
		}

		if((wfr = loadedSystems.get(code)) == null){
			wfr = createSystem(code);
		}

		return wfr;
	}

	/**
	 * Closes the system if it has started, then drops the entry from the map, the list and the
	 * started systems. An unknown code does nothing, and only the entry under this exact code is
	 * removed.
	 */
	public static void removeWFRE(String code) throws Exception{
		synchronized (sync2) {
			WFREFile wfreFile = null;
			if((wfreFile = wfre.get(code)) != null){
				if(loadedSystems != null && loadedSystems.containsKey(code)){
					getSystem(code).close();
				}
				wfre.remove(code);
				systemsList.remove(wfreFile);
				loadedSystems.remove(code);
			}
		}
	}

	/**
	 * Closes every started system, working on a copied array so the map is not walked while
	 * systems close; a failing close is printed and the rest still close. Nulling the file map and
	 * list makes the next public call rescan the directory, and hot deploy stays idle until then.
	 */
	public static synchronized String reloadAll() {
		for (WFR wfr : loadedSystems.values().toArray(new WFR[0])) {
			try {
				wfr.getSystem().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadedSystems.clear();
		wfre = null;
		systemsList = null;
		collisions = 0; 
		return ""; 
	}
	
	public static WFRSystem getSystem(String code) {
		return (loadedSystems != null && loadedSystems.containsKey(code) ? loadedSystems.get(code).getSystem() : null);
	}

	/**
	 * Checks the map again under the lock; a code missing from the file map throws
	 * SystemNotFoundException.
	 */
	private static synchronized WFR createSystem(String code) throws Exception {
		WFR wfr = null;

		if((wfr = loadedSystems.get(code)) == null){
			configureDebugMode();
			
			if(!wfre.containsKey(code)){
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND);
			}

			wfr = new WFR(wfre.get(code));
			
			loadedSystems.put(code, wfr);
		}

		return wfr;
	}

	/**
	 * An empty setting leaves Logger.debugMode as it is.
	 */
	private static void configureDebugMode() {
		String debugMode = null;
		if((debugMode = WFRConfig.config().get(a.a(""),a.a("")).trim().toLowerCase()).length() > 0){
			Logger.debugMode = Functions.stringToBoolean(debugMode);
		}
	}
	
	public static List<String> getComponentDependences(String... components) {
		return getComponentDependences(Arrays.asList(components));
	}

	/**
	 * Merges the lists of the given components, dropping repeats and keeping first-seen order.
	 * Every name must be defined, because an unknown name yields null and the iterator call throws
	 * NullPointerException. Example: with A mapped to [A] and B to [A, B], asking for B then A
	 * gives [A, B].
	 */
	public static List<String> getComponentDependences(List<String> components) {
		List<String> map = new ArrayList<String>();
		Iterator<String> iterator = components.iterator();
		
		while (iterator.hasNext()) {
			String component = iterator.next();
			Iterator<String> iterator2 = componentDependences.get(component).iterator();
			while (iterator2.hasNext()) {
				String dependence = iterator2.next();
				if(!map.contains(dependence)){
					map.add(dependence);
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Components are processed in document order, which matters because each one copies the lists
	 * of the components defined before it.
	 */
	private static void defineComponentDependences() throws Exception {
		Document componentsDocument = Functions.parseXML(WFRConfig.dir() + a.a(""), null, false);
		Element componentsElement = componentsDocument.getRootElement();
		List<Element> components = List.class.cast(componentsElement.getChildren(a.a("")));
		Iterator<Element> iterator = components.iterator();

		while(iterator.hasNext()){
			Element component = iterator.next();
			defineComponentDependences(component);
		}
	}

	/**
	 * Builds the list from the required components' lists in order, without repeats, then adds the
	 * component itself. A required component must appear earlier in the document, or its list is
	 * null and the copy throws NullPointerException. Example: A with no requires gives [A], B
	 * requiring A gives [A, B], and C requiring B gives [A, B, C].
	 */
	private static void defineComponentDependences(Element component) throws Exception {
		String componentName = component.getAttributeValue(a.a("")).trim();
		componentDependences.put(componentName, new ArrayList<String>());
		List<Element> requires = null;
		
		if((requires = List.class.cast(component.getChildren(a.a("")))) != null){
			Iterator<Element> iterator = requires.iterator();
			while (iterator.hasNext()) {
				String requireComponentName = iterator.next().getText();

				// Inherit the already resolved dependences of the required component
				List<String> otherDependence = componentDependences.get(requireComponentName);
				List<String> thisDependence = componentDependences.get(componentName);
				Iterator<String> iterator2 = otherDependence.iterator();
				while (iterator2.hasNext()) {
					String string = iterator2.next();
					if(!thisDependence.contains(string)){
						thisDependence.add(string);
					}
				}
				
			}
		}
		componentDependences.get(componentName).add(componentName);
	}

}
