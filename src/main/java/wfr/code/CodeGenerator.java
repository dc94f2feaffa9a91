/*
 * Fills a Java source template by replacing placeholder tokens in an in-memory buffer, writes the
 * result under a source directory built from the config directory and package, and can compile it.
 * start drives the run: it runs the beforeStart hook, optionally clears old output, picks a free
 * class name, loads the template, fills the package and class placeholders, calls the subclass's
 * generate, saves the source, registers it and compiles every registered file unless compilation
 * is off or cancelled. Paths, package and class name are set only in create, so create (or the
 * three-argument constructor) must run before start. The generateActions and
 * generateWebrunProperties helpers emit action and property definitions from WFRAction maps and
 * WebrunProperties.
 */
package wfr.code;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.a;

import wfr.com.CodeGeneratorProgressInterface;
import wfr.com.WFRAction;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public abstract class CodeGenerator {

	/**
	 * Files added here are compiled by compileFiles in one call together with the source that
	 * start registers.
	 */
	public void addFiles(List<ClassCode> files) {
		this.generatedFiles.addAll(files);
	}


	/**
	 * Copies s one character at a time, swapping each backslash, double quote, line feed and
	 * carriage return for a fixed replacement string and copying every other character unchanged.
	 * getValue and setField pass String values through it before wrapping them.
	 */
	private String textToString(String s) {
		StringBuilder ret = new StringBuilder();
		int len = s.length();
		char c;

		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if (c == '\\') {
				ret.append(a.a(""));
			} else if (c == '\"') {
				ret.append(a.a(""));
			} else if (c == '\n') {
				ret.append(a.a(""));
			} else if (c == '\r') {
				ret.append(a.a(""));
			} else {
				ret.append(c);
			}
		}

		return ret.toString();
	}
	protected boolean generateReports = false;
	protected static Logger logger = Logger.getLogger(CodeGenerator.class);

	/**
	 * Progress reporting is optional: until setProgressBar supplies an object, messages and
	 * percentages are dropped.
	 */
	protected void setPercentMessage(ExceptionMessage msg, Object... params) {
		if (progress != null) {
			progress.setMessage(msg, params);
		}
	}

	/**
	 * Writes one block per map key and, inside it, each action's type description followed by its
	 * parameters as XML. The buffer is saved under the source path with the class name, and a copy
	 * also goes to the class path when compileFile is set. A map with no keys writes no file at
	 * all.
	 */
	public void generateActions(Map<String, List<WFRAction>> actionsMap) throws Exception {
		WFRAction action;
		Iterator<String> iter2;
		String field;
		Iterator<WFRAction> iter3;
		StringBuffer actions = new StringBuffer();
		String parameters;
		Set<String> fields = actionsMap.keySet();

		if (fields.size() > 0) {
			actions.append(a.a("")).append(Settings.CHARSET)
					.append(a.a(""));
			actions.append(a.a(""));
			for (iter2 = fields.iterator(); iter2.hasNext();) {
				field = iter2.next();
				List<WFRAction> acts = actionsMap.get(field);
				actions.append(a.a("") + field
						+ a.a(""));
				for (iter3 = acts.iterator(); iter3.hasNext();) {
					action = iter3.next();
					actions.append(a.a("")
							+ action.getType().getDescription() + a.a(""));
					// The parameters' metadata is loaded from the template directory before
					// generateXML runs for this action.
					action.getParameters()
							.getMetadata()
							.load(template_path
									+ a.a(""));
					parameters = action.getParameters().generateXML(false).toString();
					actions.append(parameters);
					actions.append(a.a(""));
				}

				actions.append(a.a(""));
			}
			actions.append(a.a(""));

			Functions
					.saveBytesToFile(
							actions,
							src_path + className
									+ a.a(""));

			if (compileFile) {
				Functions.saveBytesToFile(actions,
						this.class_path + className + a.a(""));
			}
		}

	}

	public String getSourcePath() {
		return this.src_path;
	}
	
	public String getTemplatePath(){
		return this.template_path;
	}

	public String getClassName() {
		return this.className;
	}

	/**
	 * A null value maps to a fixed token, and a Number is returned as its toString with no
	 * wrapping, so Integer 42 gives "42". Strings and any other object are escaped through
	 * textToString and wrapped in fixed strings.
	 */
	private String getValue(Object obj) {
		if (obj == null) {
			return a.a("");
		}
		if (obj instanceof String)
			return a.a("")
					+ this.textToString(obj.toString()) + a.a("");
		if (obj instanceof Number) {
			return obj.toString();
		}
		return a.a("") + this.textToString(obj.toString())
				+ a.a("");
	}


	/**
	 * After each replacement the search starts again from the beginning of the buffer, so each
	 * pass replaces the first remaining match; the loop ends once indexOf returns -1.
	 */
	private void replaceAll(StringBuilder buffer, final String ITEM,
			final String NEW_ITEM) {
		int idx, pos;

		idx = buffer.indexOf(ITEM);
		pos = idx;

		while (idx != -1) {
			buffer.replace(pos, pos + ITEM.length(), NEW_ITEM);
			idx = buffer.indexOf(ITEM);
			pos = idx;
		}
	}


	/**
	 * Builds code in a buffer instead of writing a file. With first set, header lines come first.
	 * Each field gets an object named from createName, and each action gets its property
	 * definitions from generateWebrunProperties under a numbered object name, followed by lines
	 * that register it by type description and moment.
	 */
	protected StringBuffer generateActions(Map<String, List<WFRAction>> actionsMap, final String IDENT, final String IDENT2, boolean first) throws Exception {
		WFRAction action;
		Iterator<WFRAction> iter3;
		StringBuffer sb = new StringBuffer();
		int count = 0;
		Set<String> fields = actionsMap.keySet();
		String objName;

		if (first) {
			sb.append(IDENT2 + a.a(""));
			sb.append(IDENT2 + a.a("")
					+ IDENT + a.a(""));
		}
		for (Iterator<String> iter2 = fields.iterator(); iter2.hasNext();) {
			String field = iter2.next();
			List<WFRAction> acts = actionsMap.get(field);
			objName = a.a("") + this.createName(field);
			sb.append(IDENT2 + a.a("")
					+ field + a.a(""));
			sb.append(IDENT2 + a.a("") + objName
					+ a.a(""));
			for (iter3 = acts.iterator(); iter3.hasNext();) {
				action = iter3.next();
				// count is never reset between fields, so names keep rising: two actions on the
				// first field get 1 and 2, and the next field's first action gets 3.
				count++;
				sb.append(IDENT2 + a.a(""));
				String objName2 = a.a("") + count;
				sb.append(this.generateWebrunProperties(action.getParameters(), objName2, IDENT2, true));
				sb.append(IDENT2 + a.a("")
						+ action.getType().getDescription() + a.a("")
						+ field + a.a(""));
				sb.append(IDENT2 + objName + a.a(""));
				sb.append(a.a(""));
				sb.append(a.a("")
						+ action.getType().getDescription() + a.a(""));
				sb.append(a.a("") + action.getMoment() + a.a(""));
				sb.append(objName2 + a.a(""));
				sb.append(a.a(""));
			}
			sb.append(IDENT2 + IDENT + a.a("") + field + a.a("")
					+ objName + a.a(""));
		}
		return sb;
	}


	public String getDestination() {
		return this.destination;
	}

	/**
	 * Lowercases only the first character, so "Form" gives "form"; an empty className makes
	 * substring(0, 1) throw StringIndexOutOfBoundsException.
	 */
	public String getObjectName() {
		return this.className.substring(0, 1).toLowerCase()
				+ this.className.substring(1);
	}

	public String getClassPath() {
		return this.class_path;
	}

	/**
	 * start calls this after the template is loaded and the package and class placeholders are
	 * filled, and before the content is saved. Implementations fill the rest through setField,
	 * setRsField and setLiteralField.
	 */
	public abstract void generate() throws Exception;

	protected boolean compileFile = false;
	protected String packageName;
	protected boolean generateAllRules = false;
	protected boolean cleanPath = false;
	protected String class_path;

	protected CodeGeneratorProgressInterface progress;
	protected StringBuilder content;

	protected String destination;

	protected boolean cancelCompileOperation = false;

	protected WebrunProperties properties = new WebrunProperties();

	/**
	 * IDENT is two spaces; each further constant adds one more unit: four, six and eight spaces.
	 */
	static protected final String IDENT = "  ";
	static protected final String IDENT2 = IDENT + IDENT;
	static protected final String IDENT3 = IDENT2 + IDENT;

	static protected final String IDENT4 = IDENT3 + IDENT;

	protected String template_path;

	protected String src_path;

	protected List<ClassCode> generatedFiles = new ArrayList<ClassCode>();

	protected String createName(String name) {
		return RulesFunctions.reduceVariable(name, false);
	}

	protected DBConnection db;

	/**
	 * All paths come from WFRConfig.dir() and end with a separator; the package becomes
	 * directories, so "com.x" adds com/x/ on Unix. class_path sits under destination, and src_path
	 * under its own fixed subdirectory. A failed properties load is only printed, so construction
	 * still succeeds.
	 */
	protected void create(DBConnection db, String package_n, String classNameP)
			throws WFRException {
		this.db = db;

		this.packageName = package_n;
		this.className = classNameP;

		this.src_path = WFRConfig.dir() + File.separatorChar
				+ a.a("") + File.separatorChar
				+ this.packageName.replace('.', File.separatorChar)
				+ File.separatorChar;
		this.destination = WFRConfig.dir() + File.separatorChar
				+ a.a("") + File.separatorChar;
		this.class_path = this.destination
				+ this.packageName.replace('.', File.separatorChar)
				+ File.separatorChar;
		
		this.template_path = WFRConfig.dir() + File.separatorChar + a.a("") + File.separatorChar;
		
		try {
			properties.load(this.template_path + a.a(""));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves paths, package and class name unset; a subclass must call create before start.
	 */
	public CodeGenerator() {

	}

	public CodeGenerator(DBConnection db, String package_n, String classNameP)
			throws WFRException {
		this.create(db, package_n, classNameP);
	}

	/**
	 * Pairs a generated source path with its expected class file path; compileFiles reads only
	 * javaFile.
	 */
	protected class ClassCode {
		public final String javaFile;
		public final String classFile;

		public ClassCode(String java_file, String class_file) {
			this.javaFile = java_file;
			this.classFile = class_file;
		}
	}

	public String getFullClassName() {
		return this.packageName + a.a("") + this.className;
	}

	public void addFile(String javaFile, String classFile) {
		this.generatedFiles.add(new ClassCode(javaFile, classFile));
	}

	/**
	 * Optionally declares objId, loads metadata from the template directory, then for each key
	 * emits a metadata line when metadata holds that key, followed by the assignment of the value
	 * to objId. A failed metadata load is printed and every key is still emitted, just without
	 * metadata lines.
	 */
	protected StringBuffer
			generateWebrunProperties(WebrunProperties props,String objId, String tab,boolean injectObjectDefinition)
					throws Exception {
		StringBuffer ret = new StringBuffer();
		String key, value;
		Iterator<String> iter;
		Set<String> keys = props.keySey();

		if (injectObjectDefinition) {
			ret.append(tab + a.a("") + objId
					+ a.a(""));
		}
		
		WebrunProperties metadata = props.getMetadata();
		try {
			metadata.load(this.template_path
					+ a.a(""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		for (iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();
			if (metadata.containsKey(key)) {
				ret.append(tab + a.a("") + key + a.a("")
						+ metadata.getString(key) + a.a(""));
			} 
			// The signature test runs on the formatted string returned by getValue, not on the raw
			// property value.
			value = this.getValue(props.get(key));
			// Signed values are stored xor-encrypted and Base64-encoded after a 3-character prefix
			if(isSignatured(value)){
				value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
			}
			
			ret.append(tab + objId + a.a("") + key + a.a("")
					+ value + a.a(""));
		}

		return ret;
	}

	public String getPackageName() {
		return this.packageName;
	}


	/**
	 * Deletes depth first: files are removed, subdirectories are emptied recursively, and the
	 * directory itself is deleted last. Exceptions for single entries are swallowed so the rest
	 * still go. If listFiles returns null, only path.delete() is attempted.
	 */
	protected void cleanPath(File path) {
		File[] files = path.listFiles();

		if (files != null) {
			for (final File f : files) {
				try {
					if (f.isDirectory()) {
						this.cleanPath(f);
					} else {
						f.delete();
					}
				} catch (Exception e) {
				}
			}
		}
		path.delete();
	}

	/**
	 * The placeholder name doubles as the column label read from the current row.
	 */
	public void setRsField(String fieldName, ResultSet rs) throws Exception {
		this.setField(fieldName, rs.getObject(fieldName));
	}

	/**
	 * Wrapping the text in a StringBuilder sends it to setField's final branch, so it is inserted
	 * as is, without the escaping and wrapping a String gets. A null goes to the null branch.
	 */
	public void setLiteralField(String fieldName, Object obj) {
		if (obj != null) {
			this.setField(fieldName, new StringBuilder(obj.toString()));
		} else {
			this.setField(fieldName, null);
		}
	}


	/**
	 * The index starts at -1 and is pre-incremented, so the array fills from 0 in registration
	 * order; everything is compiled in one call into destination.
	 */
	protected void compileFiles() throws Exception {
		String files[] = new String[this.generatedFiles.size()];
		int i = -1;

		for (ClassCode f : this.generatedFiles) {
			files[++i] = f.javaFile;
		}
		Functions.compileFile(files, this.className, null,
				this.destination);
	}


	/**
	 * Empty hook run by start after compilation, before the percentage is set to 90.
	 */
	protected void afterStart() {

	}


	public void setProgressBar(CodeGeneratorProgressInterface progress) {
		this.progress = progress;
	}

	protected void setPercent(int n) {
		if (progress != null) {
			progress.setPercent(n);
		}
	}

	/**
	 * The declaration for objId is emitted only when the flag is set; the line assigning className
	 * is always emitted.
	 */
	protected StringBuffer generateWebrunXMLProperties(WebrunProperties props,
			String objId, String tab, boolean removeClassDefinition) {
		StringBuffer ret = new StringBuffer();
		if (removeClassDefinition) {
			ret.append(tab + a.a("") + objId
					+ a.a(""));
		}
		ret.append(tab + objId + a.a("")
				+ this.className + a.a(""));
		return ret;
	}


	/**
	 * Empty hook that runs first in start, before the paths are cleaned or a name is chosen.
	 */
	protected void beforeStart() {

	}


	public void setCompileFile(boolean compile) {
		this.compileFile = compile;
	}

	/**
	 * The placeholder is fieldName between fixed delimiters, and every occurrence in content is
	 * replaced. Null becomes a fixed token, a String is escaped and wrapped, and anything else
	 * goes in as its toString. content is set only in start, so this belongs inside generate.
	 */
	public void setField(String fieldName, Object obj) {
		final String ITEM = a.a("") + fieldName + a.a("");
		String NEW_ITEM = null;
		if (obj == null) {
			NEW_ITEM = a.a("");
		} else if (obj instanceof String) {
			NEW_ITEM = a.a("") + this.textToString((String) obj)
					+ a.a("");
		} else if (obj instanceof Number) {
			NEW_ITEM = obj.toString();
		} else {
			NEW_ITEM = obj.toString();
		}

		this.replaceAll(this.content, ITEM, NEW_ITEM);
	}

	protected String className;

	@Override
	protected abstract void finalize() throws Exception;

	protected String fileTemplate = "";

	/**
	 * Returns a name without its extension. If path+file+extension exists, the name gets a fixed
	 * separator and 1, 2 and so on; if the plain name and suffix 1 both exist, the result carries
	 * suffix 2. An empty extension adds no separator.
	 */
	protected String getAvailableFile(String path, String file, String extension) {
		String fileTemp, ret = file;
		File fileJava;
		int idx;

		fileTemp = file;
		fileJava = new File(
				path
						+ fileTemp
						+ (extension.length() > 0 ? a.a("") + extension
								: ""));
		idx = 1;
		// Appends a numeric suffix until a free file name is found (at most 100 attempts)
		while (idx <= 100 && fileJava.exists()) {
			ret = fileTemp + a.a("") + idx;
			fileJava = new File(path + ret
					+ (extension.length() > 0 ? a.a("") + extension
							: ""));
			idx++;
		}

		return ret;

	}

	
	

	/**
	 * Strings shorter than three characters never count as signed.
	 */
	private boolean isSignatured(String value){
		return value.length() >= 3 && value.substring(0,3).equals(a.a(""));
	}
	
	public void start(boolean compile, boolean generateReports,
			boolean includeAllRules) throws Exception {
		String filePath;
		
		setPercentMessage(ExceptionMessage.INFO_PREPARING_GENERATION);

		this.beforeStart();

		this.compileFile = compile;
		this.generateReports = generateReports;
		this.generateAllRules = includeAllRules;

		// Cleaning comes before the free-name search, so a cleaned directory gives back the plain
		// class name; the class path is cleaned only when compiling.
		if (this.cleanPath) {
			this.cleanPath(new File(this.src_path));
			if (this.compileFile) {
				this.cleanPath(new File(this.class_path));
			}
		}

		// className may change here, so getClassName, getObjectName and every later path use the
		// new name.
		this.className = this.getAvailableFile(this.src_path, this.className,
				a.a(""));
		filePath = this.template_path + this.fileTemplate;
		final String JAVA_FILE = this.src_path + this.className
				+ a.a("");
		logger.debug("", "", a.a("") + JAVA_FILE
				+ a.a("") + this.fileTemplate);

		// Each run starts again from the unfilled template.
		this.content = new StringBuilder(Functions.getFileContent(filePath));

		// These two placeholders are filled before generate, so the subclass sees them already
		// resolved.
		this.setLiteralField(a.a(""), this.packageName);
		this.setLiteralField(a.a(""),
				this.className);

		this.generate();

		Functions.saveBytesToFile(this.content.toString().getBytes(
				Settings.CHARSET), JAVA_FILE);
		// Registered after saving, so compileFiles includes it together with any files added
		// during generate.
		this.addFile(JAVA_FILE, this.class_path + this.className
				+ a.a(""));

		setPercentMessage(ExceptionMessage.INFO_COMPILING_SYSTEM);
		// A subclass can set cancelCompileOperation during generate to skip compilation; the
		// compiling message is still sent.
		if (this.compileFile && cancelCompileOperation == false) {
			this.compileFiles();
		}

		this.afterStart();
		this.setPercent(90);
	}

}
