/*
 * Holds one connection definition that is stored as an XML document in a file whose bytes pass
 * through Functions.fileDescrypt on both read and write. Reading hashes the bytes, parses the XML
 * and copies the attributes of one element (pe) into code, instance, dbtype and params. It then
 * runs checkDeployment, which may reparse a file from the deploy directory, and
 * processConnections, which loads child definitions from a subfolder. Saving writes those fields
 * back into pe, serializes the document and transforms it again. A static Properties table records
 * file signatures so that extractSystem unpacks each system archive only when its signature
 * changes.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.rules.RulesFunctions;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * This class is not Thread safe.
 *
 */
public class WFREFile implements Cloneable,Serializable {
	private static Logger logger = Logger.getLogger(WFREFile.class);
	private String name;
	private String file;
	private String folder;
	private String code;
	/**
	 * Starts as "" so the length checks in process(Document) and the attribute write in
	 * saveInMemory never see null.
	 */
	private String instance="";
	private String dbtype;
	/**
	 * A HashMap in the DB constructor, a case-insensitive TreeMap in clones, and whatever
	 * Functions.stringToMap returns after parsing.
	 */
	private Map<String, String> params;
	private String md5 = "";
	/**
	 * Set only by process(String) and updateAsSubconnection; objects built from a StringBuilder or
	 * from DB properties keep it null until then.
	 */
	private String wfre64;
	/**
	 * Stops the deploy-dir redirect from recursing, because checkDeployment reparses and the parse
	 * calls checkDeployment again; saveInMemory and updateAsSubconnection clear it so the next
	 * parse checks again.
	 */
	private boolean deploymentChecked;
	/**
	 * Filled together with connectionsName by processConnections; the map is keyed by each child's
	 * name.
	 */
	private Map<String, WFREFile> connections = new HashMap<String, WFREFile>();
	private List<String> connectionsName = new ArrayList<String>();
	private boolean ADO;
	/**
	 * Set once per class loader, even when loading fails, so a broken properties file is not read
	 * again.
	 */
	private static boolean processedFilesLoaded;
	/**
	 * The element that carries code, dbtype, params and instance; every save path writes into it
	 * before the document is serialized.
	 */
	private Element pe;
	private Document doc;
	private static final long serialVersionUID = -5422926062074541104L;
	/**
	 * Maps each archive's absolute path to its last extracted signature; only the synchronized
	 * static methods touch it, so they share the class lock.
	 */
	private static Properties processedFiles = new Properties();

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone is shallow, so the collections are rebuilt below to keep the clone's edits
		// separate from the original.
		WFREFile clone = (WFREFile)super.clone();
		// The clone's params ignore case even when the original's did not; keys that differ only
		// by case collapse into whichever comes last in iteration.
		clone.params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Iterator<String> itr = this.params.keySet().iterator();
		while (itr.hasNext())
		{
			String key = itr.next();
			clone.params.put(key, this.params.get(key));
		}
		// The map is new, but the child WFREFile values are the same objects, so a change to a
		// child is seen through both parents.
		clone.connections = new HashMap<String, WFREFile>();
		itr = this.connections.keySet().iterator();
		while (itr.hasNext())
		{
			String key = itr.next();
			clone.connections.put(key, this.connections.get(key));
		}
		clone.connectionsName = new ArrayList<String>();
		itr = connectionsName.iterator();
		while (itr.hasNext() )
		{
			String key = itr.next();
			clone.connectionsName.add(key);
		}
		return clone;
	}
	
	private String documentToString() throws Exception
	{
		// Needs doc to be set, which happens in either constructor path or in process(Document).
		OutputFormat format = new OutputFormat( doc );
		StringWriter stringOut = new StringWriter();
        XMLSerializer serial = new XMLSerializer( stringOut, format );
        serial.serialize( doc );
        return stringOut.toString();
	}

	public String getRealCode()
	{
		// Drops any instance suffix that process(Document) appended; for example "ABC" plus a
		// suffix gives "ABC". A code shorter than three characters throws
		// StringIndexOutOfBoundsException.
		return code.substring(0,3);
	}
	
	public void extractSystem() throws Exception
	{
		// Must run before isProcessed so that signatures saved by earlier runs are seen.
		loadProcessedFiles();
		if (name!=null && name.length()>0)
		{
			String sysn = a.a("");
			// The archive name suffix depends on the platform, so one system name maps to a
			// different archive file on each platform.
			if (Functions.isDotNetPlatform())
				sysn = a.a("");
			File file = new File(WFRConfig.systemsDir()+File.separatorChar+this.name+sysn);
			if (file.exists()) 
			{
				logger.debug(a.a("")+file.getAbsolutePath()+a.a(""));
				// Extraction is skipped when the stored signature matches the current one; a
				// missing entry never matches, so a new archive is always extracted.
				if (!isProcessed(file))
				{
					logger.debug(a.a("")+file.getAbsolutePath()+a.a(""));
					extractJar(file,new File(WFRConfig.dir()));
					// The signature is recorded only after extractJar returns, so an extraction
					// that throws is tried again next time.
					addProcessed(file);
				}
			}					
			file = new File(WFRConfig.systemsDir()+File.separatorChar+this.name);
			if (file.exists())
			{
				logger.debug(a.a("")+file.getAbsolutePath()+a.a(""));
				// Copies only files that do not exist yet in the config directory, so files
				// already there are kept.
				Functions.copyIfNotExistsFolderTo(file, new File(WFRConfig.dir()),false);
			}
			file = new File(WFRConfig.systemsDir()+File.separatorChar+a.a(""));
			if (file.exists())
			{
				logger.debug(a.a("")+file.getAbsolutePath()+a.a(""));
				Functions.copyIfNotExistsFolderTo(file, new File(WFRConfig.dir()),false);
			}				
		}
	}

	public void remove() throws Exception {
		// The two-argument File constructor joins folder and file itself, unlike getLocalFile and
		// save, which join them by string concatenation.
		new File(this.getFolder(),this.getFile()).delete();
	}

	public void setParameter(String key, String store) {
		this.params.put(key,store);
	}

	public WFREFile(WFRSystem context, DBConnection.DBConnectionProperties defaultDB) throws Exception {
	 // name, file and folder stay null in this path, so saveAs or setFile/setFolder must run
	 // before save.
	 this.code = context.getRealCode();
	 this.dbtype = defaultDB.drivername;
	 params = new HashMap<String, String>(5);
	 params.put(a.a(""),defaultDB.fullHostname);
	 params.put(a.a(""),defaultDB.database);
	 params.put(a.a(""),defaultDB.user);
	 params.put(a.a(""),defaultDB.password);
	 // The port entry is added only when the port is non-empty, so hasParameter tells whether a
	 // port was given.
	 if (defaultDB.port.length()>0)
		 params.put(a.a(""),defaultDB.port);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.newDocument();
		
		Element wfre = doc.createElement(a.a(""));
		wfre.setAttribute(a.a(""), a.a(""));
		doc.appendChild(wfre);
		Element pv = doc.createElement(a.a(""));
		wfre.appendChild(pv);
		Element pvg = doc.createElement(a.a(""));
		pv.appendChild(pvg);
		// This local pe hides the field; the field is set only at the end to the element built
		// under nodes.
		Element pe = doc.createElement(a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), "");
		pe.setAttribute(a.a(""), a.a(""));
		pvg.appendChild(pe);		
		pe = doc.createElement(a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), "");
		pe.setAttribute(a.a(""), a.a(""));
		pvg.appendChild(pe);
		pe = doc.createElement(a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), "");
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pvg.appendChild(pe);
		pe = doc.createElement(a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pe.setAttribute(a.a(""), a.a(""));
		pvg.appendChild(pe);	
		Element queries = doc.createElement("");
		pv.appendChild(queries);
		Element nodes = doc.createElement(a.a(""));
		wfre.appendChild(nodes);
		Element npe = doc.createElement(a.a(""));
		npe.setAttribute(a.a(""), context.getRealCode());
		npe.setAttribute(a.a(""), defaultDB.drivername);
		// Writes the same params map, flattened, into the attribute that process(Document) later
		// splits back into params.
		npe.setAttribute(a.a(""), 
				Functions.mapToString(params, "",a.a("")));
		npe.setAttribute(a.a(""), "");
		nodes.appendChild(npe);
		// Later saves write into this element, so it must point into doc.
		this.pe = npe;
	}

	public String getFile() {
		return file;
	}

	public String getJsName() {
		return Functions.stringToJs(this.name);
	}

	public String getFolder() {
		return folder;
	}

	public File getLocalFile() {
		// Needs folder to end with a separator; both setFile(File) and the File constructor add
		// one.
		return new File(folder+file);
	}

	public void setFile(File file) {
		// Also updates folder, unlike setFile(String), which leaves folder untouched.
		this.name = file.getName().replaceAll(a.a(""),"");
		this.file = file.getName();
		this.folder = file.getParentFile().getPath()+File.separatorChar;
	}

	public String getMD5() {
		return this.md5;
	}
	@SuppressWarnings("unchecked")
	public static Comparator<WFREFile> getComparator(final String fieldName) {
		return new Comparator<WFREFile>() {
			public int compare(WFREFile t1, WFREFile t2) {
				// Null objects sort first, then objects whose getter returns null.
				if (t1 == null && t2 == null)
					return 0;
				else if (t1 == null)
					return -1;
				else if (t2 == null)
					return 1;
				Object obj1 = null, obj2 = null;
				Method m;
				try {
					// The method is looked up again on every comparison; an unknown field surfaces
					// as a RuntimeException from inside the sort.
					m = WFREFile.class.getMethod(
							a.a("")+ Functions.firstToUpper(fieldName).trim(), 
							(Class<?> []) null);
					obj1 = m.invoke(t1, (Object[]) null);
					obj2 = m.invoke(t2, (Object[]) null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (obj1 == null && obj2 == null)
					return 0;
				else if (obj1 == null)
					return -1;
				else if (obj2 == null)
					return 1;
				// String getters compare ignoring case; other Comparable values use their natural
				// order; anything else counts as equal.
				if (String.class.isAssignableFrom(m.getReturnType())) {
					String str1 = (String) obj1;
					String str2 = (String) obj2;
					return str1.compareToIgnoreCase(str2);
				} else if (Comparable.class.isInstance(obj1)) {
					Comparable comp1 = Comparable.class.cast(obj1);
					return comp1.compareTo(obj2);
				} else
					return 0;
			}
		};
	}

	public String getBase64WFRE() {
		return this.wfre64;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setFile(String file) {
		this.name = file.replaceAll(a.a(""),"");
		this.file = file;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String save() throws Exception
	{
		// Writes to folder+file, so folder must end with a separator.
		byte barray[] = saveInMemory();
		Functions.saveBytesToFile(barray, folder+file);
		// Reparses the file just written, so md5, wfre64, doc, pe and params reflect the disk copy
		// and the deploy and connection checks run again.
		process(folder+file);
		return folder+file;
	}

	public boolean hasParameter(String hostname) {
		// Whether lookup ignores case depends on which map params currently is.
		return params.containsKey(hostname);
	}

	public String getADODBType() {
		// updateAsSubconnection writes this value, whereas saveInMemory writes dbtype directly.
		return (this.isADO())?a.a(""):this.dbtype;
	}

	private void process(StringBuilder wfre64, boolean base64) throws Exception
	{
		byte barray[]=null;
		byte marray[]=null;
		// md5 is taken over the input bytes before the Functions.fileDescrypt transform; the
		// non-base64 branch uses the platform default charset.
		if (base64) {
			barray = Base64Decoder.decodeToBytes(wfre64.toString());
			md5 = Functions.MD5AsString(barray);
			marray = Functions.fileDescrypt(barray);
		}
		else
		{
			barray = wfre64.toString().getBytes();
			md5 = Functions.MD5AsString(barray);
			marray = Functions.fileDescrypt(barray);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		ByteArrayInputStream biStream=null;
		try {
			biStream = new ByteArrayInputStream(marray);
			Document doc = builder.parse(biStream);
			process(doc);			
		}
		finally {
			if (biStream!=null)
				biStream.close();
		}
	}
	
	public WFREFile(StringBuilder wfre64) throws Exception {
		this.name = "";
		this.file = "";
		this.folder = "";
		// Unlike process(String), this path leaves wfre64 unchanged.
		process(wfre64,true);
	}

	public void removeParameter(String key) {
		if (key!=null)params.remove(key);
	}

	public String getInstance() {
		return instance;
	}

	public boolean isADO() {
		return ADO;
	}

	public String saveAs(String folder, String file) throws Exception
	{
		this.setFolder(folder);
		this.setFile(file);
		return save();
	}

	public void setInstance(String value) {
		// Null is ignored; code keeps its old instance suffix until the next parse.
		if (value!=null)this.instance = value;
	}

	public void saveNewWFREFile(String folder, String file) throws Exception {
		this.setFolder(folder);
		this.setFile(file);
		// Serializes doc as it stands, without copying params or other fields into pe first, and
		// does not reparse, so md5 and wfre64 stay the same.
		byte[] xmlbytes = Functions.fileDescrypt(this.documentToString().getBytes(""));
		Functions.saveBytesToFile(xmlbytes, folder+a.a("")+file);
	}

	public void setCode(String code) {
		// Only the first three characters survive a save, because the save paths write
		// getRealCode.
		this.code = code;
	}

	public void setDBType(String dataBaseType) {
		this.dbtype = dataBaseType;
	}

	public WFREFile(File targetFile) throws Exception {
		super();
		this.name = targetFile.getName().replaceAll(a.a(""),"");
		this.file = targetFile.getName();
		// getParent has no trailing separator, so one is added for the folder+file concatenations.
		this.folder = targetFile.getParent()+File.separatorChar;
		process(this.folder+this.file);
	}

	public WFREFile(String folder, String name) throws Exception {
		super();
		// folder is kept exactly as passed and is concatenated directly with name.
		this.name = name.replaceAll(a.a(""),"");
		this.file = name;
		this.folder = folder;
		process(this.folder+this.file);
	}

	private void process(Document doc) throws Exception {
		this.doc = doc;
		Element wfrenode = doc.getDocumentElement();
		// Takes the first match at each of two levels; a document without them fails with
		// NullPointerException.
		Element ep = (Element) wfrenode.getElementsByTagName(a.a("")).item(0);
		Element pe = (Element) ep.getElementsByTagName(a.a("")).item(0);
		this.pe = pe;
		// instance is replaced only by a non-blank attribute, so a value set earlier survives a
		// reparse of a file that lacks one.
		if (pe.getAttribute(a.a(""))!=null && 
				pe.getAttribute(a.a("")).trim().length()>0)
			this.instance = pe.getAttribute(a.a("")).trim();
	    // code becomes three characters plus, when instance is set, a separator and the reduced
	    // instance; for example attribute "ABCDEF" with instance "x" gives "ABC", the separator,
	    // then reduceVariable("x").
	    this.code = pe.getAttribute(a.a("")).substring(0, 3);
	    if (this.instance.length()>0)
		    this.code += a.a("")+RulesFunctions.reduceVariable(this.instance,true);
	    this.dbtype = pe.getAttribute(a.a(""));
	    String props = pe.getAttribute(a.a(""));
	    // The attribute is split on newlines below; for every dbtype but one, a delimiter pattern
	    // is first turned into newlines.
	    if (!this.dbtype.equals(a.a("")))props = props.replaceAll(a.a(""),"\n");
	    params = Functions.stringToMap(props, "\n", "");
	    // Runs before processConnections, because a redirect reparses another file and replaces
	    // folder, file and params.
	    checkDeployment();
	    processConnections();
	}

	public void updateAsSubconnection(Integer maxConnection, String file, Boolean production) throws Exception {
		// Clearing the flag lets the reparse below check the deploy directory again.
		deploymentChecked = false;
		Object keys[] = params.keySet().toArray();
		String streamParam="";
		for (int i = 0;i < keys.length;i++) {
			String key = (String) keys[i];
			// Entries follow the map's iteration order, so with a HashMap the saved order is not
			// fixed.
			streamParam = streamParam + keys[i]+""+params.get(key)+a.a("");
		}
		pe.setAttribute(a.a(""), streamParam);
		pe.setAttribute(a.a(""), this.getRealCode());
		pe.setAttribute(a.a(""), this.getADODBType());
		pe.setAttribute(a.a(""), this.instance);
		String xmlstr = this.documentToString();
		byte[] xmlbytes = Functions.fileDescrypt(xmlstr.getBytes(""));
		// Here md5 covers the transformed bytes, while process(String) hashes the raw file bytes.
		this.md5  = Functions.MD5AsString(xmlbytes);
		this.wfre64 = Base64Encoder.encode(xmlbytes);
		// Reparsing rebuilds doc, pe and params from the bytes just produced, so the system update
		// below receives the object as saved.
		this.process(new StringBuilder(this.wfre64),true);
		// The file argument is used only to find the system through WFRLoader; it does not change
		// this object's file field.
		WFRLoader.getSystem(file).updateSubconection(maxConnection, file, this, production);
	}

	private void checkDeployment() throws Exception {
		if (!deploymentChecked)
		{
			// Set before reparsing because process(String) calls back into checkDeployment.
			deploymentChecked = true;
			if (getParameter(a.a("")).length()>0)
			{
				File f = new File(WFRConfig.deployDir()+a.a("")+getParameter(a.a("")));
				// A missing deploy file leaves the current definition as it is; an existing one
				// replaces every field parsed so far.
				if (f.exists())
				{
					this.file = f.getName();
					this.folder = f.getParent()+File.separatorChar;
					process(f.getAbsolutePath());
				}
			}
		}
	}

	private void process(String file) throws Exception {
		// The file is read as a whole; wfre64 keeps the transformed bytes in Base64, while md5
		// covers the raw bytes.
		byte barray[] = Functions.getBytesFromFile(file);
		byte marray[] = Functions.fileDescrypt(barray);
		this.md5 = Functions.MD5AsString(barray);
		this.wfre64 = Base64Encoder.encode(marray);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		ByteArrayInputStream biStream=null;
		try {
			biStream = new ByteArrayInputStream(marray);
			Document doc = builder.parse(biStream);
			process(doc);			
		}
		finally {
			if (biStream!=null)
				biStream.close();	
		}
	}

	public String getParameter(String key) {
		// Returns an empty string rather than null for an absent key, which is what
		// checkDeployment relies on.
		String param = "";
		if (params.containsKey(key))
			param = params.get(key);
		return param;
	}

	public String caculateMemoryMD5() throws Exception {
		// Also has the side effects of saveInMemory: pe is rewritten and deploymentChecked is
		// cleared.
		return Functions.MD5AsString(this.saveInMemory());
	}

	public Object[] getKeys()
	{
		// Returns a snapshot array, so changing params afterwards does not change it.
		return params.keySet().toArray();
	}
	
	private synchronized static void loadProcessedFiles()
	{
		if (!processedFilesLoaded)
		{
			try {
				File f = new File(WFRConfig.dir()+a.a(""));
				if (f.exists())
				{
					FileInputStream inputStream = new FileInputStream(f);
					try {
						processedFiles.load(inputStream);
					}
					finally {
						inputStream.close();
					}
				}
			} catch (Exception e) {
				// Errors are only printed; loading still counts as done, and extraction treats
				// every archive as new.
				e.printStackTrace();
			}
			processedFilesLoaded = true;
		}
	}
	
	private synchronized static boolean isProcessed(File file)
	{
		String md5 = processedFiles.getProperty(file.getAbsolutePath());
		// If computing the signature throws, this initial value is what gets compared.
		String md5n = a.a("");
		try {
			md5n = Functions.getSignatureFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A path with no entry gives null, and equalsIgnoreCase(null) is false, so the archive
		// counts as not processed.
		return (md5n.equalsIgnoreCase(md5));
	}
	
	private byte[] saveInMemory() throws Exception
	{
		// Clearing the flag means the deploy directory is checked again when save reparses.
		deploymentChecked = false;
		Object keys[] = params.keySet().toArray();
		String streamParam="";
		for (int i = 0;i < keys.length;i++) {
			String key = (String) keys[i];
			streamParam = streamParam + keys[i]+""+params.get(key)+a.a("");
		}
		pe.setAttribute(a.a(""), streamParam);
		// Writes only the three-character code, so an instance suffix is rebuilt from the instance
		// attribute at the next parse.
		pe.setAttribute(a.a(""), this.getRealCode());
		pe.setAttribute(a.a(""), this.dbtype);
		pe.setAttribute(a.a(""), this.instance);
		String xmlstr = this.documentToString();
		return Functions.fileDescrypt(xmlstr.getBytes(""));
	}

	public String saveOtherCopy(File targetFile) throws Exception {
		// Does not change folder or file and does not reparse, so md5 and wfre64 still describe
		// the last parse.
		byte barray[] = this.saveInMemory();
		Functions.saveBytesToFile(barray, targetFile.getAbsolutePath());
		return targetFile.getAbsolutePath();
	}
	
	private void extractJar(File jar, File destdir) throws Exception
	{
		  JarFile file = new JarFile(jar);
		  String basePath = destdir.getCanonicalPath();
		  // The prefix ends with a separator so that a sibling directory such as "dirX" does not
		  // pass as inside "dir".
		  String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		  Enumeration<JarEntry> entries = file.entries();
		  while (entries.hasMoreElements()) {
		    JarEntry entry = entries.nextElement();
		    // Entries under one fixed prefix are not extracted.
		    if (entry.getName().startsWith(a.a("")))
		    	continue; 
		    String relativeFile = entry.getName();
		    File fileOut = new File(destdir.getAbsoluteFile()+String.valueOf(File.separatorChar)+relativeFile);
		    String outPath = fileOut.getCanonicalPath();
		    // Rejects entries whose canonical path resolves outside destdir, such as names with
		    // "../" segments; the IOException stops extraction and leaves entries already written
		    // in place.
		    if (!outPath.equals(basePath) && !outPath.startsWith(basePrefix))
		    	throw new IOException("Entry is outside of the target dir: " + relativeFile);
		    File parent = fileOut.getParentFile();
		    parent.mkdirs();
		    if (entry.isDirectory()) {
		    	fileOut.mkdirs();
		    	continue;
		    }
		    InputStream in = null;
		    OutputStream out = null;
		    try {
			    in = new BufferedInputStream(file.getInputStream(entry));
			    out = new BufferedOutputStream(new FileOutputStream(fileOut));
			    byte[] buffer = new byte[2048];
			    for (;;)  {
			      int nBytes = in.read(buffer);
			      // A read that returns zero or less ends the copy of this entry.
			      if (nBytes <= 0) break;
			      out.write(buffer, 0, nBytes);
			    }
			    out.flush();		    	
		    }
		    finally {
		       if (in!=null)
		    	   in.close();
		       if (out!=null)
		    	   out.close();
		    }
		  }
		}
	
	private static synchronized void addProcessed(File file)
	{
		try {
			// The whole table is rewritten each time; failures are only printed, so the archive is
			// extracted again on a later call.
			processedFiles.put(file.getAbsolutePath(), Functions.getSignatureFromFile(file));
			File f = new File(WFRConfig.dir()+a.a(""));
			FileOutputStream outputStream = new FileOutputStream(f);
			try {
				processedFiles.store(outputStream,"");
			}
			finally {
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDBType() {
		return dbtype;
	}

	public synchronized void processConnections() throws Exception {
		// Both collections are cleared first, so a reparse never keeps children from an earlier
		// folder.
		connections.clear();
		connectionsName.clear();
		File folderConn = new File(folder+this.getName()+File.separatorChar+a.a("")+File.separatorChar);
		// listFiles returns null for a missing folder, which leaves no connections.
		File files[] = folderConn.listFiles();
		if (files!=null) {
			for (File file : files)  {
				if (file!=null && file.isFile() && Functions.extensionIS(file, a.a("")))  {
					// Each child goes through the File constructor, which runs its own
					// checkDeployment and processConnections, so nested connection folders load
					// recursively.
					WFREFile conn = new WFREFile(file);
					// Children with the same name keep only the last in the map, but each is added
					// to the list.
					connections.put(conn.getName(),conn);
					connectionsName.add(conn.getName());
					// Sorting after every addition keeps the list sorted whenever a later child
					// throws.
					Collections.sort(connectionsName);
				}
			}
		}
	}

	public String getCode() {
		return code;
	}

	public void updateAsSubconnection(Integer maxConnection, WFRSystem system, Boolean production) throws Exception {
		// Same steps as the file-keyed overload, except that the target system is given directly
		// and is keyed by its own code.
		deploymentChecked = false;
		Object keys[] = params.keySet().toArray();
		String streamParam="";
		for (int i = 0,m = keys.length;i < m;i++) {
			String key = (String) keys[i];
			streamParam = streamParam + keys[i]+""+params.get(key)+a.a("");
		}
		pe.setAttribute(a.a(""), streamParam);
		pe.setAttribute(a.a(""), this.getRealCode());
		pe.setAttribute(a.a(""), this.getADODBType());
		pe.setAttribute(a.a(""), this.instance);
		String xmlstr = this.documentToString();
		byte[] xmlbytes = Functions.fileDescrypt(xmlstr.getBytes(""));
		this.md5  = Functions.MD5AsString(xmlbytes);
		this.wfre64 = Base64Encoder.encode(xmlbytes);
		this.process(new StringBuilder(this.wfre64),true);
		system.updateSubconection(maxConnection, system.getCode(), this, production);
	}

	public Map<String, String> getParameters() {
		// Returns the live map; changes reach the next save.
		return params;
	}

	public String saveAs(File targetFile) throws Exception {
		this.setFile(targetFile);
		return this.save();
	}

	public void setADO(boolean b) {
		this.ADO = b;
	}

	public List<String> getConnectionsName() {
		return connectionsName;
	}

	public Map<String, WFREFile> getConnections() {
		return connections;
	}
}
