/*
 * Loads flow method definitions from an XML file and from a database query into one sorted map,
 * then writes them out as a generated Java source file and a JavaScript file. Each output carries
 * a hash of the concatenated method sources, and a file is rewritten (and the Java one compiled)
 * only when the freshly computed hash differs from the one stored in the existing file.
 * setWebrunFunctions must fill the map before compileJavaFunctions or compileJavascriptFunctions
 * run, and getRulesFunctionsName only gains its hash suffix after compileJavascriptFunctions.
 * Loading and writing happen only for reloadable systems; subclasses can hook in before and after
 * the Java file is generated.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.JDOMParseException;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

public class FlowMethodsManager implements Serializable 
{
  private String rulesXMLPath;

  /**
   * Keyed by call name followed by parameter count, e.g. a method "sum" with two parameters is
   * stored under "sum2". The TreeMap keeps iteration sorted by key, so the generated sources and
   * their hashes come out in the same order on every run. A later put with the same key replaces
   * the earlier entry, so a database row overrides an XML rule with the same name and arity.
   */
  protected final Map<String, FlowMethod> methods = 
    Collections.synchronizedMap(new TreeMap<String, FlowMethod>());

  private static Logger logger = Logger.getLogger(FlowMethodsManager.class);

  protected String fileDir;

  public String filePackage;

  private static final String JS_FILE_DIR = "";

  protected WFRSystem sys;

  /**
   * Set by compileJavascriptFunctions; while it is zero or negative, getRulesFunctionsName returns
   * the bare name without a hash suffix.
   */
  private int rulesJSFunctionsHash;

  private String rulesJSFunctionsName;

  private static final long serialVersionUID = -1647313469380720988L;

  protected static final String wfrRuleName = "";
  
  /**
   * Path of the generated Java file, built in the constructor from fileDir; it is both the hash
   * source for getHashInFileComment and the compile target.
   */
  protected String fileToGenerate;

  /**
   * Hook called after the Java file has been written, with the same hash that was embedded in its
   * header.
   */
  protected void afterMethodsCreation(int hash) throws Exception{};
  
  /**
   * Concatenates every method's Java source in map order and hashes the result, so any change to
   * any method, or to which methods exist, normally changes the value. A null or empty map hashes
   * an empty builder.
   */
  protected static int extractJavaHash(Map<String,FlowMethod> methods2)
  {
    StringBuilder src = new StringBuilder();
    if ((methods2 != null) && (!methods2.isEmpty()))
    {
        Iterator fmi = methods2.values().iterator();

      while (fmi.hasNext())
      {
        FlowMethod fm = (FlowMethod)fmi.next();

        src.append(fm.getJavaSource());
      }
    }
    return Math.abs(src.toString().hashCode());
  }

  /**
   * Same scheme as extractJavaHash but over the JavaScript sources, giving
   * compileJavascriptFunctions its own change detection independent of the Java file.
   */
  private static int extractJavascriptHash(Map<String, FlowMethod> methods2)
  {
    StringBuilder src = new StringBuilder();
    if ((methods2 != null) && (!methods2.isEmpty()))
    {
        Iterator fmi = methods2.values().iterator();

      while (fmi.hasNext())
      {
        FlowMethod fm = (FlowMethod)fmi.next();

        src.append(fm.getJavascriptSource());
      }
    }
    return Math.abs(src.toString().hashCode());
  }

  /**
   * All paths and the package name depend on the lowercased system code, so two systems whose
   * codes differ only in case share the same generated files.
   */
  public FlowMethodsManager(WFRSystem sys)
  {
    this.fileDir = (Functions.rulesSourceFolder() + a.a("") + sys.getCode().toLowerCase() + a.a(""));

    this.fileToGenerate = (this.fileDir + wfrRuleName + a.a(""));
    
    this.filePackage = (a.a("") + sys.getCode().toLowerCase() + a.a(""));
    this.rulesXMLPath = WFRConfig.dir() + a.a("");
    this.sys = sys;
  }

  /**
   * Ensures the per-system folder under the config directory exists before writing, because the
   * file is written relative to the config directory and would otherwise fail on a fresh install.
   */
  private void saveFile(String source, String filePath) throws IOException
  {
    File FFolder = new File(WFRConfig.dir() + File.separator + "" + File.separator + a.a("") + 
      sys.getCode().toLowerCase());
    
    if (!FFolder.exists()) FFolder.mkdirs();

    Functions.saveBytesToFile(source.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + filePath);
  }

  
  protected int getHashInFileComment()
  {
    return Functions.getHashInFileComment(fileToGenerate);
  }

  
  /**
   * Reloadable systems recompute the hash and skip writing when it matches the stored one, e.g.
   * stored 123 and computed 123 leaves the file untouched. Non-reloadable systems never write and
   * just adopt the hash already on disk, so getRulesFunctionsName still reflects the deployed
   * file.
   */
  public void compileJavascriptFunctions() throws Exception {
    rulesJSFunctionsName = (a.a("") + sys.getCode().toLowerCase() + a.a("") + a.a(""));
   
    int oldhash = Functions.getHashInFileComment(WFRConfig.dir() + File.separator + rulesJSFunctionsName);
    if (sys.isReloadable()) {
      rulesJSFunctionsHash = extractJavascriptHash(methods);
      if (rulesJSFunctionsHash == oldhash) return;
      saveFile(getJavascriptSource(methods, rulesJSFunctionsHash), rulesJSFunctionsName);
    } else {
      rulesJSFunctionsHash = oldhash;
    }
  }

  /**
   * Appends the hash only when it is positive; before compileJavascriptFunctions has run the field
   * is still 0 and the plain name is returned.
   */
  public String getRulesFunctionsName() {
    return rulesJSFunctionsHash > 0 ? 
      rulesJSFunctionsName + a.a("") + rulesJSFunctionsHash : rulesJSFunctionsName;
  }

  /**
   * Finds the first match of a signature pattern, taking group 1 as the method name and group 2 as
   * the comma-separated parameter list, and emits Java text that repeats the name and the trimmed
   * parameters. With no match it throws a compile-failure WFRException; a blank parameter list
   * yields an empty params list and no argument text.
   */
  public static String createJavaWrapperFunction(String source) throws Exception
  {
    Matcher m = Pattern.compile(a.a("")).matcher(source);
    
    ArrayList<String> params = new ArrayList<String>();
    String methodName = null;
    if (m.find()) {
      methodName = m.group(1);
      String lst = m.group(2);
      if (lst.trim().length() > 0) {
        String[] arr = lst.split(a.a(""));
        for (int i = 0; i < arr.length; i++) { String s = arr[i];
          params.add(s.trim());
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append(a.a("")).append(methodName).append(a.a(""));
      boolean isFirst = true;
      for (String s : params)
      {
        if (isFirst) {
        	isFirst = false;
        } else {
        	sb.append(a.a(""));
        }
        sb.append(s);
      }
      sb.append(a.a(""));
      sb.append(a.a(""))
        .append(a.a(""))
        .append(methodName).append(a.a(""));
      
      sb.append(a.a("")).append(a.a(""));
      sb.append(a.a(""))
        .append(a.a(""))
        .append(methodName).append(a.a(""));
      sb.append(a.a(""));
      sb.append(a.a(""))
        .append(a.a(""));
      for (String s : params)
      {
        // Each parameter is appended with the first match of a pattern stripped, so the second
        // list differs from the one joined into the header.
        sb.append(a.a("")).append(s.replaceFirst(a.a(""), ""));
      }
      sb.append(a.a(""));
      
      sb.append(a.a(""));
      
      return sb.toString();
    }
    throw new WFRException(ExceptionMessage.ERROR_COMPILE_FAIL);    
  }

  /**
   * Blank descriptions produce nothing. Otherwise the trimmed text, with a pattern removed, is
   * split into lines and written between an opening and a closing line, each line carrying a
   * prefix.
   */
  private void insertJavascriptComment(StringBuilder res, String desc)
  {
    if ((desc == null) || (desc.trim().length() == 0))
      return;
    int i = 1;
    String[] arr = desc.trim().replaceAll(a.a(""), "").split("\n");
    res.append(a.a(""));
    res.append("\n");

    for (int line = 0; line < arr.length; )
    {
      String s2 = arr[line];
      res.append(a.a("")).append(s2);
      // The counter starts at 1, so every line except the last gets the trailing suffix; with
      // three lines, lines one and two get it and line three does not.
      if (i++ < arr.length)
        res.append(a.a(""));
      res.append("\n");

      line++;
    }

    res.append(a.a(""));
    res.append("\n");
  }

  /**
   * Java counterpart of insertJavascriptComment, indented by two spaces to line up with the method
   * bodies that getJavaSource indents the same way.
   */
  protected void insertJavaComment(StringBuilder res, String desc)
  {
    if ((desc == null) || (desc.trim().length() == 0))
      return;
    int i = 1;
    String[] arr = desc.trim().replaceAll(a.a(""), "").split("\n");
    String indent = "  ";
    res.append(indent).append(a.a(""));
    res.append("\n");

    for (int line = 0; line < arr.length; )
    {
      String s2 = arr[line];
      res.append(indent).append(a.a("")).append(s2);
      if (i++ < arr.length)
        res.append(a.a(""));
      res.append("\n");

      line++;
    }

    res.append(indent).append(a.a(""));
    res.append("\n");
  }

  public String compileJavaFunctions() throws Exception {
    return compileJavaFunctions(true);
  }

  /**
   * Returns the generated file path in every normal case; for non-reloadable systems nothing is
   * read, written or compiled.
   */
  public String compileJavaFunctions(boolean needCompile) throws Exception {
    if (sys.isReloadable()) {
      File backupFile = null;
      // A copy of the current file is taken before anything is regenerated, so a failed compile
      // can restore the last file.
      if (new File( fileToGenerate).exists())
      {
    	backupFile = new File(fileToGenerate + a.a(""));
    	Functions.copyFileTo(new File( fileToGenerate), backupFile);
      }
      int hashInFile = FlowMethodsManager.extractJavaHash(methods);
      int oldhash = getHashInFileComment();
      boolean methodsWasChoged = hashInFile != oldhash;
      // Checks whether a compiled class for this package already exists on the server classpath.
      boolean existsInServer = WebrunClassLoader.classFileExists(filePackage + a.a("") + wfrRuleName);

      if (methodsWasChoged) {
    	//нужно перекомпилировать если методы поменяли 
    	beforeMethodsCreation();

        String source = getJavaSource(methods, hashInFile);

        Functions.saveBytesToFile(source.getBytes(Settings.CHARSET), fileToGenerate);
      
        afterMethodsCreation(hashInFile);
      }
      else if (existsInServer) {
    	return fileToGenerate;
      }
      // With needCompile false the file is only regenerated, which lets callers write the source
      // without compiling it.
      if (needCompile)
      {
    	try
    	{ 
          Functions.compileFile( fileToGenerate, "");
    	} catch (Exception e) {
    	  //вернем старый файл, если ошибка при компиляции
    	  if (backupFile != null)
          {
            
            // The backup is copied back over the broken file and deleted before the original
            // exception is rethrown, so the next run compares hashes against the restored file.
            Functions.copyFileTo(backupFile, new File( fileToGenerate));
    		backupFile.delete();
          }
          throw e;
    	}
      }
    }
    return fileToGenerate;
  }

  /**
   * Fills the methods map from two sources in order: the rules XML file, if present, and then a
   * database query, so database entries win on key collisions.
   */
  public void setWebrunFunctions(DBConnection db)
    throws Exception
  {
    if (sys.isReloadable()) {
      logger.info(a.a(""));
      File fSysConfig = new File(rulesXMLPath);
      if ((fSysConfig != null) && (fSysConfig.exists())) {
        // Category code to category map, filled recursively from the XML tree so that rule
        // elements can resolve their category by code.
        Map categories = new HashMap();
        Document doc = null;
        try {
          String schemaPath = WFRConfig.schemasDir()
            + File.separatorChar + a.a("");
          // Parsed with schema validation; a JDOM parse error is rethrown as an invalid-XML
          // WFRException.
          doc = Functions.parseXML(rulesXMLPath, schemaPath, true);
        } catch (JDOMParseException re) {
          throw new WFRException(re, ExceptionMessage.ERROR_INVALID_XML);
        }
        Element root = doc.getRootElement();
        XPath xPath = XPath.newInstance(a.a(""));
        List nodes = xPath.selectNodes(root);
        if ((nodes != null) && (!nodes.isEmpty()))
          for (Object node : nodes) {
            putXMLFlowCategory((Element)node, null, categories);
          }
        xPath = XPath.newInstance(a.a(""));
        nodes = xPath.selectNodes(root);
        Iterator ruleIterator = nodes.iterator(); while (ruleIterator.hasNext()) { Element element = (Element)ruleIterator.next();
          FlowMethod fm = new FlowMethod();
          fm.setCode(Long.parseLong(element.getChildTextTrim(a.a(""))));
          fm.setCallName(element.getChildTextTrim(a.a("")));
          fm.setVariantReturn(element.getChildTextTrim(""));
          // The category attribute is parsed as a long and looked up; a code with no matching
          // category element leaves the category null, while a non-numeric value throws
          // NumberFormatException.
          fm.setCategory((FlowMethodCategory)categories.get(Long.valueOf(Long.parseLong(element.getAttributeValue("")))));
          Element e = element.getChild("");
          List params = e.getChildren();
          if ((params != null) && (!params.isEmpty())) {
            // Keyed by the integer order attribute, so parameters end up sorted by order rather
            // than document position; e.g. order 2 "b" and order 1 "a" give ["a","b"]. A repeated
            // order number keeps the last value.
            Map pair = new TreeMap();
            for (Iterator paramIterator = params.iterator(); paramIterator.hasNext(); ) { Element param = (Element)paramIterator.next();
              Integer orderNumber = Integer.valueOf(param.getAttributeValue(a.a("")));
              String paramValue = param.getValue();
              pair.put(orderNumber, paramValue);
            }
            List val = Arrays.asList((String[])pair.values().toArray(new String[pair.size()]));
            fm.setParams(val);
          }
          e = element.getChild(a.a(""));
          fm.setName(e.getChildTextTrim(""));
          fm.setDescription(e.getChildTextTrim(""));
          fm.setSummary(e.getChildTextTrim(a.a("")));

          XPath path = XPath.newInstance(a.a(""));
          Element elem = null;
          elem = (Element)path.selectSingleNode(element);
          if (elem != null)
            handleSource(fm, elem.getValue());
          path = XPath.newInstance(a.a(""));
          elem = (Element)path.selectSingleNode(element);
          if (elem != null)
            fm.setJavascriptSource(elem.getValue());
          int argc = 0;
          if ((fm.getParams() != null) && (!fm.getParams().isEmpty()))
            argc = fm.getParams().size();
          // Parameter count is 0 when no parameters were found, so the key is then just the call
          // name plus "0".
          methods.put(fm.getCallName() + argc, fm);
        }
      }

      ResultSet rs = null;
      try {
        StringBuffer sql = new StringBuffer();
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        sql.append(a.a(""));
        rs = db.getResultSet(sql.toString());
        // Tracks trimmed call names already seen, so only the first row for a name is used,
        // whatever its parameter count; null or blank names are skipped.
        List names = new ArrayList();
        while (rs.next()) {
          String callName = rs.getString(a.a(""));
          if (callName == null) continue;
          callName = callName.trim();
          if (callName.length() == 0) continue;
          if (names.contains(callName)) continue;
          names.add(callName);
          FlowMethod fm = new FlowMethod();
          fm.setCode(rs.getLong(a.a("")));
          fm.setName(rs.getString(a.a("")));
          fm.setDescription(rs.getString(a.a("")));
          fm.setCallName(rs.getString(a.a("")));
          fm.setVariantReturn(rs.getString(a.a("")));
          fm.setSummary(rs.getString(a.a("")));

          // binary columns may hold gzip-compressed source
          String src = "";
          int i = rs.findColumn(a.a(""));
          // Binary column types are read as bytes and decompressed when gzip-compressed, otherwise
          // decoded with Settings.CHARSET; a null byte array leaves src empty. Other column types
          // go through getString, which may return null.
          switch (rs.getMetaData().getColumnType(i)) {
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.BLOB:
            {
              byte[] b = rs.getBytes(i);
              if (Functions.isGZipCompressed(b)) {
                src = Functions.uncompressing(b);
                // This break leaves the switch, so the plain decoding below is not applied to
                // decompressed data.
                break;
              }
              if (b != null)
                src = new String(b, Settings.CHARSET);
              break;
            }
          default:
            src = rs.getString(i);
            break;
          }

          handleSource(fm, src);

          src = "";
          i = rs.findColumn(a.a(""));
          switch (rs.getMetaData().getColumnType(i)) {
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.BLOB:
            {
              byte[] b = rs.getBytes(i);
              if (Functions.isGZipCompressed(b)) {
                src = Functions.uncompressing(b);
                break;
              }
              if (b != null)
                src = new String(b, Settings.CHARSET);
              break;
            }
          default:
            src = rs.getString(i);
            break;
          }

          fm.setJavascriptSource(src);
          // A row with neither Java nor JavaScript source is dropped, but its name stays in names,
          // so later rows with the same name are still ignored.
          if (((fm.getJavaSource() == null) || (fm.getJavaSource().trim().length() == 0)) && (
            (fm.getJavascriptSource() == null) || (fm
            .getJavascriptSource().trim().length() == 0)))
            continue;
          // Database categories are built per row with no parent, unlike XML categories.
          FlowMethodCategory cat = new FlowMethodCategory();
          cat.setCode(rs.getLong(a.a("")));
          cat.setDescription(rs.getString(a.a("")));
          fm.setCategory(cat);
          String params = rs.getString(a.a(""));
          if ((params != null) && (params.trim().length() > 0)) {
            // Split items are not trimmed individually, and Arrays.asList returns a fixed-size
            // list backed by the array.
            List listOfParams = Arrays.asList(params.trim().split(a.a("")));
            fm.setParams(listOfParams);
          }
          int argc = 0;
          if ((fm.getParams() != null) && (!fm.getParams().isEmpty()))
            argc = fm.getParams().size();
          methods.put(fm.getCallName() + argc, fm);
        }
      } finally {
        // Closing in finally releases the result set even when parsing or decompression throws.
        DBConnection.close(rs);
      }
    }
  }

  /**
   * Hook called only when the method hash changed, just before the new Java source is generated.
   */
  protected void beforeMethodsCreation() throws Exception {
	  
  }

  /**
   * Blank source is ignored. .NET-style source is dropped entirely unless the platform is .NET;
   * otherwise a Java wrapper becomes the Java source and the .NET text, with its first signature
   * match rewritten, is kept separately.
   */
  private void handleSource(FlowMethod fm, String src) throws Exception
  {
    if ((src == null) || (src.trim().length() == 0))
      return;
    if (Functions.isDotNetSource(src)) {
      if (!Functions.isDotNetPlatform()) return;
      fm.setDotNetFunction(true);
      src = src.replaceFirst(a.a(""), "").trim();
      String wrap = createJavaWrapperFunction(src);
      fm.setJavaSource(wrap);
      Matcher m = Pattern.compile(a.a("")).matcher(src);
      StringBuffer buf = new StringBuffer();
      if (m.find()) {
        String rep = a.a("");
        // The replacement gains an extra segment only when group 1 is non-blank; appendReplacement
        // treats "$" and "\" in rep as special, so rep must not contain them unescaped.
        if (m.group(1).trim().length() > 0)
          rep = rep + a.a("");
        rep = rep + a.a("");
        m.appendReplacement(buf, rep);
      }
      m.appendTail(buf);
      fm.setDotNetSource(buf.toString());
    } else {
      fm.setJavaSource(src);
    }
  }

  /**
   * Depth-first walk that links each category to its parent and records it by code; a repeated
   * code overwrites the earlier entry, and an element with no child container ends the recursion.
   */
  private void putXMLFlowCategory(Element el, FlowMethodCategory parent, Map<Long, FlowMethodCategory> collectedByCode)
  {
	  Long code = Long.parseLong(el.getAttributeValue(""));
	  FlowMethodCategory fmc = new FlowMethodCategory();
	  fmc.setCode(code);
	  fmc.setDescription(el.getChildTextTrim(""));
	  fmc.setParent(parent);
	  collectedByCode.put(code, fmc);
	  Element childs = el.getChild(a.a(""));
	  if (childs == null) return;
	  List children = childs.getChildren(a.a(""));
	  if ((children != null) && (!children.isEmpty()))
		  for (Iterator childIterator = children.iterator(); childIterator.hasNext(); ) { 
			  Element elem = (Element)childIterator.next();
			  putXMLFlowCategory(elem, fmc, collectedByCode);
		  }
  }

  /**
   * Writes a header line carrying the hash that compileJavaFunctions later compares, the package
   * line from filePackage, fixed class text and then each method's trimmed Java source with its
   * description comment; methods with blank Java source are skipped.
   */
  private String getJavaSource(Map<String, FlowMethod> methods2, int hash)
  {
    StringBuilder res = new StringBuilder();
    res.append(a.a("")).append("\n");
    res.append(a.a("")).append(a.a("")).append(hash).append("\n");
    res.append(a.a("")).append("\n");
    res.append(a.a("")).append(filePackage).append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a("")).append("").append(a.a(""));
    res.append(a.a("")).append("")
    .append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a("")).append("").append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));
    res.append(a.a("")).append("")
    .append(a.a(""));
    res.append(a.a(""));

    // The API version is embedded in the output but is not part of the hash, so changing it alone
    // does not trigger regeneration.
    res.append(a.a(""))
    .append(sys.getProperty(ComponentProperty.CURRENT_API_VERSION))
    .append(a.a(""));
    res.append(a.a(""));
    res.append(a.a(""));

    Iterator fmi = methods2.values().iterator();

    while (fmi.hasNext()) {
      FlowMethod fm = (FlowMethod)fmi.next();
      String src = fm.getJavaSource();
      String desc = fm.getDescription();
      if ((src == null) || (src.trim().length() <= 0)) continue;
      res.append("\n");
      insertJavaComment(res, desc);
      res.append("  ").append(src.trim());
      res.append("\n");
    }
    res.append(a.a(""));

    return res.toString();
  }

  /**
   * Mirrors getJavaSource for JavaScript: hash in the header, then each non-blank script preceded
   * by its description comment.
   */
  public String getJavascriptSource(Map<String, FlowMethod> methods2, int hash)
  {
    StringBuilder res = new StringBuilder();
    res.append(a.a("")).append("\n");
    res.append(a.a("")).append("\n");
    res.append(a.a("")).append(a.a("")).append(hash).append("\n");
    res.append(a.a("")).append("\n");

    Iterator fmi = methods2.values().iterator();

    while (fmi.hasNext()) {
      FlowMethod fm = (FlowMethod)fmi.next();
      String src = fm.getJavascriptSource();
      String desc = fm.getDescription();
      if ((src == null) || (src.trim().length() <= 0)) continue;
      res.append("\n");
      insertJavascriptComment(res, desc);
      res.append(src.trim());
      res.append("\n");
    }

    res.append("\n").append(a.a(""));
    return res.toString();
  }

  /**
   * After clearing, hashes computed from the map describe an empty set until setWebrunFunctions
   * refills it.
   */
  public void removeFromSession() {
    methods.clear();
  }
}
