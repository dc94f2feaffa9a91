/*
 * Static helpers shared by the web runtime: escaping text for JavaScript, HTML and XML, converting
 * between strings, lists, maps and numbers, reading, writing, hashing, copying and gzipping files,
 * binding PreparedStatement parameters, and turning exceptions into script, HTML or XML error
 * output. Folder, drive, OS and platform lookups are computed on first call and kept in static
 * fields, which the setters can overwrite. getDBFile and saveDBFile mirror files between disk and
 * a database table, holding a StringSemaphore on the normalized path while they work. The static
 * initializer tries to install the JVM-wide default HTTPS socket factory and fills the
 * content-type map before any method runs.
 */
package wfr.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;
import com.sun.tools.javac.Main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import oracle.jdbc.OracleTypes;

import org.apache.xerces.parsers.DOMParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRReportException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLError;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;

/**
 * Holds no instance state: every field and method is static, so the caches and the content-type
 * map are shared by all callers in the JVM.
 */
public class Functions
{

  /**
   * Delimiters of the composite-value format: createCompositeValue writes start + key + middle +
   * value + final for each pair, and extractCompositeValue and replaceCompositeValue read text
   * laid out that way.
   */
  public static final String finalCompositeValue = "";
  public static final String middleCompositeValue = "";
  public static final String regexFinalCompositeValue = "";
  public static final String regexStartCompositeValue = "";
  public static final String startCompositeValue = "";
  /**
   * Cookie name under which setWebrunSelectedSystemCookie stores the chosen system code and
   * getWebrunSelectedSystemCookie reads it back.
   */
  private static final String WEBRUN_SELECTED_SYSTEM_COOKIE = "";
  /**
   * Platform code cached by platform(); -1 means not yet resolved, after which it holds JAVA or
   * DOTNET.
   */
  private static int PLATFORM;
  /**
   * Sequence number for generateTempFile: -1 until the first call seeds it with a random value
   * from 0 to 65535, then incremented once per generated name.
   */
  private static int tmpCounter;
  /**
   * Lazily filled caches: each accessor (classFolder, drive, sharedFolder, so, rulesSourceFolder,
   * systemFolder, temporaryFolder, userFolder) computes its value only while the field is null, so
   * a null result is computed again on the next call. CLASS_FOLDER and SOURCE_FOLDER can also be
   * replaced through their setters.
   */
  private static String CLASS_FOLDER;
  private static String DRIVE;
  private static String SHARED_FOLDER;
  private static String SO;
  private static String SOURCE_FOLDER;
  private static String SYSTEM_FOLDER;
  private static String TEMP_FOLDER;
  private static String USER_FOLDER;
  /**
   * Codes returned by platform(); isJavaPlatform, isDotNetPlatform and platformName compare
   * against them.
   */
  public final static int DOTNET = 2;
  
  public final static int JAVA = 1;

  /**
   * Recognizes a user-facing message embedded in an error text; DOTALL lets the match span line
   * breaks. handleUserErrorMessage takes the text from group 1, or from group 2 when group 1 did
   * not take part, and isPipeUserErrorMessage only tests for a match.
   */
  public final static Pattern USER_ERROR_MESSAGE_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);
  
  /**
   * Maps a lower-case extension to a content-type value; filled once by the static initializer and
   * read only by getContentType.
   */
  private static HashMap<String, String> contentType = new HashMap<String, String>();
  
  private static Logger logger = Logger.getLogger(Functions.class);
  
  /**
   * Runs once when the class is loaded, before any helper can be called.
   */
  static
  {
    // Called first so that every HttpsURLConnection opened afterwards in this JVM, by these
    // helpers or by any other code, uses the socket factory built by acceptSSL.
    Functions.acceptSSL();
    
    // Puts every cache into its "not computed" state; the accessors test for null, while
    // platform() and generateTempFile test for -1.
    SYSTEM_FOLDER = null;
    USER_FOLDER = null;
    SHARED_FOLDER = null;
    TEMP_FOLDER = null;
    SO = null;
    SOURCE_FOLDER = null;
    DRIVE = null;
    CLASS_FOLDER = null;
    PLATFORM = -1;
    tmpCounter = -1;
    // This entry's value has Settings.CHARSET appended, so the type served for that extension
    // names the runtime charset.
    contentType.put(a.a(""), a.a("") + Settings.CHARSET);
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), "");
    contentType.put(a.a(""), "");
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
    contentType.put(a.a(""), a.a(""));
  }
  
  /**
   * Builds an SSLContext for the protocol named by the literal, initialized with null key and
   * trust managers so the JSSE defaults apply and with a fresh SecureRandom, then makes its
   * factory the default for HttpsURLConnection. Any failure, such as an unsupported protocol name,
   * is swallowed, and the previous default factory stays in place.
   */
  public static void acceptSSL() {
    
    try {
      SSLContext sc = SSLContext.getInstance(a.a(""));
      sc.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      // nenhum tratamento
    }
  }
  
  /**
   * Hashes the bytes with the digest algorithm named by the literal and renders the digest as hex.
   * Each byte goes through convertBytes (-1 becomes 255), then Integer.toHexString (255 gives
   * "ff"), then fix2Zeros, and the pieces are concatenated in order. Any exception, such as an
   * unknown algorithm, yields the literal fallback instead of propagating.
   */
  public static String MD5AsString(byte[] bytes)
  {
    try
    {
      MessageDigest guia;
      guia = MessageDigest.getInstance(a.a("")); //$NON-NLS-1$
      guia.update(bytes);
      byte[] b = guia.digest();
      int[] x = convertBytes(b);
      String retorno = ""; //$NON-NLS-1$
      for (int cont = 0; cont < x.length; cont++)
        retorno = retorno + fix2Zeros(Integer.toHexString(x[cont]));
        
      return retorno;
    }
    catch (Exception ex)
    {
      return ""; //$NON-NLS-1$
    }
  }
  
  /**
   * Delegates with upper set to false, so keys keep their spelling.
   */
  public static Map<String, String> stringToMap(String str, String sep, String sep2)
  {
    return stringToMap(str, sep, sep2, false);
  }
  

  /**
   * Escapes text for a quoted JavaScript string in one pass. Backslash, single quote and double
   * quote are each replaced by an escape sequence, a newline by one of two sequences chosen by
   * alterLF, and every carriage return is dropped. Because each character is handled only once,
   * escapes inserted earlier are never escaped again. With somenteTAGS the result is passed to
   * splitTags; otherwise two regex rewrites are applied. A null input gives the literal fallback.
   */
  public static String stringToJs(String javaStr, boolean alterLF, boolean somenteTAGS)
  {
    if (javaStr != null)
    {
      StringBuffer sb = new StringBuffer(javaStr.length());
      
      for (int i = 0, length = javaStr.length(); i < length; i++)
      {
        char c = javaStr.charAt(i);
        
        if (c == '\\')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '\'')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '"')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '\n')
        {
          if (!alterLF)
            sb.append(a.a("")); //$NON-NLS-1$
          else
            sb.append(a.a("")); //$NON-NLS-1$
        }
        else if (c == '\r')
        {}
        else
          sb.append(c);
      }
      
      if (somenteTAGS)
        return splitTags(sb.toString());
      else
        return sb.toString().replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a(""));
    }
    
    return ""; //$NON-NLS-1$
  }
  
  /**
   * Decodes Base64 text to bytes; null, or input equal to the excluded literal, returns null
   * without calling the decoder.
   */
  public static byte[] getFromBase64(String str)
  {
    byte[] retorno = null;
    
    if ((str != null) && (!str.equals("")))
      retorno = Base64Decoder.decodeToBytes(str);
      
    return retorno;
  }
  
  /**
   * Streams the file through the named digest in chunks of up to 254 bytes and builds the same hex
   * form as MD5AsString(byte[]), so both give equal text for equal content. Unlike that method,
   * errors propagate to the caller.
   */
  public static String MD5AsStringFromFile(File file) throws Exception
  {
    DataInputStream dataInputStream = null;
    FileInputStream fileInputStream = null;
    try
    {
      MessageDigest guia;
      guia = MessageDigest.getInstance(a.a("")); //$NON-NLS-1$
      
      fileInputStream = new FileInputStream(file);
      dataInputStream = new DataInputStream(fileInputStream);
      byte[] bRead = new byte[254];
      
      while (dataInputStream.available() != 0)
      {
        int read = dataInputStream.read(bRead);
        guia.update(bRead, 0, read);
      }
      
      byte[] b = guia.digest();
      int[] x = convertBytes(b);
      String retorno = ""; //$NON-NLS-1$
      
      for (int cont = 0; cont < x.length; cont++)
        retorno = retorno + fix2Zeros(Integer.toHexString(x[cont]));
        
      return retorno;
    }
    finally
    {
      // Both streams are closed in the finally block, the wrapper first, even when reading throws.
      if (dataInputStream != null)
        dataInputStream.close();
        
      if (fileInputStream != null)
        fileInputStream.close();
    }
  }
  
  /**
   * Overwrites rather than appends, by calling the three-argument form with append set to false.
   */
  public static void saveBytesToFile(byte[] bytes, String fileName) throws IOException
  {
    saveBytesToFile(bytes, fileName, false);
  }
  
  public static void saveBytesToFile(StringBuilder bytes, String fileName) throws IOException
  {
    saveBytesToFile(bytes.toString(), fileName);
  }
  
  /**
   * Encodes the text with Settings.CHARSET and overwrites the file; missing parent folders are
   * created by the byte[] overload.
   */
  public static void saveBytesToFile(String bytes, String fileName) throws IOException
  {
    saveBytesToFile(bytes.getBytes(Settings.CHARSET), fileName);
  }
  
  /**
   * Reads the system property named by the literal once and caches it, keeping only the text
   * before the first space: "Abc Def 10" becomes "Abc". isWindows, isLinux and drive compare
   * against this value.
   */
  public static String so()
  {
    if (SO == null)
    {
      SO = System.getProperty(a.a("")); //$NON-NLS-1$
      if (SO.indexOf(' ') > -1)
        SO = SO.substring(0, SO.indexOf(' '));
    }
    
    return SO;
  }
  
  /**
   * Re-encodes text from Settings.CHARSET into the target charset through changeStringCharset: the
   * characters are turned into bytes with one charset and decoded with the other. When
   * Settings.CHARSET equals the literal, the text is returned untouched, and null input is
   * returned as is. An unsupported charset prints a message to standard output and also returns
   * the input.
   */
  public static String fromBASEtoUTF(String strToConvert)
  { //Converter de (ISO ou UTF) para UTF
    String stringReturn = null;
    if (Settings.CHARSET.equals(""))
      return strToConvert;
    if ((null != strToConvert) && (!strToConvert.equals("")))
      try
      {
        stringReturn = changeStringCharset(strToConvert, Settings.CHARSET, "");
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage()); //$NON-NLS-1$
        stringReturn = strToConvert;
      }
    else
      stringReturn = strToConvert;
      
    return stringReturn;
  }
  
  /**
   * Builds a per-deployment log folder path from three parts, each followed by the separator: the
   * directory from a system property with any trailing separator removed, a fixed subfolder, and
   * the hashCode of a classpath resource's URL after a regex removal. Deployments whose resource
   * URLs differ therefore get different folders. The second resource name is tried when the first
   * is not found. Nothing is created on disk.
   */
  public static String logFolder()
  {
    URL url = Functions.class.getClassLoader().getResource(a.a("")); //$NON-NLS-1$
    
    if (url == null)
      url = Functions.class.getClassLoader().getResource(a.a("")); //$NON-NLS-1$
      
    String logFolder = System.getProperty(a.a("")); //$NON-NLS-1$
    if (logFolder.endsWith(File.separator))
      logFolder = logFolder.substring(0, logFolder.length() - 1);
      
    return logFolder + File.separator + a.a("") + File.separator + (String.valueOf(url.toString().toString().hashCode())).replaceAll(a.a(""), "") + File.separator; //$NON-NLS-1$
    
  }
  
  /**
   * Replaces every case-insensitive match of the pattern built around param with value. The value
   * first passes through a regex rewrite, because it is then used as a Matcher replacement string.
   * param is inserted unquoted, so regex metacharacters in it take effect. When value is blank,
   * the text captured by group 2 of the first match is used instead, so the parameter keeps its
   * current value. With no match, replaceAll returns the text unchanged.
   */
  public static String replaceParam(String text, String param, String value)
  {
    value = value.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    Pattern pattern = Pattern.compile(a.a("") + param + a.a(""), Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$
    Matcher matcher = pattern.matcher(text);
    
    String paramValue = null;
    if (matcher.find())
    {
      paramValue = matcher.group(2);
    }
    if (value == null || value.trim().length() == 0)
    {
      if (paramValue != null)
        value = paramValue;
      else
        value = ""; //$NON-NLS-1$
    }
    
    text = matcher.replaceAll(value);
    
    return text;
  }
  
  /**
   * Downloads a URL into a buffer, decoding each read of up to 10240 bytes separately with the
   * platform default charset. Any failure replaces the content with a prefix plus the exception
   * message and logs it, so callers get text instead of an exception and must recognize the error
   * by its content.
   */
  public static StringBuffer getSBURL(String url)
  {
    logger.info("", "", a.a("") + url); //$NON-NLS-1$
    
    StringBuffer retorno = new StringBuffer();
    try
    {
      URL url2 = new URL(url);
      InputStream in = url2.openStream();
      byte[] b = new byte[10240];
      
      int numRead = -1;
      while ((numRead = in.read(b)) >= 0)
      {
        retorno.append(new String(b, 0, numRead));
      }
      in.close();
    }
    catch (Exception e)
    {
      retorno = new StringBuffer();
      retorno.append(a.a("") + e.getMessage()); //$NON-NLS-1$
      logger.error("", "", e); //$NON-NLS-1$
    }
    
    return retorno;
  }
  
  /**
   * Efetua encode utilizando o algoritmo base64 nos bytes informados.
   * 
   * @param parametro -
   *          bytes a codificar
   * @return Base64 encoded String, ou null se parametro for null
   */
  public static String encodeStringToBase64(byte[] parametro)
  {
    if (parametro == null)
      return null;
    else
      return Base64Encoder.encode(parametro);
  }
  
  /**
   * Null passes through as null; any other text is handed to Base64Encoder.
   */
  public static String encodeStringToBase64(String parametro)
  {
    if (parametro == null)
      return null;
    else
      return Base64Encoder.encode(parametro);
  }
  
  /**
   * Caches the drive prefix. When so() equals the literal, it is the first two characters of
   * classFolder(), e.g. "D:" from "D:\app\classes"; on any other system it is the literal. It is
   * computed once, so classFolder() must already be at least two characters long at that point.
   */
  public static String drive()
  {
    if (DRIVE == null)
    {
      if (so().equalsIgnoreCase(a.a(""))) //$NON-NLS-1$
      {
        DRIVE = classFolder().substring(0, 2);
      }
      else
      {
        DRIVE = ""; //$NON-NLS-1$
      }
    }
    return DRIVE;
  }
  
  /**
   * Appends instead of overwriting, by calling the three-argument saveBytesToFile with append set.
   */
  public static void appendBytesToFile(byte[] bytes, String fileName) throws IOException
  {
    saveBytesToFile(bytes, fileName, true);
  }
  
  public static void appendBytesToFile(StringBuffer bytes, String fileName) throws IOException
  {
    appendBytesToFile(bytes.toString(), fileName);
  }
  
  /**
   * Prints a fixed sequence of markup lines, with msgLoading and the localized loading label
   * inserted as given; with comCRLF an extra println is written before and after the block.
   */
  public static void createLoading(PrintWriter out, String msgLoading, boolean comCRLF, Resources resources)
  {
    if (comCRLF)
      out.println(""); //$NON-NLS-1$
      
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("") + msgLoading + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    out.println(a.a("") + resources.getString(ExceptionMessage.LABEL_LOADING) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    out.println(a.a("")); //$NON-NLS-1$
    
    if (comCRLF)
      out.println(""); //$NON-NLS-1$
  }
  
  /**
   * Turns every match of sepRegex into sep before splitting, so several separator spellings split
   * alike: sepRegex ";|," with sep "," turns "a;b,c" into three entries. Null input goes straight
   * to the three-argument overload.
   */
  public static Map<String, String> stringToMap(String str, String sep, String sep2, String sepRegex)
  {
    if (str != null)
    {
      str = str.replaceAll(sepRegex, sep);
      return stringToMap(str, sep, sep2);
    }
    
    return stringToMap(str, sep, sep2);
  }
  
  /**
   * Copies origem's files into destDir, or into destDir/<origem name> when copiarRoot is set;
   * nothing happens unless both are existing directories. Subfolders recurse with copiarRoot true,
   * so the tree shape is kept. With copiarDiferente, an existing destination file is skipped when
   * getSignatureFromFile (length plus modification time) matches the source. Since copyFileTo
   * copies the modification time, a file copied once is skipped later until it changes. An
   * exception is logged and ends the copy at the folder level where it occurred; the parent level
   * continues with its remaining entries.
   */
  @SuppressWarnings("unused")
  public static void copyFolderTo(File origem, File destDir, boolean copiarRoot, boolean copiarDiferente)
  {
    try
    {
      if (origem.isDirectory() && destDir.isDirectory())
      {
        File destDirFinal = null;
        
        if (copiarRoot)
        {
          destDirFinal = new File(destDir.getAbsolutePath() + File.separatorChar + origem.getName());
        }
        else
        {
          destDirFinal = destDir;
        }
        destDirFinal.mkdirs();
        File[] flSubDir = origem.listFiles();
        
        if (flSubDir != null)
        {
          for (int p = 0; p < flSubDir.length; p++)
          {
            File fAtu = flSubDir[p];
            
            if (fAtu.isFile())
            {
              File fDest = new File(destDirFinal.getAbsolutePath() + File.separatorChar + fAtu.getName());
              boolean processar = true;
              
              if (copiarDiferente)
              {
                logger.debug(a.a("") + fAtu.getAbsolutePath() + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
                if (fDest.exists())
                {
                  processar = !getSignatureFromFile(fAtu).equals(getSignatureFromFile(fDest));
                }
                if (processar)
                {
                  logger.debug(a.a("") + fAtu.getAbsolutePath() + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
                }
              }
              
              if (processar)
                copyFileTo(fAtu, fDest);
            }
            else if (fAtu.isDirectory())
            {
              copyFolderTo(fAtu, destDirFinal, true, copiarDiferente);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      
      logger.error("", "", e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
  }
  
  /**
   * Loads the whole file into memory and hashes it with MD5AsString(byte[]). Read errors
   * propagate, while digest errors give that method's fallback. MD5AsStringFromFile gives the same
   * text without holding the file in memory.
   */
  public static String fileMD5(File arquivo) throws Exception
  {
    return MD5AsString(getBytesFromFile(arquivo.getAbsolutePath()));
  }
  
  /**
   * Applies java.text.MessageFormat, so {0}, {1} and so on are replaced by params in order, and
   * single apostrophes act as quote characters. "{0} of {1}" with 3 and 5 gives "3 of 5", while
   * "it's {0}" leaves {0} unreplaced because the apostrophe quotes the rest of the pattern.
   */
  public static String formatMessage(String format, Object... params)
  {
    MessageFormat textMessageFormat = new MessageFormat(format);
    return textMessageFormat.format(params);
  }
  
  /**
   * Delegates with accent translation, case folding and trimming all turned off.
   */
  public static <T> boolean listFindObject(List<T> list, T obj, String... properties) throws Exception
  {
    return listFindObject(list, obj, false, false, false, properties);
  }
  
  /**
   * Sets JVM-wide system properties, so the proxy applies to every later connection in the
   * process, not just to this class. Nothing is set unless host is non-blank and porta is
   * non-null. The user and password properties are set only when given, and a later call never
   * clears them.
   */
  public static void setProxyServer(String host, String porta, String usuario, String senha)
  {
    if ((host != null) && (host.trim().length() > 0))
    {
      if (porta != null)
      {
        System.setProperty(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
        System.setProperty(a.a(""), host); //$NON-NLS-1$
        System.setProperty(a.a(""), porta); //$NON-NLS-1$
        System.setProperty(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        
        if (usuario != null)
          System.setProperty(a.a(""), usuario); //$NON-NLS-1$
        if (senha != null)
          System.setProperty(a.a(""), senha); //$NON-NLS-1$
          
      }
    }
  }
  
  /**
   * Pairs chaves and valores by index into key + separador + value entries joined by the literal.
   * valores must have at least as many elements as chaves; extra values are ignored.
   */
  public static String listToMapString(List<?> chaves, List<?> valores, String separador)
  {
    String str = ""; //$NON-NLS-1$
    
    for (int c = 0; c < chaves.size(); c++)
    {
      if (str.length() > 0)
        str += a.a(""); //$NON-NLS-1$
      str += chaves.get(c) + separador + valores.get(c);
    }
    
    return str;
  }
  
  /**
   * Cached after the first call as WFRConfig.dir() plus a fixed suffix, unless setSourceFolder has
   * already filled it.
   */
  public static String rulesSourceFolder()
  {
    if (SOURCE_FOLDER == null)
      SOURCE_FOLDER = WFRConfig.dir() + a.a(""); //$NON-NLS-1$
    return SOURCE_FOLDER;
  }
  
  public static File getDBFile(WFRSystem sys, DBConnection conn, String folder, boolean componentEditing)
  {
    return getDBFile(sys, conn, folder, componentEditing, true);
  }
  
  /**
   * Returns a local copy of a file mirrored in the database table, refreshing it from the table
   * when needed; with componentEditing it returns null at once. The normalized path is the lock
   * key, so this method and saveDBFile run one at a time for the same path, waiting up to 10000 ms
   * for the lock. Without the file table, it only reports whether the local file exists.
   */
  public static File getDBFile(WFRSystem sys, DBConnection conn, String folder, boolean componentEditing, boolean usaMemoria)
  {
    if (componentEditing)
      return null;
    // Normalizing before locking makes "a\b" and "a/b" share one lock and one lower-cased database
    // key.
    folder = folder.replace('\\', '/');
    StringSemaphore.acquire(folder, 10000L);
    
    try
    {
      File file = new File(folder);
      
      if (sys.getFileTableExists())
      {
        long modificado = file.lastModified();
        long atual = Calendar.getInstance().getTimeInMillis();
        
        // The table is queried when usaMemoria is off or when the local copy is older than the
        // advanced property, read as milliseconds. With a limit of 60000, a file modified 30 s ago
        // skips the query; a missing file has lastModified 0, so its age always exceeds the limit.
        // A non-numeric property throws NumberFormatException out of the method, after the lock is
        // released.
        if (!usaMemoria || (atual - modificado) > Long.parseLong(sys.getAdvancedProperty(a.a(""), a.a(""))))
        {
          ResultSet rs = null;
          
          try
          {
            rs = conn.getResultSetParameterized(a.a(""),
                                                folder.toLowerCase(), new Timestamp(modificado)); //$NON-NLS-1$
            // When a row comes back, its bytes overwrite the local file, which is then returned.
            // Writing gives the file a fresh modification time, so the next call within the limit
            // skips the database.
            if (rs.next())
            {
              byte[] bytes = rs.getBytes(a.a("")); //$NON-NLS-1$
              file.setLastModified(atual);
              Functions.saveBytesToFile(bytes, file);
              return file;
            }
          }
          catch (Exception e)
          {
            // Database errors are only logged; the method then falls back to whatever local file
            // exists.
            logger.error("", sys.getCode(), e); //$NON-NLS-1$
          }
          finally
          {
            DBConnection.close(rs);
          }
        }
      }
      
      // Retorna se o arquivo existir baixado ou do cache
      return file.exists() ? file : null;
    }
    finally
    {
      StringSemaphore.release(folder);
    }
    
  }
  
  public static List<String> stringToList(String str, String sep)
  {
    return stringToList(str, sep, false);
  }
  
  /**
   * Works in the opposite direction to fromBASEtoUTF: the text is turned into bytes with the
   * literal charset and decoded with Settings.CHARSET. The untouched cases and the fallback on an
   * unsupported charset are the same.
   */
  public static String fromISOtoBASE(String strToConvert)
  { //Converter de ISO para o SetProperty JVM
    String stringReturn = null;
    if (Settings.CHARSET.equals(""))
      return strToConvert;
    if ((null != strToConvert) && (!strToConvert.equals("")))
      try
      {
        stringReturn = changeStringCharset(strToConvert, "", Settings.CHARSET);
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage()); //$NON-NLS-1$
        stringReturn = strToConvert;
      }
    else
      stringReturn = strToConvert;
      
    return stringReturn;
  }
  
  /**
   * Rewrites only the captured part of each pattern match. Group 1 when it took part, else group
   * 2, is cut in half by splitValue with the separator inserted. Text between matches, and any
   * matched text outside the group, is copied unchanged. append marks where copying resumes, which
   * works because successive find() calls move forward. Example: a captured "abcd" becomes "ab" +
   * separator + "cd".
   */
  public static String splitTags(String str)
  {
    StringBuilder sb = new StringBuilder();
    Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
    Matcher matcher = pattern.matcher(str);
    int append = 0;
    
    while (matcher.find())
    {
      String str2proc;
      int start;
      int end;
      str2proc = matcher.group(1);
      
      if (str2proc != null)
      {
        start = matcher.start(1);
        end = matcher.end(1);
      }
      else
      {
        str2proc = matcher.group(2);
        start = matcher.start(2);
        end = matcher.end(2);
      }
      sb.append(str.substring(append, start));
      sb.append(splitValue(str2proc, a.a(""))); //$NON-NLS-1$
      append = end;
    }
    
    sb.append(str.substring(append));
    
    return sb.toString();
  }
  
  /**
   * Joins the elements' trimmed toString values with separador, and null elements contribute the
   * literal; [" a ", "b"] with "," gives "a,b".
   */
  public static String listToString(List<?> lista, String separador)
  {
    String str = ""; //$NON-NLS-1$
    
    for (int i = 0; i < lista.size(); i++)
    {
      if (i != 0)
        str += separador;
      Object obj = lista.get(i);
      String aux = (obj == null ? "" : obj.toString()).trim(); //$NON-NLS-1$
      str += aux;
    }
    
    return str;
  }
  
  /**
   * True when so() equals the literal, ignoring case.
   */
  public static boolean isWindows()
  {
    return so().equalsIgnoreCase(a.a("")); //$NON-NLS-1$
  }
  
  /**
   * Uses the exception's display message, or the localized "not specified" text when it is blank,
   * and wraps it with the stack trace through the three-argument form.
   */
  public static String getInteractionErrorMessage(WebrunException e, Resources resources)
  {
    String erro = e.getShowMessage(resources);
    
    if ((erro == null) || (erro.trim().length() == 0))
      erro = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      
    return getInteractionErrorMessage(erro, e, resources);
  }
  
  /**
   * Reads the named columns of the row the ResultSet is currently on, in the order of colunas; the
   * caller must already have positioned it with next().
   */
  public static List<String> resultSetToList(ResultSet rs, List<String> colunas) throws Exception
  {
    List<String> retorno = new ArrayList<String>();
    
    for (int i = 0; i < colunas.size(); i++)
    {
      retorno.add(rs.getString(colunas.get(i)));
    }
    
    return retorno;
  }
  
  /**
   * Collects the results of public no-argument methods, inherited ones included, whose names start
   * with the prefix literal. The key drops the first three characters of the name, so a method
   * "abcValue" is stored as "Value". If a call throws, the full method name is stored with null,
   * so failures can be told apart by their key. A null object gives an immutable empty map, and
   * the HashMap result has no defined order.
   */
  public static Map<String, Object> objectToMap(Object obj)
  {
    if (obj == null)
    {
      return Collections.emptyMap();
    }
    
    Map<String, Object> map = new HashMap<String, Object>();
    
    Method[] methods = obj.getClass().getMethods();
    
    for (Method curMethod : methods)
    {
      
      String methodName = curMethod.getName();
      if (!methodName.startsWith(a.a("")))
        continue;
      if (curMethod.getParameterTypes().length <= 0)
      {
        try
        {
          Object result = curMethod.invoke(obj);
          map.put(methodName.substring(3), result);
        }
        catch (Exception e)
        {
          map.put(methodName, null);
        }
        
      }
    }
    
    return map;
  }
  
  /**
   * Inserts sep at the midpoint, rounding down: "abcde" has pos 2 and becomes "ab" + sep + "cde".
   * Null returns null, and strings of length 0 or 1 are returned unchanged.
   */
  public static String splitValue(String value, String sep)
  {
    if (value == null)
      return null;
    
    if (value.length() <= 1)
      return value;
      
    int pos = (int) Math.floor((double) value.length() / (double) 2);
    
    return value.substring(0, pos) + sep + value.substring(pos, value.length());
  }
  
  public static String getURL(HttpServletRequest request)
  {
    String url = request.getRequestURL().toString();
    url = url.substring(0, url.indexOf(request.getServletPath())) + a.a(""); //$NON-NLS-1$
    return url;
  }
  
  /**
   * TIMESTAMP counts as a date here; TIME does not.
   */
  public static boolean isSQLDate(int type)
  {
    if ((type == Types.DATE) || (type == Types.TIMESTAMP))
      return true;
    else
      return false;
  }
  
  /**
   * Evaluates a boolean script expression against the current row with Rhino. The expression first
   * goes through a chain of regex rewrites. Each column then becomes a definition built from its
   * name and its JavaScript-escaped value, placed before the expression. Null column values become
   * the text "null" through String.valueOf. Any error, including a result that is not a Boolean,
   * yields false.
   */
  public static boolean evaluate(String expr, ResultSet rs)
  {
    boolean flag = false;
    // Each enter() is matched by exit() in the finally block, because Rhino ties the Context to
    // the current thread.
    Context cx = Context.enter();
    Scriptable scope = cx.initStandardObjects();
    try
    {
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll("", a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expr = expr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      StringBuilder expr2 = new StringBuilder();
      // Columns are numbered from 1, as JDBC requires, and the metadata is read again on every
      // pass.
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
      {
        expr2.append(rs.getMetaData().getColumnName(i) + a.a("") + stringToJs(String.valueOf(rs.getString(i))) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      Object result = cx.evaluateString(scope, expr2.toString() + a.a("") + expr + a.a(""), a.a(""), 1, null); //$NON-NLS-1$ //$NON-NLS-2$
      flag = (Boolean) result;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      Context.exit();
    }
    return flag;
  }
  
  /**
   * Decides whether a login must show a captcha. A blank first setting disables it. The second
   * setting is parsed and clamped to 0..5, and an unparseable value leaves 0. With 0 the captcha
   * is always required; otherwise it is required once nTentativas reaches the limit. With "3", two
   * failed attempts give false and three give true; "9" acts as 5.
   */
  public static boolean isReCaptchaDefined(int nTentativas)
  {
    String count = WFRConfig.config().get(a.a(""), a.a("")).trim(); //$NON-NLS-1$ //$NON-NLS-2$
    if (count.trim().length() == 0)
      return false;
    
    int iCount = 0;
    String sCount = WFRConfig.config().get(a.a(""), a.a("")).trim(); //$NON-NLS-1$ //$NON-NLS-2$
    if (sCount.length() > 0)
    {
      try
      {
        iCount = Integer.parseInt(sCount);
        iCount = Math.max(iCount, 0); // o minimo eh 0 se iCount for negativo.
        iCount = Math.min(iCount, 5); // o maximo eh 5 se iCount for maior que 5.
      }
      catch (NumberFormatException e)
      {
      }
    }
    
    if (iCount <= 0) // iCount <= 0: sempre usa ReCaptcha.
      return true;
    
    // 0 < iCount <= 5: usa ReCaptcha depois de iCount tentativas não-sucedidas.
    if (nTentativas >= iCount)
      return true;
    else
      return false;
  }
  
  /**
   * Binds each Variant at position i + 1, since JDBC numbers parameters from 1, and chooses the
   * setter from the Variant's type. NULL values use the type reported by the parameter metadata,
   * falling back to type code 0 when the driver cannot report it. DATE values are bound as
   * Timestamp, so the time of day is kept. Nothing happens when either argument is null.
   */
  public static void setStatementParams(List<Variant> variantParams, PreparedStatement pstm) throws Exception
  {
    if (pstm != null && variantParams != null)
    {
      for (int i = 0; i < variantParams.size(); i++)
      {
        Variant variant = variantParams.get(i);
        if (variant.getType() == WFRRuleType.NULL)
        {
          try
          {
            pstm.setNull(i + 1, pstm.getParameterMetaData().getParameterType(i + 1));
          }
          catch (Exception e)
          {
            pstm.setNull(i + 1, 0);
          }
        }
        else if (variant.getType() == WFRRuleType.LONG)
        {
          pstm.setLong(i + 1, variant.getLong());
        }
        else if (variant.getType() == WFRRuleType.DOUBLE)
        {
          pstm.setDouble(i + 1, variant.getDouble());
        }
        else if (variant.getType() == WFRRuleType.BOOLEAN)
        {
          pstm.setBoolean(i + 1, variant.getBoolean());
        }
        else if (variant.getType() == WFRRuleType.DATE)
        {
          pstm.setTimestamp(i + 1, new Timestamp(variant.getDate().getTime()));
        }
        else if (variant.getType() == WFRRuleType.STRING)
        {
          pstm.setString(i + 1, variant.getString());
        }
        else
        {
          pstm.setObject(i + 1, variant.getObject());
        }
      }
    }
  }
  
  public static boolean isSQLChar(int type)
  {
    return type == Types.CHAR;
  }
  
  /**
   * String.matches requires the whole text to fit the pattern, so partial matches are false; a
   * null argument throws.
   */
  public static boolean isTime(String str)
  {
    return str.matches(a.a("")); //$NON-NLS-1$
  }
  
  /**
   * Reads the first row of the parameterized query for the rule. Only a column value of exactly 1
   * counts as true, and no row gives false.
   */
  public static boolean isJSRule(String regra, DBConnection conn) throws Exception
  {
    int valor = -1;
    ResultSet rs = conn.getResultSetParameterized(a.a(""),
                                                  regra); //$NON-NLS-1$
    if (rs.next())
      valor = rs.getInt(a.a("")); //$NON-NLS-1$
      
    return valor == 1;
  }
  
  public static boolean isSQLTimestamp(int type)
  {
    return type == Types.TIMESTAMP;
  }
  
  public static File generateTempFile(String prefix, String sufix) throws Exception
  {
    return generateTempFile(prefix, sufix, null);
  }

  /**
   * Writes the error as a script fragment. A blank message becomes the localized "not specified"
   * text. A non-blank one is replaced by handleUserErrorMessage, which extracts, and when possible
   * translates, an embedded user message. Nothing is written for a null exception.
   */
  public static void showException(Exception e, PrintWriter out, Resources resources, WFRForm form, ApplicationResources applicationResources)
  {
    if (e != null)
    {
      String erro = getExceptionMessage(e, resources);
      
      if ((erro == null) || (erro.trim().length() == 0))
      {
        erro = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      }
      else
      {
        erro = handleUserErrorMessage(e, resources, form, applicationResources);
      }
      
      out.println(getInteractionErrorMessage(erro, e, resources));
    }
  }
  
  /**
   * Builds a regex around the extension and requires the whole name to match. The extension is
   * inserted unquoted, so regex metacharacters in it take effect; a '.' matches any character.
   * Null names give false, and a null extension becomes the literal.
   */
  public static boolean extensionIS(String fileName, String extension)
  {
    if (fileName == null)
      return false;
    if (extension == null)
      extension = ""; //$NON-NLS-1$
    
    return fileName.matches(a.a("") + extension + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Maps a column's JDBC type to the type text used in the CREATE statement of
   * exportResultSetToDBF. Some types embed the column's precision, or its precision and scale: a
   * NUMERIC column with precision 10 and scale 2 puts 10 and 2 between the literals. Types not
   * listed fall back to the driver's own type name.
   */
  private static String getDBFType(ResultSet rs, int i) throws Exception
  {
    ResultSetMetaData rsmd = rs.getMetaData();
    String k = rsmd.getColumnTypeName(i);
    
    int scale = rsmd.getScale(i);
    int precision = rsmd.getPrecision(i);
    
    switch (rsmd.getColumnType(i))
    {
      case Types.BIT:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.TINYINT:
        k = a.a("") + precision + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.BIGINT:
        k = a.a("") + precision + a.a("") + scale + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.LONGVARBINARY:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.VARBINARY:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.BINARY:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.CHAR:
        k = a.a("") + precision + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.NUMERIC:
        k = a.a("") + precision + a.a("") + scale + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.DECIMAL:
        k = a.a("") + precision + a.a("") + scale + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.INTEGER:
        k = a.a("") + precision + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.SMALLINT:
        k = a.a("") + precision + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.FLOAT:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.REAL:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.DOUBLE:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.VARCHAR:
        k = a.a("") + precision + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        break;
        
      case Types.BOOLEAN:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.DATE:
        k = ""; //$NON-NLS-1$
        break;
        
      case Types.TIME:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.TIMESTAMP:
        k = ""; //$NON-NLS-1$
        break;
        
      case Types.OTHER:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.JAVA_OBJECT:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.BLOB:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      case Types.CLOB:
        k = a.a(""); //$NON-NLS-1$
        break;
        
      default:
        k = rsmd.getColumnTypeName(i);
        
    }
    
    return k;
  }
  
  /**
   * Keeps only the characters not found anywhere in chars; ("a-b.c", "-.") gives "abc".
   */
  public static String removeChars(String str, String chars)
  {
    StringBuffer stringBuffer = new StringBuffer();
    
    for (int i = 0; i < str.length(); i++)
    {
      if (chars.indexOf(str.charAt(i)) == -1)
        stringBuffer.append(str.charAt(i));
    }
    
    return stringBuffer.toString();
  }
  
  /**
   * Any Number subclass qualifies; null is false because instanceof fails.
   */
  public static boolean isNumeric(Object object)
  {
    return (object instanceof Number);
  }
  
  /**
   * Only Float and Double count; BigDecimal and the integer types do not, and null is false.
   */
  public static boolean isDouble(Object object)
  {
    if ((object != null) && (object.toString().length() != 0))
    {
      if ((object instanceof java.lang.Float) || (object instanceof Double))
        return true;
      else
        return false;
    }
    else
      return false;
  }
  
  /**
   * Stores a file both in the database table and on disk, under the same path lock as getDBFile.
   * An existing row, matched by lower-cased path, is updated; otherwise a row is inserted. The
   * local file is written when there is no file table, when the row was new, or when the local
   * file is missing. When the row existed and the file is present, the disk copy is left as it
   * was.
   */
  public static void saveDBFile(WFRSystem sys, DBConnection conn, String folder, byte[] bytes, boolean componentEditing)
  {
    if (componentEditing)
      return;
    folder = folder.replace('\\', '/');
    
    File file = new File(folder);
    boolean salvar = false;
    
    StringSemaphore.acquire(folder, 10000L);
    try
    {
      if (sys.getFileTableExists())
      {
        PreparedStatement pStmt = null;
        boolean existe = false;
        Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
        
        ResultSet rs = null;
        
        try
        {
          rs = conn.getResultSetParameterized(a.a(""),
                                              folder.toLowerCase()); //$NON-NLS-1$
          existe = rs.next();
        }
        catch (Exception e)
        {
          logger.error("", sys.getCode(), e); //$NON-NLS-1$
        }
        finally
        {
          DBConnection.close(rs);
        }
        
        String sql;
        
        // The insert takes one more timestamp than the update, which is why the creation time is
        // bound only for a new row. The placeholder order must stay bytes, hash, [creation],
        // modification, path.
        if (existe)
          sql = a.a(""); //$NON-NLS-1$
        else
          sql = a.a(""); //$NON-NLS-1$
          
        int i = 1;
        
        try
        {
          pStmt = conn.getPreparedStatement(sql);
          pStmt.setBytes(i++, bytes);
          pStmt.setString(i++, Functions.MD5AsString(bytes));
          if (!existe)
          {
            pStmt.setTimestamp(i++, now);
          }
          pStmt.setTimestamp(i++, now);
          pStmt.setString(i++, folder.toLowerCase());
          
          pStmt.executeUpdate();
        }
        catch (Exception e)
        {
          // Lookup and write errors are logged and do not stop the local save below.
          logger.error("", sys.getCode(), e); //$NON-NLS-1$
        }
        finally
        {
          DBConnection.close(pStmt);
        }
        
        if (!existe || !file.exists())
        {
          salvar = true;
          file.setLastModified(now.getTime());
        }
      }
      else
        salvar = true;
        
      if (salvar)
      {
        try
        {
          Functions.saveBytesToFile(bytes, file);
        }
        catch (IOException e)
        {
          logger.error("", sys.getCode(), e); //$NON-NLS-1$
        }
      }
    }
    finally
    {
      StringSemaphore.release(folder);
    }
  }
  
  /**
   * Reads the file as text with Settings.CHARSET, decoding each chunk of up to 254 bytes
   * separately. Errors are logged and the text read so far is returned, so a missing file yields
   * an empty buffer.
   */
  public static StringBuffer getFileContent(String fileName)
  {
    StringBuffer fileContents = new StringBuffer();
    DataInputStream dataInputStream = null;
    FileInputStream fileInputStream = null;
    try
    {
      fileInputStream = new FileInputStream(fileName);
      dataInputStream = new DataInputStream(fileInputStream);
      byte[] bRead = new byte[254];
      int read = 0;
      
      while (dataInputStream.available() != 0)
      {
        read = dataInputStream.read(bRead);
        fileContents.append(new String( (bRead), 0, read, Settings.CHARSET));
      }
    }
    catch (Exception e)
    {
      
      logger.error("", "", e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
    }
    finally
    {
      if (dataInputStream != null)
      {
        try
        {
          dataInputStream.close();
        }
        catch (IOException e)
        {
          
        }
      }
      if (fileInputStream != null)
      {
        try
        {
          fileInputStream.close();
        }
        catch (IOException e)
        {
          
        }
      }
    }
    
    return fileContents;
  }
  
  /**
   * Used with countOpenParenthesis by normalizeExpression to grow an operand until its parentheses
   * balance.
   */
  public static int countCloseParenthesis(String str)
  {
    int count = 0;
    
    for (int i = 0; i < str.length(); i++)
      if (str.charAt(i) == ')')
        count++;
        
    return count;
  }
  
  /**
   * Deletes the tree depth first, so files and subfolders go before the folder itself. Failures
   * are ignored; an entry that cannot be removed leaves its parent folders in place, and nothing
   * is reported.
   */
  public static void cleanPath(File path)
  {
    File[] files = path.listFiles();
    
    if (files != null)
    {
      for (File file : files)
      {
        try
        {
          if (file.isDirectory())
            cleanPath(file);
          else
            file.delete();
        }
        catch (Exception e)
        {
        }
      }
    }
    
    path.delete();
  }
  
  /**
   * Floating types, the Oracle binary types, NUMERIC with precision 0 and scale 0, and NUMERIC or
   * DECIMAL with any non-zero precision count as double. NUMERIC(10,0) is therefore double here,
   * while isSQLInteger only accepts NUMERIC or DECIMAL with precision 0 and a non-zero scale.
   */
  public static boolean isSQLDouble(int type, int precision, int scale)
  {
    if ((type == Types.FLOAT) ||
        (type == Types.DOUBLE) ||
        (type == Types.REAL) ||
        (type == OracleTypes.BINARY_DOUBLE) ||
        (type == OracleTypes.BINARY_FLOAT) ||
        ((type == Types.NUMERIC) && (precision == 0 && scale == 0))
        || ((type == Types.NUMERIC || type == Types.DECIMAL) &&
        (precision != 0)))
      return true;
      
    return false;
  }
  
  /**
   * Splits on any character of sep, because StringTokenizer treats sep as a set of delimiters and
   * skips empty runs: "a, b,,c" with "," gives a, b and c. Tokens are trimmed, blank ones are
   * dropped, and one trailing character is removed when a token ends with the literal. Tokens are
   * optionally upper-cased. The result is an ArrayListCI, and null input gives an empty list.
   */
  public static List<String> stringToList(String str, String sep, boolean toUpper)
  {
    List<String> retorno = new ArrayListCI<String>();
    
    if (str != null)
    {
      StringTokenizer tk = new StringTokenizer(str.trim(), sep);
      
      while (tk.hasMoreTokens())
      {
        String token = tk.nextToken().trim();
        if (token.length() > 0)
        {
          if (token.endsWith(a.a("")))
            token = token.substring(0, token.length() - 1);
          if (toUpper)
            token = token.toUpperCase();
          retorno.add(token);
        }
      }
    }
    
    return retorno;
  }
  
  /**
   * Checks for a gzip header by rendering the first two bytes as two-digit hex and comparing them
   * with the expected pair; arrays of 10 bytes or fewer are always false.
   */
  public static boolean isGZipCompressed(byte[] bytes)
  {
    return bytes != null && bytes.length > 10 && byteToHexString(bytes[0]).equals(a.a("")) //$NON-NLS-1$ //$NON-NLS-2$
        && byteToHexString(bytes[1]).equals(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Parses a time into a Date on 1 January 1980, since Calendar months start at 0. Group 1 is the
   * hour and group 2 the minutes; groups 3 and 4 are optional seconds and milliseconds, 0 when
   * absent. When group 5 is present, the hour goes to the 12-hour field with AM_PM taken from it;
   * otherwise it goes to the 24-hour field, so hour 14 and minutes 30 give 14:30:00.000. Text
   * rejected by isTime returns null.
   */
  public static Date getTimeAsDate(String time)
  {
    if (!isTime(time))
      return null;
      
    Calendar cal = Calendar.getInstance();
    cal.set(1980, 0, 1);
    
    Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
    Matcher matcher = pattern.matcher(time);
    
    if (matcher.find())
    {
      String horaStr;
      
      horaStr = matcher.group(5);
      
      if (horaStr != null)
      {
        //Se tem AM / PM
        cal.set(Calendar.HOUR, Integer.parseInt(matcher.group(1)));
        cal.set(Calendar.AM_PM, (horaStr.equalsIgnoreCase(a.a("")) ? Calendar.PM : Calendar.AM)); //$NON-NLS-1$
      }
      else
      {
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(1)));
      }
      
      cal.set(Calendar.MINUTE, Integer.parseInt(matcher.group(2)));
      
      horaStr = matcher.group(3);
      
      if (horaStr != null)
        cal.set(Calendar.SECOND, Integer.parseInt(horaStr));
      else
        cal.set(Calendar.SECOND, 0);
        
      horaStr = matcher.group(4);
      if (horaStr != null)
        cal.set(Calendar.MILLISECOND, Integer.parseInt(horaStr));
      else
        cal.set(Calendar.MILLISECOND, 0);
        
    }
    
    return cal.getTime();
  }
  
  /**
   * Gzips orig into dest in 1 KB steps. Closing the GZIPOutputStream in the finally block writes
   * the gzip trailer, so the output is complete only after that close. If orig cannot be opened,
   * dest is never created.
   */
  public static void compressWithGZIP(File orig, File dest) throws Exception
  {
    GZIPOutputStream gzipOutputStream = null;
    FileInputStream fileInputStream = null;
    try
    {
      fileInputStream = new FileInputStream(orig);
      gzipOutputStream = new GZIPOutputStream(new FileOutputStream(dest));
      int len;
      byte[] bytes = new byte[1024];
      while ((len = fileInputStream.read(bytes)) > 0)
      {
        gzipOutputStream.write(bytes, 0, len);
      }
    }
    finally
    {
      if (fileInputStream != null)
        fileInputStream.close();
        
      if (gzipOutputStream != null)
        gzipOutputStream.close();
    }
  }
  
  /**
   * Formats with the current thread's date-time pattern; a new SimpleDateFormat is built for each
   * call because that class keeps mutable parsing state.
   */
  public static String formatDateTime(Date date)
  {
    Resources resources = Resources.getThreadResources();
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(resources.getDateTimePattern());
    return sdf.format(date);
  }
  
  /**
   * Replaces each character found in the first table with the character at the same index in the
   * second, so both tables must stay aligned position by position; other characters pass through.
   */
  public static String translateAcentos(String entrada)
  {
    String acentos = a.a(""); //$NON-NLS-1$
    String semAcentos = a.a(""); //$NON-NLS-1$
    StringBuilder saida = new StringBuilder();
    int index;
    for (int i = 0; i < entrada.length(); i++)
    {
      if ((index = acentos.indexOf(entrada.charAt(i))) != -1)
        saida.append(semAcentos.charAt(index));
      else
        saida.append(entrada.charAt(i));
    }

    return saida.toString();
  }
  
  /**
   * Delegates with no form and no application resources, so embedded user messages are extracted
   * but not translated.
   */
  public static void formatFinalException(
                                          Throwable e,
                                          PrintWriter out,
                                          HttpServletResponse response,
                                          Resources resources)
  {
    formatFinalException(e, out, response, resources, null, null);
  }
  
  /**
   * Reads the caller's stream as text with the platform default charset. Closing the
   * DataInputStream also closes the stream passed in, so callers cannot reuse it.
   */
  public static StringBuffer getFileContent(FileInputStream fileInputStream)
  {
    StringBuffer fileContents = new StringBuffer();
    DataInputStream dataInputStream = null;
    try
    {
      dataInputStream = new DataInputStream(fileInputStream);
      byte[] bRead = new byte[254];
      int read = 0;
      
      while (dataInputStream.available() != 0)
      {
        read = dataInputStream.read(bRead);
        fileContents.append(new String(bRead, 0, read));
      }
    }
    catch (Exception e)
    {
      
      logger.error("", "", e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
    }
    finally
    {
      if (dataInputStream != null)
      {
        try
        {
          dataInputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    
    return fileContents;
  }
  
  public static String stringToJava(String str)
  {
    return stringToJava(str, false);
  }
  
  public static <T> boolean compareObjects(T obj1, T obj2, String... metodos) throws Exception
  {
    return compareObjects(obj1, obj2, false, false, false, metodos);
  }

  /**
   * The folder under the systems directory is named by the folder-settings code when the advanced
   * property reads as true, and by the system code otherwise.
   */
  public static String getMemoryReportSubconnectionFolder(WFRSystem sys)
  {
    if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")))) //$NON-NLS-1$
      return WFRConfig.systemsDir() + a.a("") + sys.getFolderSettingsCode(); //$NON-NLS-1$
    else
      return WFRConfig.systemsDir() + a.a("") + sys.getCode(); //$NON-NLS-1$
  }
  
  public static int countOpenParenthesis(String str)
  {
    int count = 0;
    
    for (int i = 0; i < str.length(); i++)
      if (str.charAt(i) == '(')
        count++;
        
    return count;
  }
  
  public static String formatDateTime(Date date, String pattern)
  {
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern);
    return sdf.format(date);
  }
  
  public static void showException(JspWriter out, Exception e, Resources resources, WFRForm form)
  {
    showException(out, e, resources, form, null);
  }
  
  public static String stringToJs(String javaStr, boolean alterLF)
  {
    return stringToJs(javaStr, alterLF, false);
  }
  
  /**
   * Hands the remote address and two request parameters, the challenge and the user's response, to
   * ReCaptchaImpl.checkAnswer with the given private key, and returns its verdict unchanged.
   */
  public static ReCaptchaResponse getReCaptchaResponse(HttpServletRequest request, String privateKey) throws WFRUserNotLogged
  {
    String remoteAddr = request.getRemoteAddr();
    ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    reCaptcha.setPrivateKey(privateKey);
    
    String challenge = request.getParameter(a.a("")); //$NON-NLS-1$
    String uresponse = request.getParameter(a.a("")); //$NON-NLS-1$
    
    return reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);
  }
  
  public static Document parseXML(String xmlFile, String dtdFolder) throws Exception
  {
    return parseXML(xmlFile, dtdFolder, true);
  }
  
  /**
   * Parses the content of a URL into a W3C DOM with Xerces, fetching it through getURLInputStream
   * without credentials.
   */
  public static org.w3c.dom.Document getDocument(String url) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(new InputSource(getURLInputStream(url, null, 0L, null, null)));

    return parser.getDocument();
  }
  
  /**
   * Deletes every match of the tag pattern: appendReplacement copies the text before each match
   * and drops the match, and appendTail adds whatever follows the last one.
   */
  public static String removeTags(String text)
  {
    StringBuffer output = new StringBuffer();
    
    Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
    Matcher matcher = pattern.matcher(text);
    
    while (matcher.find())
    {
      matcher.appendReplacement(output, ""); //$NON-NLS-1$
    }
    
    matcher.appendTail(output);
    
    return output.toString();
  }

  /**
   * Upper-cases the first character and lower-cases the rest, so "hELLO" gives "Hello"; a
   * one-character string is simply upper-cased.
   */
  public static String firstToUpper(String str)
  {
    if (str.length() >= 2)
      return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    else
      return str.toUpperCase();
  }

  /**
   * Builds a classpath for compileFile. It takes every file in a subfolder of the class folder's
   * parent whose canonical path ends with either of two suffixes, then the code locations of four
   * servlet API classes. Each entry ends with the path separator, so further entries can be
   * appended directly.
   */
  public static String getJarsPath() throws Exception
  {
    String classfolder = classFolder();
    int slash = classfolder.lastIndexOf(a.a("")); //$NON-NLS-1$

    String pai = classfolder.substring(0, slash);

    StringBuilder jars = new StringBuilder();

    File libPath = new File(pai + a.a("")); //$NON-NLS-1$

    if (libPath.exists() && libPath.isDirectory())
    {
      for (File file : libPath.listFiles())
      {
        String path = file.getCanonicalPath();
        if (path.endsWith(a.a("")) || path.endsWith(a.a("")))
        { //$NON-NLS-1$ //$NON-NLS-2$
          jars.append(path).append(File.pathSeparatorChar);
        }
      }
    }

    jars.append(Functions.getClassPathFromClass(ServletRequest.class));
    jars.append(Functions.getClassPathFromClass(ServletResponse.class));
    jars.append(Functions.getClassPathFromClass(HttpServletRequest.class));
    jars.append(Functions.getClassPathFromClass(HttpServletResponse.class));

    return jars.toString();
  }

  /**
   * Cached after the first call: DOTNET when the system property equals the literal, JAVA
   * otherwise.
   */
  public static int platform()
  {
    if (PLATFORM == -1)
    {
      if (System.getProperty(a.a("")).equals(a.a(""))) //$NON-NLS-1$ //$NON-NLS-2$
        PLATFORM = DOTNET;
      else
        PLATFORM = JAVA;
    }
    return PLATFORM;
  }
  
  /**
   * Builds a temporary file name without creating the file: prefix, the next counter value, and a
   * suffix. A blank suffix becomes the default literal. A suffix starting with '.' must be at
   * least four characters, so ".pd" throws and ".pdf" is used as is; any other suffix gets the
   * literal appended. Without dir, the file lies under the folder named by a system property.
   */
  public static File generateTempFile(String prefix, String sufix, File dir) throws Exception
  {
    // The counter is seeded once with a random value from 0 to 65535 and then only increments, so
    // names differ within one run while the starting point varies between runs.
    if (tmpCounter == -1)
      tmpCounter = new Random().nextInt() & 0xFFFF;
    
    tmpCounter++;
    StringBuilder fileName = new StringBuilder();
    if (prefix != null && !prefix.equals("")) //$NON-NLS-1$
      fileName.append(prefix);
    fileName.append(tmpCounter);
    if (sufix == null || sufix.trim().equals("")) //$NON-NLS-1$
      fileName.append(a.a("")); //$NON-NLS-1$
    else
    {
      sufix = sufix.trim();
      if (sufix.charAt(0) == '.')
      {
        if (sufix.length() < 4)
          throw new WFRException(ExceptionMessage.ERROR_FILE_SUFIX_MINIMUM_THREE_CHARACTERS);
        else
          fileName.append(sufix);
      }
      else
        fileName.append(sufix).append(a.a("")); //$NON-NLS-1$
    }
    
    File file;
    if (dir == null)
      file = new File(System.getProperty(a.a("")) + a.a("") + fileName.toString()); //$NON-NLS-1$
    else
      file = new File(dir, fileName.toString());
    
    return file;
  }
  
  /**
   * Parses XML text with a JDOM SAXBuilder, validating when asked and resolving DTDs against
   * dtdFolder when that folder exists. Blank input returns null rather than an empty document, and
   * the reader is closed in every case.
   */
  public static Document parseXMLString(String xmlString, String dtdFolder, boolean validate)
      throws Exception
      {
    SAXBuilder docBuilder = null;
    InputSource is = null;
    Reader reader = null;
    
    try {
      if (xmlString == null || xmlString.trim().length() <= 0) {
        return null;
      } else {
        reader = new StringReader(xmlString);
        is = new InputSource();
        is.setCharacterStream(reader);
        is.setEncoding(Settings.CHARSET);
        docBuilder = new SAXBuilder(validate);
        docBuilder.setProperty(a.a(""), //$NON-NLS-1$
            a.a("")); //$NON-NLS-1$
        if (dtdFolder != null) {
          File folder = new File(dtdFolder);
          if (folder.exists()) {
            docBuilder.setProperty(a.a(""), folder); //$NON-NLS-1$
          }
        }
        
        return docBuilder.build(is);
      }
    } finally {
      if (reader != null)
        reader.close();
    }
      }
  
  /**
   * Missing files give null; existing ones are read as Settings.CHARSET text and parsed by
   * parseXMLString.
   */
  public static Document parseXML(String xmlFile, String dtdFolder, boolean validate) throws Exception
  {
    if (Functions.exists(xmlFile))
      return parseXMLString(getFileContent(xmlFile).toString(), dtdFolder, validate);
    else
      return null;
  }

  /**
   * Resolved through WebrunClassLoader for this class; a failure leaves null, so the lookup is
   * repeated on the next call.
   */
  public static String classFolder()
  {
    if (CLASS_FOLDER == null)
      CLASS_FOLDER = classFolder(Functions.class, false);
    
    return CLASS_FOLDER;
  }
  
  /**
   * Uses Resources.BRAZIL as the locale that supplies the grouping and decimal separators.
   */
  public static Number toNumber(String number)
  {
    return toNumber(number, Resources.BRAZIL);
  }

  public static void setSourceFolder(String sourceFolder)
  {
    SOURCE_FOLDER = sourceFolder;
  }

  /**
   * Takes the exception's display text and looks for an embedded user message in it; a null
   * exception gives null.
   */
  public static String handleUserErrorMessage(Exception exception, Resources resources, WFRForm form, ApplicationResources applicationResources)
  {
    if (exception == null)
      return null;

    return handleUserErrorMessage(getExceptionMessage(exception, resources), form, applicationResources);
  }

  public static String removeChar(String str, char c)
  {
    StringBuffer stringBuffer = new StringBuffer();

    for (int i = 0; i < str.length(); i++)
    {
      if (str.charAt(i) != c)
        stringBuffer.append(str.charAt(i));
    }

    return stringBuffer.toString();
  }

  /**
   * Integer, Long, Byte, Short and BigDecimal count as long-like; a BigDecimal with a fraction,
   * such as 1.5, also returns true.
   */
  public static boolean isLong(Object object)
  {
    if ((object != null) && (object.toString().length() != 0))
    {
      if ((object instanceof Integer) || (object instanceof Long) || (object instanceof Byte) || (object instanceof BigDecimal) || (object instanceof Short))
        return true;
      else
        return false;
    }
    return false;
  }

  /**
   * Returns group 1 of the first match of a pattern built around key, or the initial literal when
   * nothing matches. key is inserted unquoted, so its regex metacharacters take effect.
   */
  public static String getIniString(String str, String key)
  {
    String retorno = ""; //$NON-NLS-1$

    Pattern pattern = Pattern.compile(a.a("") + key + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    Matcher matcher = pattern.matcher(str);
    if (matcher.find())
    {
      retorno = matcher.group(1);
    }

    return retorno;
  }

  public static boolean isBoolean(Object object)
  {
    if ((object != null) && (object.toString().length() != 0))
    {
      if (object instanceof Boolean)
        return true;
      else
        return false;
    }
    else
      return false;
  }

  /**
   * A cheap signature: the hash of the length and modification time written as text, not of the
   * content, so an edit that keeps both unchanged goes unnoticed. Missing files give the literal.
   */
  public static String getSignatureFromFile(File aFile) throws Exception
  {
    if (aFile.exists())
      return MD5AsString(String.valueOf(aFile.length()) + String.valueOf(aFile.lastModified()));
    else
      return ""; //$NON-NLS-1$
  }

  /**
   * Shifts bytes by a repeating key. At step i, the byte at i - 1 gets key byte j - 1 added, or
   * nothing when j is 0. j wraps to 0 on reaching the key length minus one, so the key's last byte
   * is never used. Steps run while i <= length - 2, so the final two bytes stay unchanged.
   * dencrypt subtracts on the same schedule. Any exception returns the literal.
   */
  public static String encrypt(String input)
  {
    try
    {
      byte ek[];
      byte bt[] = input.getBytes(Settings.CHARSET);
      ek = a.a("").getBytes(Settings.CHARSET); //$NON-NLS-1$

      char ct[] = input.toCharArray();
      int nech = bt.length;
      int nelk = ek.length;

      for (int i = 0, j = 0; i <= nech - 2; i++)
      {
        if (i != 0)
        {
          int delta = bt[i - 1];
          int key = 0;
          if (j != 0)
            key = ek[j - 1];
          bt[i - 1] = (byte) (delta + key);
          ct[i - 1] = (char) (delta + key);
        }
        j++;
        if (j == nelk - 1)
          j = 0;
      }

      return new String(bt, Settings.CHARSET);
    }
    catch (Exception e)
    {
      return ""; //$NON-NLS-1$
    }
  }

  public static boolean isLinux()
  {
    return so().equalsIgnoreCase(a.a("")); //$NON-NLS-1$
  }

  /**
   * Without a form, no base language is passed; otherwise the form's base-language property is
   * passed.
   */
  public static String translate(String key, WFRForm form, ApplicationResources applicationResources, Object... params)
  {
    String idioma = null;
    if (form == null)
      return translate(key, idioma, applicationResources, params);
    else
      return translate(key, form.getProperty(ComponentProperty.IDIOMA_BASE), applicationResources, params);
  }

  /**
   * Translates from idiomaBase into the current thread's locale, or into the application's base
   * language when the thread has no resources. Any params are then applied with MessageFormat.
   */
  public static String translate(String key, String idiomaBase, ApplicationResources applicationResources, Object... params)
  {
    String idioma = applicationResources.getBaseLanguage();
    Resources resources = Resources.getThreadResources();
    if (resources != null)
      idioma = resources.getLocale().toString();

    String traducao = applicationResources.translate(key, idiomaBase, idioma);

    if (params != null && params.length > 0)
      traducao = formatMessage(traducao, params);

    return traducao;
  }

  /**
   * Finds the marker in the file text and parses the number that starts seven characters after the
   * marker's start and runs to the next newline. A missing file, a missing marker or non-numeric
   * text gives -1.
   */
  public static int getHashInFileComment(String fileName)
  {
    int r = -1;

    if (Functions.exists(fileName))
    {
      String content = Functions.getFileContent(fileName).toString();
      int index = content.indexOf(a.a("")); //$NON-NLS-1$
      if (index > -1)
      {
        int fim = content.indexOf("\n", index); //$NON-NLS-1$
        try
        {
          r = Integer.valueOf(content.substring(index + 7, fim));
        }
        catch (NumberFormatException e)
        {
        }
      }
    }

    return r;
  }

  /**
   * Masks the byte to 0..255, then takes the high digit l / 16 and the low digit l % 16 from the
   * 16-character table. -1 becomes 255, giving indices 15 and 15; 0x1F gives 1 and 15.
   */
  public static String byteToHexString(byte b)
  {
    final String hexChar = a.a(""); //$NON-NLS-1$
    StringBuffer sbuf = new StringBuffer();

    int l = b & 0xff;

    sbuf.append(hexChar.charAt(l / 16));
    sbuf.append(hexChar.charAt(l % 16));

    return sbuf.toString();
  }

  public static String MD5AsString(String stringToCrypt)
  {
    return MD5AsString(stringToCrypt, Settings.CHARSET);
  }

  /**
   * Encodes the text with the given charset before hashing; an unknown charset or null text gives
   * the literal fallback.
   */
  public static String MD5AsString(String stringToCrypt, String charset)
  {
    if (stringToCrypt != null)
    {
      try
      {
        return MD5AsString(stringToCrypt.getBytes(charset));
      }
      catch (UnsupportedEncodingException e)
      {
        return ""; //$NON-NLS-1$
      }
    }

    return ""; //$NON-NLS-1$
  }

  /**
   * Falls back to the thread-local current response when none is passed. A max age of
   * Integer.MAX_VALUE seconds makes the cookie effectively permanent; path and domain are left to
   * the container's defaults.
   */
  public static void setCookie(HttpServletResponse response, String cookieId, String value, String description)
  {
    if (response == null)
      response = HTMLInterface.CURRENT_RESPONSE.get();

    Cookie roleCookie = new Cookie(cookieId, value);
    roleCookie.setComment(description);
    roleCookie.setMaxAge(Integer.MAX_VALUE);
    response.addCookie(roleCookie);
  }

  /**
   * Falls back to the thread-local current request. Returns the value of the first cookie whose
   * name equals cookieId exactly, or null.
   */
  public static String getCookie(HttpServletRequest request, String cookieId)
  {
    if (request == null)
      request = HTMLInterface.CURRENT_REQUEST.get();

    String value = null;
    Cookie[] cookies = request.getCookies();

    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (cookie.getName().equals(cookieId))
        {
          value = cookie.getValue();
          return value;
        }
      }
    }

    return value;
  }

  /**
   * Splits str into entries with stringToList, then splits each entry into key and value at the
   * first split marker. Entries without the marker keep the initial value, and entries with an
   * empty key are dropped. The TreeMap uses case-insensitive order, so keys differing only in case
   * collapse into one entry, keeping the first spelling and the later value, and iteration is
   * sorted by key.
   */
  public static Map<String, String> stringToMap(String str, String sep, String sep2, boolean upper)
  {
    List<String> chaves = stringToList(str, sep);
    Map<String, String> retorno = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    for (int i = 0; i < chaves.size(); i++)
    {
      String chave;
      String valor;

      String key = chaves.get(i);
      chave = ""; //$NON-NLS-1$
      valor = ""; //$NON-NLS-1$

      int equal = key.indexOf(""); //$NON-NLS-1$
      if (equal != -1)
      {
        chave = key.substring(0, equal);
        valor = key.substring(equal + 1);
      }
      else
      {
        chave = key;
      }

      if (chave.length() > 0)
      {
        if (upper)
        {
          chave = chave.toUpperCase();
        }

        retorno.put(chave, valor);
      }
    }

    return retorno;
  }

  public static void compileFile(String nameJavaFile, String nameClass, String outFolder) throws Exception
  {
    compileFile(new String[] { nameJavaFile }, nameClass, null, outFolder);
  }

  /**
   * Deletes a tree recursively and returns whether the top entry itself was removed; that fails
   * when any child could not be deleted.
   */
  public static boolean deleteFolder(File path)
  {
    if (path.isDirectory())
    {
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        if (files[i].isDirectory())
        {
          deleteFolder(files[i]);
        }
        else
        {
          (files[i]).delete(); // Deletes the file
        }
      }
    }
    return (path.delete()); // Deletes the main folder

  }

  /**
   * Opens a URLConnection and returns its input stream, which the caller must close. When the
   * system property is set and the URL starts with none of the four prefixes, a header is added
   * that carries two other system properties, joined and Base64-encoded with the platform default
   * charset.
   */
  public static InputStream getURLInputStream(String url, String username, long timeout, String password, String domain) throws Exception
  {
    URL URLWeb = new URL(url);
    URLConnection URLWebConnection = URLWeb.openConnection();

    if ((System.getProperty(a.a("")) != null) && !(url.toLowerCase().startsWith(a.a("")) || url.toLowerCase().startsWith(a.a("")) || url.toLowerCase().startsWith(a.a("")) || url.toLowerCase().startsWith(a.a("")))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    {
      String authString = System.getProperty(a.a("")) + "" + System.getProperty(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      com.thoughtworks.xstream.core.util.Base64Encoder auth = new com.thoughtworks.xstream.core.util.Base64Encoder();
      String authStringEnc = auth.encode(authString.getBytes());
      URLWebConnection.setRequestProperty(a.a(""), a.a("") + authStringEnc); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    URLWebConnection.setDoInput(true);
    URLWebConnection.setDoOutput(true);
    URLWebConnection.setAllowUserInteraction(false);

    return URLWebConnection.getInputStream();
  }

  /**
   * Reads the whole file into an array sized from File.length(), looping because one read may
   * return fewer bytes than requested. Reaching end of file early throws WFRException with the
   * file name; the stream is closed either way.
   */
  public static byte[] getBytesFromFile(String fileName) throws Exception
  {
    File file = new File(fileName);
    InputStream is = null;

    try
    {
      is = new FileInputStream(file);

      long length = file.length();
      byte[] bytes = new byte[(int) length];

      int offset = 0;
      int numRead = 0;
      while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0))
      {
        offset += numRead;
      }

      if (offset < bytes.length)
      {
        throw new WFRException(ExceptionMessage.ERROR_COULD_NOT_READ_FILE, file.getName());
      }

      return bytes;
    }
    finally
    {
      if (is != null)
        is.close();
    }
  }

  /**
   * Keeps the first occurrence of each element in original order, testing with equals through
   * contains: [b, a, b, c, a] gives [b, a, c]. Each check scans the result list.
   */
  public static <E> List<E> extractDistinctList(List<E> lst)
  {
    List<E> retorno = new ArrayList<E>(lst.size());
    Iterator<E> ite = lst.iterator();

    while (ite.hasNext())
    {
      E o = ite.next();
      if (!retorno.contains(o))
        retorno.add(o);
    }

    return retorno;
  }

  /**
   * Parses the text as an int and renders it with a prefix chosen by magnitude (below 10, below
   * 100, below 1000); values of 1000 and up are returned as their plain digits. Non-numeric text
   * throws NumberFormatException.
   */
  public static String fix4Zeros(String str)
  {
    int val = Integer.parseInt(str);
    String retorno;

    if (val < 10)
      retorno = a.a("") + val; //$NON-NLS-1$
    else if (val < 100)
      retorno = a.a("") + val; //$NON-NLS-1$
    else if (val < 1000)
      retorno = "" + val; //$NON-NLS-1$
    else
      retorno = String.valueOf(val);

    return retorno;
  }

  public static void copyFolderTo(File origem, File destDir, boolean copiarRoot)
  {
    copyFolderTo(origem, destDir, copiarRoot, false);
  }

  /**
   * A WebrunException supplies its own display text, with showWebrunCode passed through; any other
   * Throwable gives getMessage(), which may be null.
   */
  public static String getExceptionMessage(Throwable ex, Resources resources, boolean showWebrunCode)
  {
    if (ex == null)
      return null;
    
    String msg = null;
    
    if (ex instanceof WebrunException)
      msg = ((WebrunException) ex).getShowMessage(resources, false, showWebrunCode);
    else
      msg = ex.getMessage();
    
    return msg;
  }

  public static String getExceptionMessage(Throwable ex, Resources resources)
  {
    return getExceptionMessage(ex, resources, true);
  }

  public static boolean tableExists(String tableName, DBConnection conn)
  {
    return tableExists(tableName, conn, false);
  }

  /**
   * Treats the table as present when the metadata query on it runs without an exception; any
   * failure, a null connection or a blank name gives false.
   */
  public static boolean tableExists(String tableName, DBConnection conn, boolean flag)
  {
    boolean existe = false;

    if (conn != null && tableName != null && tableName.trim().length() > 0)
    {
      ResultSet rs = null;

      try
      {
        rs = conn.getResultSet4Metadata(a.a("") + tableName.trim(), flag); //$NON-NLS-1$
        existe = true;
      }
      catch (Exception e)
      {
        return existe;
      }
      finally
      {
        DBConnection.close(rs);
      }
    }

    return existe;
  }

  /**
   * Integer JDBC types, and NUMERIC or DECIMAL reported with precision 0 and a non-zero scale,
   * count as integer. NUMERIC(0,2) is integer here, NUMERIC(0,0) is double by isSQLDouble, and
   * NUMERIC(10,0) is also double.
   */
  public static boolean isSQLInteger(int type, int precision, int scale)
  {
    if ((type == Types.BIGINT) ||
        (type == Types.TINYINT) ||
        (type == Types.INTEGER) ||
        (type == Types.SMALLINT) ||
        ((type == Types.NUMERIC || type == Types.DECIMAL) &&
        (precision == 0 && scale != 0)))
      return true;

    return false;
  }

  public static HTMLError formatHTMLError(Exception e, WFRForm form)
  {
    return formatHTMLError(e, null, form);
  }

  /**
   * Looks for an embedded user message. The text from group 1, or from group 2 when group 1 is
   * absent, is used only when it has at least 10 characters; a shorter extract such as "Bad"
   * returns errorMessage unchanged. A usable extract is translated when applicationResources is
   * given. No match returns the message as is, and null gives null.
   */
  public static String handleUserErrorMessage(String errorMessage, WFRForm form, ApplicationResources applicationResources)
  {
    if (errorMessage == null)
      return null;
    
    Matcher matcher = USER_ERROR_MESSAGE_PATTERN.matcher(errorMessage);
    
    if (matcher.find())
    {
      String message = matcher.group(1);
      if (message == null)
        message = matcher.group(2);
      
      if (message.length() < 10)
        return errorMessage;
      else if (applicationResources != null)
        return translate(message, form, applicationResources);
      else
        return message;
    }
    else
      return errorMessage;
  }

  public static String handleUserErrorMessage(Exception exception, Resources resources)
  {
    return handleUserErrorMessage(exception, resources, null, null);
  }

  public static String handleUserErrorMessage(String errorMessage)
  {
    return handleUserErrorMessage(errorMessage, null, null);
  }

  /**
   * Widens each byte to its unsigned value: -128 becomes 128 and -1 becomes 255.
   */
  public static int[] convertBytes(byte[] bytesAssinatura)
  {
    int tam = bytesAssinatura.length;
    int[] intsAssinatura = new int[tam];

    for (int i = 0; i < bytesAssinatura.length; i++)
      intsAssinatura[i] = (255 & bytesAssinatura[i]);

    return intsAssinatura;
  }

  /**
   * Grava um conjunto de bytes em um arquivo, recebendo um objeto File como parametro.
   *
   * @param bytes
   * @param arquivo
   * @throws java.io.IOException
   */
  @SuppressWarnings("unused")
  public static void saveBytesToFile(byte[] bytes, File arquivo) throws IOException
  {
    // Overwrites the file with the bytes after creating any missing parent folders; the data is
    // copied through a 1 KB buffer, and both streams are closed in the finally block.
    File dir = new File(arquivo.getParent());
    dir.mkdirs();

    InputStream arquivoInputStream = null;
    OutputStream arquivoOutputStream = null;

    try
    {
      arquivoInputStream = new ByteArrayInputStream(bytes);
      arquivoOutputStream = new FileOutputStream(arquivo);

      byte[] byteArrayToWrite = new byte[1024];
      int bytesRead = 0;
      int bytesTotalLidos = 0;

      while ((bytesRead = arquivoInputStream.read(byteArrayToWrite)) >= 0)
      {
        arquivoOutputStream.write(byteArrayToWrite, 0, bytesRead);
        bytesTotalLidos += bytesRead;
      }
    }
    finally
    {
      if (arquivoInputStream != null)
        arquivoInputStream.close();
      if (arquivoOutputStream != null)
        arquivoOutputStream.close();
    }
  }

  public static boolean exists(String fileName)
  {
    return (new File(fileName)).exists();
  }

  /**
   * Reverses encrypt by subtracting the same key bytes on the same schedule, so the final two
   * bytes and every wrap position stay unchanged, just as encrypt left them. The round trip
   * restores the text only when the shifted bytes survive conversion to a String in
   * Settings.CHARSET. Null gives the literal.
   */
  public static String dencrypt(String input)
  {
    try
    {
      if (input == null)
        return ""; //$NON-NLS-1$

      byte ek[];
      String sbt = new String(input);
      byte bt[] = sbt.getBytes(Settings.CHARSET);
      ek = a.a("").getBytes(Settings.CHARSET); //$NON-NLS-1$
      int nech = bt.length;
      int nelk = ek.length;

      for (int i = 0, j = 0; i <= nech - 2; i++)
      {
        if (i != 0)
        {
          int delta = bt[i - 1];
          int key = 0;
          if (j != 0)
            key = ek[j - 1];
          bt[i - 1] = (byte) (delta - key);
        }
        j++;

        if (j == nelk - 1)
          j = 0;
      }
      return new String(bt, Settings.CHARSET);
    }
    catch (Exception e)
    {
      return ""; //$NON-NLS-1$
    }
  }

  /**
   * On Windows the folder comes from an environment variable. On Linux it is the user folder, or
   * the temporary folder when the user folder equals the literal or is empty. Other systems use
   * the temporary folder. A trailing separator is removed and the result cached.
   */
  public static String sharedFolder()
  {
    if (SHARED_FOLDER == null)
    {
      if (isWindows())
        SHARED_FOLDER = System.getenv(a.a("")); //$NON-NLS-1$
      else if (isLinux())
      {
        SHARED_FOLDER = userFolder();
        if (SHARED_FOLDER.equals(a.a("")) || (SHARED_FOLDER.length() == 0)) //$NON-NLS-1$
          SHARED_FOLDER = temporaryFolder();
      }
      else
        SHARED_FOLDER = temporaryFolder();

      if (SHARED_FOLDER.endsWith(File.separator))
        SHARED_FOLDER = SHARED_FOLDER.substring(0, SHARED_FOLDER.length() - 1);
    }

    return SHARED_FOLDER;
  }

  /**
   * Windows picks the first candidate path when it exists and the second otherwise; Linux uses the
   * literal. On other systems the field stays null, so the method returns null each time.
   */
  public static String systemFolder()
  {
    if (SYSTEM_FOLDER == null)
    {
      if (isWindows())
      {
        if (exists(System.getenv(a.a("")) + a.a(""))) //$NON-NLS-1$ //$NON-NLS-2$
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
        else
          SYSTEM_FOLDER = System.getenv(a.a("")) + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else if (isLinux())
        SYSTEM_FOLDER = ""; //$NON-NLS-1$
    }

    return SYSTEM_FOLDER;
  }

  public static void appendBytesToFile(StringBuilder bytes, String fileName) throws IOException
  {
    appendBytesToFile(bytes.toString(), fileName);
  }

  /**
   * Turns every match of sepRegex into sep before splitting with stringToList; null input goes
   * straight through.
   */
  public static List<String> stringToList(String str, String sep, String sepRegex)
  {
    if (str != null)
    {
      str = str.replaceAll(sepRegex, sep);
      return stringToList(str, sep);
    }

    return stringToList(str, sep);
  }

  /**
   * Follows a reference attribute. When it is present, an XPath built from the element's name and
   * the reference value is evaluated relative to elm, and its single result replaces elm; a
   * missing target throws WFRException. Elements without the attribute are returned unchanged.
   */
  public static Element checkRuleReference(Element elm) throws Exception
  {
    String reference = elm.getAttributeValue(""); //$NON-NLS-1$
    if (reference != null)
    {
      XPath path = XPath.newInstance(a.a("") + elm.getName() + a.a("") + reference + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      Element refElm = (Element) path.selectSingleNode(elm);
      if (refElm == null)
        throw new WFRException(ExceptionMessage.ERROR_INVALID_XML_REFERENCE_NOT_FOUND, reference);
      elm = refElm;
    }
    return elm;
  }

  /**
   * Normalizes an expression in three stages: fifteen regex rewrites, then wrapping the two
   * operands of every use of a marker operator, and finally wrapping the whole expression.
   */
  public static String normalizeExpression(String expression)
  {
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll("", a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

    String replace = expression;
    // Each pass handles the first marker. The left operand is the last token before it, or, when
    // the left side ends in ')', tokens are prepended until the '(' and ')' counts match. The
    // right operand is the first token after it, or is grown the same way when it starts with '('.
    // The five characters from the marker's start are skipped. The loop ends only when no marker
    // remains, so each rewrite must remove one.
    while (expression.contains(a.a(""))) //$NON-NLS-1$
    {
      int definedPosition = replace.indexOf(a.a("")); //$NON-NLS-1$

      String parte[] = new String[2];

      parte[0] = replace.substring(0, definedPosition).trim();
      parte[1] = replace.substring(definedPosition + 5).trim();

      String variavel = null;
      String compl = null;
      String aux[] = null;
      int s = 0;

      if (parte[0].charAt(parte[0].length() - 1) != ')')
      {
        aux = parte[0].split(a.a("")); //$NON-NLS-1$
        variavel = aux[aux.length - 1];
      }
      else
      {
        aux = parte[0].split(a.a("")); //$NON-NLS-1$
        for (s = aux.length - 1, variavel = a.a("") + aux[s--]; countOpenParenthesis(variavel) != countCloseParenthesis(variavel); variavel = a.a("") + aux[s--] + variavel) //$NON-NLS-1$ //$NON-NLS-2$
          ;
      }

      if (parte[1].charAt(0) != '(')
      {
        aux = parte[1].split(a.a("")); //$NON-NLS-1$
        compl = aux[0];
      }
      else
      {
        aux = parte[1].split(a.a("")); //$NON-NLS-1$
        for (s = 0, compl = aux[s++] + a.a(""); countOpenParenthesis(compl) != countCloseParenthesis(compl); compl = aux[s++] + a.a("") + compl) //$NON-NLS-1$ //$NON-NLS-2$
          ;
      }

      replace = expression.replace(variavel + a.a("") + compl, a.a("") + variavel + a.a("") + compl + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      expression = replace;
    }

    return a.a("") + expression + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Builds the client-side error fragment: the message, or the localized "not specified" text when
   * blank, JavaScript-escaped inside the opening literal; then the stack trace, escaped the same
   * way, when there is one; then the closing literal.
   */
  public static String getInteractionErrorMessage(Throwable e, Resources resources)
  {
    String msg = null;
    
    if (e instanceof WebrunException)
      msg = ((WebrunException) e).getShowMessage(resources);
    else
      msg = e.getMessage();
    
    //se não houver mensagem, usaremos a mensagem de erro não especificado
    if ((msg == null) || (msg.trim().length() == 0))
      msg = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      
    StringBuilder builder = new StringBuilder();
    
    builder.append(
        a.a("") + stringToJs(msg) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        
    String stackTrace = getStackTrace(e, resources);
    
    if (stackTrace != null)
      builder.append(a.a("")).append(stringToJs(stackTrace)).append(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    builder.append(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    return builder.toString();
  }
  
  /**
   * Overrides the cached class folder used by classFolder(), compileFile and getJarsPath.
   */
  public static void setClassFolder(String classFolder)
  {
    CLASS_FOLDER = classFolder;
  }
  
  /**
   * Compiles sources into outFolder. A user-defined compiler takes the whole job. Otherwise javac
   * runs in-process with Settings.CHARSET as the encoding, Settings.JRE for two options, and a
   * classpath made of getJarsPath(), the class folder's parent and the class folder. A non-zero
   * status logs the compiler output and throws WFRCompileException carrying it. When classFolder()
   * is empty, nothing is compiled and no error is raised.
   */
  public static void compileFile(String[] nameJavaFile, String nameClass, String compiler, String outFolder) throws Exception
  {
    logger.info("", "", a.a("") + nameClass); //$NON-NLS-1$ //$NON-NLS-2$
    
    if (WebrunCompiler.hasUserDefinedCompiler())
    {
      WebrunCompiler.compileFile(nameJavaFile, nameClass, outFolder);
    }
    else
    {    
      File file = new File(outFolder);
      file.mkdirs();

      if (classFolder().length() > 0)
      {
        int slash = classFolder().lastIndexOf(a.a("")); //$NON-NLS-1$
        String parent = classFolder().substring(0, slash);

        // sem compilador definido pelo usuário, usa o compilador padrão
        String[] args1 = new String[] {
            a.a(""), //$NON-NLS-1$
            Settings.CHARSET, 
            a.a(""), //$NON-NLS-1$
            Settings.JRE, 
            a.a(""), //$NON-NLS-1$
            Settings.JRE, 
            a.a(""), //$NON-NLS-1$
            getJarsPath() +
            parent + File.pathSeparatorChar +  classFolder(),
            a.a(""), //$NON-NLS-1$
            outFolder
        };

        // All arguments go into one array for javac: the fixed options first, then every source
        // file name.
        String[] args2 = new String[args1.length + nameJavaFile.length];

        System.arraycopy(args1, 0, args2, 0, args1.length);
        System.arraycopy(nameJavaFile, 0, args2, args1.length, nameJavaFile.length);

        //Usando o  compilador
        StringWriter error = new StringWriter();
        PrintWriter perror = new PrintWriter(error, true);
        int status = Main.compile(args2, perror);
        if (status != 0)
        {
          String errorDesc = error.getBuffer().toString();
          Exception e = new Exception(errorDesc);

          if (compiler == null || compiler.trim().length() == 0)
            logger.error("", "", a.a("") + nameClass, e); //$NON-NLS-1$ //$NON-NLS-2$
          else
            logger.error("", "", a.a("") + nameClass, compiler, e); //$NON-NLS-1$ //$NON-NLS-2$

          throw new WFRCompileException(e, ExceptionMessage.ERROR_COMPILE_FAIL, nameClass);
        }
        else
        {
          logger.info("", "", "" + nameClass + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        }

      }
    }
  }
      
  /**
   * Same layout as the Throwable form, but uses the text supplied by the caller, even when it is
   * blank.
   */
  public static String getInteractionErrorMessage(String erro, Throwable e, Resources resources)
  {
    StringBuilder builder = new StringBuilder();
    
    builder.append(
        a.a("") + stringToJs(erro) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    String stackTrace = getStackTrace(e, resources);
    
    if (stackTrace != null)
      builder.append(a.a("")).append(stringToJs(stackTrace)).append(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    builder.append(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    return builder.toString();
  }

  /**
   * Parses a localized number. Grouping separators are removed, the decimal separator becomes '.',
   * and Long is tried before Double. For a locale with '.' grouping and ',' decimal, "1.234" gives
   * Long 1234 and "1.234,5" gives Double 1234.5. Text that neither type can parse gives null.
   */
  public static Number toNumber(String number, Locale locale)
  {
    if (number == null)
      return null;

    DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    number = number.trim();
    number = number.replace(String.valueOf(dfs.getGroupingSeparator()), "");
    number = number.replace(dfs.getDecimalSeparator(), '.');
    boolean parsed = true;
    Number result = null;

    try
    {
      result = Long.valueOf(number);
    }
    catch (NumberFormatException e)
    {
      parsed = false;
    }

    if (!parsed)
    {
      try
      {
        result = Double.valueOf(number);
      }
      catch (NumberFormatException e)
      {

      }
    }

    return result;
  }

  public static String stringToJs(String javaStr)
  {
    return stringToJs(javaStr, false);
  }

  /**
   * Works like stringToList but returns a plain ArrayList, without the trailing-character trim or
   * the case option.
   */
  public static List<String> clearStringToList(String str, String sep)
  {
    List<String> retorno = new ArrayList<String>();

    if (str != null)
    {
      StringTokenizer tk = new StringTokenizer(str.trim(), sep);

      while (tk.hasMoreTokens())
      {
        String token = tk.nextToken().trim();
        if (token.length() > 0)
        {
          retorno.add(token);
        }
      }
    }

    return retorno;
  }

  /**
   * True for null, for empty text, or for either of two literal markers.
   */
  public static boolean isExternalUserOrForm(String str)
  {
    return ((str == null) || (str.length() == 0) || a.a("").equals(str) || a.a("").equals(str)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Writes a final error for either an HTML or a script response. For a WebrunException, the page
   * wrapper lines are written unless out is an InnerPrintWriter. When the content type starts with
   * the literal, a full document with the HTML-escaped message and stack trace is printed;
   * otherwise the script fragment. Other exceptions use the cause's message when their own is
   * blank, pass non-blank text through handleUserErrorMessage, and follow the same split. For them
   * a null out writes nothing.
   */
  public static void formatFinalException(Throwable e, PrintWriter out, HttpServletResponse response, Resources resources, WFRForm form, ApplicationResources applicationResources)
  {
    if (e instanceof WebrunException)
    {
      if (!(out instanceof InnerPrintWriter))
      {
        out.println(a.a("")); //$NON-NLS-1$
        out.println(""); //$NON-NLS-1$
        out.println(a.a("")); //$NON-NLS-1$
      }

      if (response.getContentType().startsWith(a.a("")))
      { //$NON-NLS-1$
        String erro = ((WebrunException) e).getShowMessage(resources);
        
        if ((erro == null) || (erro.trim().length() == 0))
        {
          erro = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
        }
        
        out.print(a.a("") + Settings.CHARSET + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        out.print(a.a("")); //$NON-NLS-1$
        
        out.print(a.a("") + stringToHTMLString(erro) + a.a("") + stringToHTMLString(getStackTrace(e, resources)) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        
        out.print(a.a("")); //$NON-NLS-1$
        
      }
      else
      {
        out.println(getInteractionErrorMessage((WebrunException) e, resources));
      }
      
      if (!(out instanceof InnerPrintWriter))
      {
        out.println(a.a("")); //$NON-NLS-1$
        out.println(""); //$NON-NLS-1$
      }
    }
    else if (out != null)
    {
      String erro = e.getMessage();

      if ((erro == null || (erro.trim().length() == 0)) && e.getCause() != null) {
          erro = e.getCause().getMessage();
      }
      
      if ((erro == null) || (erro.trim().length() == 0))
      {
        erro = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
      }
      else
      {
        erro = handleUserErrorMessage(erro, form, applicationResources);
      }

      if (response.getContentType().startsWith(a.a("")))
      { //$NON-NLS-1$
        out.print(a.a("") + Settings.CHARSET + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        out.print(a.a("")); //$NON-NLS-1$
        out.print(a.a("") + stringToHTMLString(erro) + a.a("") + stringToHTMLString(getStackTrace(e, resources)) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        out.print(a.a("")); //$NON-NLS-1$
      }
      else
      {
        if (!(out instanceof InnerPrintWriter))
        {
          out.println(a.a("") + JS.getPath(a.a("")) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          out.println(""); //$NON-NLS-1$
          out.println(a.a("")); //$NON-NLS-1$
        }

        out.println(getInteractionErrorMessage(erro, e, resources));

        // Report failures get one extra line after the error script.
        if (e instanceof WFRReportException)
          out.println(a.a("")); //$NON-NLS-1$

        if (!(out instanceof InnerPrintWriter))
        {
          out.println(a.a("")); //$NON-NLS-1$
          out.println(""); //$NON-NLS-1$
        }
      }
    }
  }

  /**
   * Drops the last segment after splitting on the separator pattern and rejoins the rest with the
   * join literal; a name without a separator gives the initial literal.
   */
  public static String getPackage(String className)
  {
    String classes[] = className.split(a.a("")); //$NON-NLS-1$

    String retorno = ""; //$NON-NLS-1$

    for (int i = 0; i < classes.length - 1; i++)
    {
      if (retorno.length() > 0)
        retorno += a.a(""); //$NON-NLS-1$
      retorno += classes[i];
    }

    return retorno;
  }

  /**
   * Unwraps Data values first. Two numbers are compared by float value, so Integer 1 equals Double
   * 1.0; 16777217 and 16777216 also compare equal, because float cannot hold the odd one exactly.
   * Other values use equals. Two nulls are equal; a single null is not.
   */
  public static boolean objectEquals(Object obj1, Object obj2)
  {
    obj1 = Data.getObject(obj1);
    obj2 = Data.getObject(obj2);

    if ((obj1 == null) && (obj2 == null))
      return true;
    else if ((obj1 == null) || (obj2 == null))
      return false;
    else if (Functions.isNumeric(obj1) && isNumeric(obj2))
    {
      Number n1 = (Number) obj1;
      Number n2 = (Number) obj2;
      return (n1.floatValue() == n2.floatValue());
    }

    return (obj1.equals(obj2));
  }

  /**
   * Escapes text for HTML. <, >, & and " become their literal replacements, and a newline becomes
   * its literal replacement. Characters below 0xA0 pass through, and higher ones become the
   * prefix, the decimal code and ';', so é (0xE9) is written with 233. Null gives an empty result.
   */
  public static String stringToHTMLString(String str)
  {
    StringBuffer sb = new StringBuffer();
    
    if (str != null)
    {
      int len = str.length();
      
      for (int i = 0; i < len; i++)
      {
        char c = str.charAt(i);
        switch (c)
        {
          case '<':
            sb.append(a.a(""));
            break;
            
          case '>':
            sb.append(a.a(""));
            break;
            
          case '&':
            sb.append(a.a(""));
            break;
            
          case '"':
            sb.append(a.a(""));
            break;
            
          case ' ':
            sb.append(' ');
            break;
          
          case '\n':
            sb.append(a.a(""));
            break;
          
          default:
            int code = 0xFFFF & c;
            if (code < 0xA0)
              sb.append(c);
            else
            {
              sb.append(a.a(""));
              sb.append(new Integer(code).toString());
              sb.append(';');
            }
        }
      }
    }
    
    return sb.toString();
  }

  /**
   * Same mapping as stringToHTMLString, except that a carriage return is also replaced instead of
   * passing through.
   */
  public static String stringToHTMLDebug(String str)
  {
    StringBuffer sb = new StringBuffer();
    
    if (str != null)
    {
      int len = str.length();
      
      for (int i = 0; i < len; i++)
      {
        char c = str.charAt(i);
        switch (c)
        {
          case '<':
            sb.append(a.a(""));
            break;
            
          case '>':
            sb.append(a.a(""));
            break;
            
          case '&':
            sb.append(a.a(""));
            break;
            
          case '"':
            sb.append(a.a(""));
            break;
            
          case ' ':
            sb.append(' ');
            break;
          
          case '\n':
            sb.append(a.a(""));
            break;
            
          case '\r':
            sb.append(a.a(""));
            break;
          
          default:
            int code = 0xFFFF & c;
            if (code < 0xA0)
              sb.append(c);
            else
            {
              sb.append(a.a(""));
              sb.append(new Integer(code).toString());
              sb.append(';');
            }
        }
      }
    }
    
    return sb.toString();
  }

  public static String classFolder(Class<?> o)
  {
    return classFolder(o, true);
  }

  /**
   * Delegates to WebrunClassLoader; any exception is logged and turned into null, so callers must
   * handle a null folder.
   */
  public static String classFolder(Class<?> o, boolean flag)
  {
    try
    {
      return WebrunClassLoader.classFolder(o, flag);
    }
    catch (Exception e)
    {
      logger.error(e);
      return null;
    }
  }

  /**
   * System-property folder with any trailing separator removed, cached after the first call.
   */
  public static String temporaryFolder()
  {
    if (TEMP_FOLDER == null)
    {
      TEMP_FOLDER = System.getProperty(a.a("")); //$NON-NLS-1$
      if (TEMP_FOLDER.endsWith(File.separator))
        TEMP_FOLDER = TEMP_FOLDER.substring(0, TEMP_FOLDER.length() - 1);
    }
    return TEMP_FOLDER;
  }
  
  public static Date getLastModifiedDate(String filename) throws Exception
  {
    return getLastModifiedDate(new File(filename));
  }

  /**
   * Parses composite values. For each pattern match, group 1 is split at the first middle marker
   * into rule and value, with the value starting one character after the marker. The LinkedHashMap
   * keeps the order of first appearance, so a repeated rule keeps its first position and its last
   * value.
   */
  public static Map<String, String> extractCompositeValue(String prop)
  {
    Map<String, String> map = new LinkedHashMap<String, String>();

    Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
    Matcher matcher = pattern.matcher(prop);
    
    while (matcher.find())
    {
      String code = matcher.group(1);
      int index = code.indexOf(middleCompositeValue);
      String rule = code.substring(0, index);
      String value = code.substring(index + 1);
      map.put(rule, value);
    }

    return map;
  }

  /**
   * Concatenates start + key + middle + value + final for each pair and stops at the shorter
   * array, so unmatched keys or values are ignored.
   */
  public static String createCompositeValue(String[] keys, String[] values)
  {
    String path = ""; //$NON-NLS-1$

    for (int i = 0, y = 0; i < keys.length && y < values.length; i++, y++)
    {
      path += startCompositeValue + keys[i] + middleCompositeValue + values[i] + finalCompositeValue;
    }

    return path;
  }
  
  /**
   * Serializes with JDOM's raw format and a two-space indent setting, declaring Settings.CHARSET
   * as the encoding in the output.
   */
  public static String documentToString(Document doc)
  {
    Format format = Format.getRawFormat();
    format.setEncoding(Settings.CHARSET);
    format.setIndent("  "); //$NON-NLS-1$
    XMLOutputter xout = new XMLOutputter(format);
    return xout.outputString(doc);
  }

  /**
   * Prefers the value of the cookie with the literal name; otherwise uses request.getSession(),
   * which creates a session when none exists. A null request gives the literal.
   */
  public static String getSessionID(HttpServletRequest request)
  {
    if (request != null)
    {
      if (request.getCookies() != null)
      {
        for (Cookie c : request.getCookies())
          if (a.a("").equals(c.getName()))
            return c.getValue();
      }
      
      if (request.getSession() != null)
        return request.getSession().getId();
    }
    
    return ""; //$NON-NLS-1$
  }
  
  /**
   * Turns free text into an identifier-like name. With toUpper, accents are removed and the text
   * is upper-cased, trimmed and rewritten by regexes. Otherwise accents are removed, regex and
   * plain rewrites are applied, and the text is first-upper-cased. Each marker is then removed and
   * the text after it first-upper-cased: for a marker m that the rewrites leave in place,
   * "abcmdef" becomes "Abcmdef" and then "AbcDef". A blank result retries with a literal prefix; a
   * null str retries with that prefix followed by "null".
   */
  public static String reduceVariable(String str, boolean toUpper)
  {
    String result = null;
    
    if (str != null)
    {
      if (toUpper)
      {
        result = translateAcentos(str.toUpperCase());
        result = result.trim();
        result = result.replaceAll("", a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
        Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
        Matcher matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a(""));
      }
      else
      {
        result = Functions.translateAcentos(str);
        Pattern pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
        Matcher matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a("")).trim(); //$NON-NLS-1$
        pattern = Pattern.compile(a.a("")); //$NON-NLS-1$
        matcher = pattern.matcher(result);
        result = matcher.replaceAll(a.a("")).trim(); //$NON-NLS-1$
        result = result.replaceAll(a.a(""), a.a("")).replaceAll(a.a(""), a.a("")).trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        result = Functions.firstToUpper(result);
        
        int pos = 0;
        while ((pos = result.indexOf(a.a(""))) != -1) //$NON-NLS-1$
        {
          String r = result.substring(pos + 1);
          result = result.substring(0, pos) + Functions.firstToUpper(r);
        }
      }
    }
    
    if ((result == null) || (result.trim().length() == 0))
    {
      return reduceVariable(a.a("") + str, toUpper); //$NON-NLS-1$
    }
    
    return result;
  }

  public static String reduceVariable(String str)
  {
    return reduceVariable(str, false);
  }

  public static Date toDate(String dateStr, Resources resources)
  {
    return toDate(dateStr, "", resources); //$NON-NLS-1$
  }

  /**
   * Returns group 2 of the first match of a pattern built around key, or the initial literal; key
   * is inserted unquoted.
   */
  public static String getEndString(String str, String key)
  {
    String retorno = ""; //$NON-NLS-1$

    Pattern pattern = Pattern.compile(a.a("") + key + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    Matcher matcher = pattern.matcher(str);
    if (matcher.find())
    {
      retorno = matcher.group(2);
    }

    return retorno;
  }
  
  /**
   * Writes or appends according to FileOutputStream's append flag, after creating any missing
   * parent folders; the bytes pass through a 1 KB buffer.
   */
  @SuppressWarnings("unused")
  public static void saveBytesToFile(byte[] bytes, String fileName, boolean append) throws IOException
  {
    File file = new File(fileName);
    
    File dir = new File(file.getParent());
    dir.mkdirs();
    
    InputStream arquivoInputStream = null;    
    OutputStream arquivoOutputStream = null;
    
    try
    {
      arquivoInputStream = new ByteArrayInputStream(bytes);      
      arquivoOutputStream = new FileOutputStream(fileName, append);
      
      byte[] byteArrayToWrite = new byte[1024];
      int bytesRead = 0;
      int bytesTotalLidos = 0;
      
      while ((bytesRead = arquivoInputStream.read(byteArrayToWrite)) >= 0)
      {
        arquivoOutputStream.write(byteArrayToWrite, 0, bytesRead);
        bytesTotalLidos += bytesRead;
      }
    }
    finally
    {
      if (arquivoInputStream != null)
        arquivoInputStream.close();
      if (arquivoOutputStream != null)
        arquivoOutputStream.close();
    }
  }
  
  /**
   * Tries the caller's pattern in slot 0 first, then the fixed patterns, and returns the first
   * successful parse; null or empty patterns are skipped, and null means none matched.
   * DateFormat.parse may stop before the end of the text, so an earlier, shorter pattern can
   * accept a longer value and drop its trailing part; this is why the pattern order matters.
   */
  public static Date toDate(String dateStr, String timeStr)
  {
	  if (dateStr == null)
	      return null;
	  
	  String patterns[] = { "", //$NON-NLS-1$
			  a.a(""), //$NON-NLS-1$
			  a.a(""), a.a(""), //$NON-NLS-1$ //$NON-NLS-2$
			  a.a(""), a.a(""), a.a(""), //$NON-NLS-1$ //$NON-NLS-2$
			  a.a(""), //$NON-NLS-1$ 
			  a.a(""), a.a(""), a.a("") }; //$NON-NLS-1$ //$NON-NLS-2$
	  patterns[0] = timeStr;

	  Date date = null;
	  for (int i = 0; i < patterns.length; i++)
	  {
		  if ((patterns[i] != null) && (patterns[i].length() > 0))
		  {
			  try
			  {
				  SimpleDateFormat sdf = new SimpleDateFormat(patterns[i]); 
				  date = sdf.parse(dateStr);
				  break;
			  }
			  catch (Exception e)
			  {

			  }
		  }
	  }

	  return date;
  }

  /**
   * Same search as the two-argument form, but the candidates after the caller's pattern are built
   * from the given Resources' date pattern: three suffixed variants, three fixed patterns, the
   * bare date pattern, and three more fixed ones.
   */
  public static Date toDate(String dateStr, String timeStr, Resources resources)
  {
    if (dateStr == null)
      return null;

    String datePattern = resources.getDatePattern();
    String patterns[] = { "", //$NON-NLS-1$
        datePattern + a.a(""), datePattern + a.a(""), datePattern + a.a(""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        a.a(""), a.a(""), a.a(""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        datePattern,
        a.a(""), a.a(""), a.a("") }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    patterns[0] = timeStr;

    for (int i = 0; i < patterns.length; i++)
    {
      if ((patterns[i] != null) && (patterns[i].length() > 0))
      {
        try
        {
          SimpleDateFormat sdf = new SimpleDateFormat(patterns[i]);
          return sdf.parse(dateStr);
        }
        catch (Exception e)
        {

        }
      }
    }

    return null;
  }

  /**
   * Walks the request's preferred locales in Accept-Language order and returns the first whose
   * text is a key of Resources.getLanguages(). With preferences fr_FR then pt_BR and only pt_BR
   * registered, the result is pt_BR. Otherwise, or without a request, it returns DEFAULT_LOCALE.
   */
  public static Locale getLocale(HttpServletRequest request)
  {
    if (request != null)
    {
      Enumeration<Locale> locales = request.getLocales();

      while (locales.hasMoreElements())
      {
        Locale locale = locales.nextElement();
        Language language = Resources.getLanguages().get(locale.toString());
        if (language != null)
          return locale;
      }
    }
    return Resources.DEFAULT_LOCALE;
  }

  /**
   * XORs each byte with the key, cycling through it. j starts at -1 and is incremented before use,
   * so byte 0 uses key byte 0, and with a three-byte key byte 3 uses key byte 0 again. XOR is its
   * own inverse, so the same call also encodes. Both conversions use the platform default charset.
   */
  public static String xorDecrypt(String input) throws Exception
  {
    byte encrypted[] = input.getBytes();
    byte key[] = a.a("").getBytes(); //$NON-NLS-1$
    int j = -1;

    for (int i = 0; i < encrypted.length; i++)
    {

      j++;
      if (j >= key.length)
        j = 0;

      encrypted[i] ^= key[j];
    }

    return new String(encrypted);
  }

  public static boolean isSQLBoolean(int type)
  {
    if ((type == Types.BIT) || (type == Types.BOOLEAN))
      return true;
    
    return false;
  }

  /**
   * Binds params at positions 1..n through setParam. When sbParams is given, it also appends one
   * line per parameter with its position and value, or the position alone for null.
   */
  public static void setParams(PreparedStatement pStmt, List<?> params, StringBuffer sbParams) throws SQLException
  {
    for (int i = 0; i < params.size(); i++)
    {
      setParam(pStmt, i + 1, params.get(i));
      if (sbParams != null)
      {
        if (params.get(i) == null)
          sbParams.append("\n").append(i + 1 + a.a("")); //$NON-NLS-1$
        else
          sbParams.append("\n").append(i + 1 + a.a("") + params.get(i).toString()); //$NON-NLS-1$
      }
    }
  }

  public static void setParams(PreparedStatement pStmt, List<?> params) throws SQLException
  {
    setParams(pStmt, params, null);
  }

  /**
   * Returns true at the first element that compareObjects, with the given normalizations, finds
   * equal to obj; a null or empty list gives false.
   */
  public static <T> boolean listFindObject(List<T> lista, T obj, boolean translateAccents, boolean ignoreCase, boolean removeSpaces, String... propriedades) throws Exception
  {
    if ((lista != null) && !lista.isEmpty())
    {
      for (int i = 0; i < lista.size(); i++)
      {
        if (compareObjects(obj, lista.get(i), translateAccents, ignoreCase, removeSpaces, propriedades))
          return true;
      }

      return false;
    }
    else
      return false;
  }

  /**
   * Reinterprets text by encoding it with one charset and decoding it with another. "Ã©", which
   * results from reading the UTF-8 bytes C3 A9 as ISO-8859-1, becomes "é" with from ISO-8859-1 and
   * to UTF-8. Null is returned as is.
   */
  public static String changeStringCharset(String str, String fromCharset, String toCharset) throws UnsupportedEncodingException
  {
    if ((str == null) || (str.equals("")))
      return str;

    return new String(str.getBytes(fromCharset), toCharset);
  }

  public static void documentToXMLFile(Document document, String filename) throws Exception
  {
    saveBytesToFile(documentToString(document).getBytes(Settings.CHARSET), filename);
  }
  
  /**
   * Picks the message (display text, plain message, or the localized "not specified" text) and
   * fills the component or form template through resources.getString. The filled text then goes
   * through MessageFormat once more with no arguments, so apostrophes and braces in it follow
   * MessageFormat's quoting rules. form must be non-null in both branches.
   */
  public static String formatError(
                                   Exception e,
                                   WFRComponent component,
                                   WFRForm form, Resources resources)
  {
    String erro;

    if (e instanceof WebrunException)
      erro = ((WebrunException) e).getShowMessage(resources);
    else if (e.getMessage() != null)
      erro = e.getMessage();
    else
      erro = resources.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);

    if (component != null)
    {
      return formatMessage(
                           resources.getString(ExceptionMessage.ERROR_FORMATED_COMPONENT_ERROR,
                                               form.getDescription(), form.getCodeStr(), 
                                               component.getDescription(), component.getCodeStr(),
                                               HTMLElementFactory.getComponentName(component, resources),
                                               erro));
    }
    else
    {
      return formatMessage(
                           resources.getString(ExceptionMessage.ERROR_FORMATED_FORM_ERROR,
                                               form.getDescription(), form.getCodeStr(), erro));
    }
  }

  /**
   * Binds one value at position i. A Data wrapper supplies both the SQL type and the value;
   * otherwise the type stays OTHER. Null values use that type and are retried as VARCHAR when the
   * driver rejects it.
   */
  public static void setParam(PreparedStatement pStmt, int i, Object obj) throws SQLException
  {
    int type = Types.OTHER;
    
    if(obj instanceof Data)
    {
      type = ((Data) obj).getType();
      obj = ((Data) obj).getValue();
    }
    
    if (obj == null)
    {
      try
      {
        pStmt.setNull(i, type);
      }
      catch (SQLException e)
      {
        // Se falhar com o tipo informado, tenta vincular como null o tipo Varchar
        pStmt.setNull(i, Types.VARCHAR);
      }
    }
    else
    {
      // Strings that are empty or equal to the literal are bound as NULL. Branch order matters:
      // java.sql.Date, Time and Timestamp are tested before java.util.Date, their superclass, so
      // they keep their own setters.
      if (obj instanceof String)
      {
        if ((((String) obj).length() > 0) && (!((String) obj).equals("")))
          pStmt.setString(i, (String) obj);
        else
          pStmt.setNull(i, Types.VARCHAR);
      }
      else if (obj instanceof Double)
        pStmt.setDouble(i, (Double) obj);
      else if (obj instanceof Long)
        pStmt.setLong(i, (Long) obj);
      else if (obj instanceof Integer)
        pStmt.setInt(i, (Integer) obj);
      else if (obj instanceof BigDecimal)
        pStmt.setBigDecimal(i, (BigDecimal) obj);
      else if (obj instanceof java.sql.Date)
        pStmt.setDate(i, (java.sql.Date) obj);
      else if (obj instanceof java.sql.Time)
        pStmt.setTime(i, (Time) obj);
      else if (obj instanceof java.sql.Timestamp)
        pStmt.setTimestamp(i, (Timestamp) obj);
      else if (obj instanceof java.util.Date)
      {
        // A java.util.Date at exactly 00:00:00 local time is bound as a SQL DATE, and anything
        // else as a TIMESTAMP. Milliseconds are not checked, so 00:00:00.500 is bound as a DATE
        // and loses the half second.
        Calendar cal = Calendar.getInstance();
        cal.setTime((java.util.Date) obj);

        if ((cal.get(Calendar.HOUR_OF_DAY) == 0) &&
            (cal.get(Calendar.MINUTE) == 0) &&
            (cal.get(Calendar.SECOND) == 0))
          pStmt.setDate(i, new java.sql.Date(((java.util.Date) obj).getTime()));
        else
          pStmt.setTimestamp(i, new java.sql.Timestamp(((java.util.Date) obj).getTime()));
      }
      else if (obj instanceof Criteria.AutoincValue)
      {
        // An autoincrement holder is unwrapped; an empty one is bound as NULL with the same
        // VARCHAR retry.
        Object val = ((Criteria.AutoincValue) obj).getObject();
        if (val == null)
        {
          try
          {
            pStmt.setNull(i, type);
          }
          catch (SQLException e)
          {
            // Se falhar com o tipo informado, tenta vincular como null o tipo Varchar
            pStmt.setNull(i, Types.VARCHAR);
          }
        }
        else
          pStmt.setObject(i, val);
      }
      else if (obj instanceof byte[])
      {
        // Bytes are bound as a stream of known length. Closing a ByteArrayInputStream has no
        // effect, so the driver can still read it when the statement executes.
        byte[] pData = ((byte[]) obj);
        InputStream binaryStream = new ByteArrayInputStream(pData);

        pStmt.setBinaryStream(i, binaryStream, pData.length);

        try
        {
          binaryStream.close();
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        pStmt.setObject(i, obj);
      }
    }
  }

  /**
   * System-property folder with any trailing separator removed, cached after the first call;
   * sharedFolder uses it on Linux.
   */
  public static String userFolder()
  {
    if (USER_FOLDER == null)
    {
      USER_FOLDER = System.getProperty(a.a("")); //$NON-NLS-1$

      if (USER_FOLDER.endsWith(File.separator))
        USER_FOLDER = USER_FOLDER.substring(0, USER_FOLDER.length() - 1);
    }
    return USER_FOLDER;
  }

  /**
   * Returns the trimmed text after the last occurrence of the literal in the absolute path. When
   * the literal is absent, lastIndexOf gives -1 and the whole path is returned.
   */
  public static String getFileExtension(File f)
  {
    String ext = f.getAbsolutePath();
    int idx = ext.lastIndexOf(a.a("")); //$NON-NLS-1$

    return ext.substring(idx + 1).trim();
  }

  /**
   * Parses a JSON object into a String map with Gson. A null argument is first replaced by the
   * literal. When Gson yields null, the result is the immutable Collections.emptyMap(), which
   * callers cannot modify.
   */
  public static final Map<String, String> fromJson(String json)
  {
    // treat null param
    if (json == null)
      json = ""; //$NON-NLS-1$

    // create Gson instance
    Gson gson = new GsonBuilder().create();

    // declare aMap type
    Type mapType = new TypeToken<Map<String, String>>()
    {
    }.getType();

    // convert json to map
    Map<String, String> map = gson.fromJson(json, mapType);

    if (map == null)
      return Collections.emptyMap();
    else
      return map;
  }

  /**
   * Serializes a String map with Gson; null becomes an empty map, which Gson writes as {}.
   */
  public static final String toJson(Map<String, String> map)
  {
    // treat null param
    if (map == null)
      map = Collections.emptyMap();

    // create Gson instance
    Gson gson = new GsonBuilder().create();

    // declare aMap type
    Type mapType = new TypeToken<Map<String, String>>()
    {
    }.getType();

    // convert map to json
    return gson.toJson(map, mapType);
  }
  
  /**
   * Same download as getSBURL but returns a String. On failure, the content is replaced by a
   * prefix and the exception message, and the error is logged.
   */
  public static String getURL(String url)
  {
    logger.info("", "", a.a("") + url); //$NON-NLS-1$ //$NON-NLS-2$

    String retorno = ""; //$NON-NLS-1$
    try
    {
      URL url2 = new URL(url);
      InputStream in = url2.openStream();
      byte[] b = new byte[10240];

      int numRead = -1;
      while ((numRead = in.read(b)) >= 0)
      {
        retorno += new String(b, 0, numRead);
      }
      in.close();
    }
    catch (Exception e)
    {
      retorno = a.a("") + e.getMessage(); //$NON-NLS-1$
      logger.error("", "", e); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return retorno;
  }

  public static void saveBytesToFile(StringBuffer bytes, String fileName) throws IOException
  {
    saveBytesToFile(bytes.toString(), fileName);
  }

  /**
   * Joins every request parameter as name, literal and first value (converted by fromISOtoBASE),
   * separated by a literal, and adds a prefix only when there is at least one parameter. Values
   * are not URL-encoded here, unlike in getURLTotal.
   */
  public static String getParamString(HttpServletRequest request)
  {
    String retorno = ""; //$NON-NLS-1$

    for (Enumeration<?> it = request.getParameterNames(); it.hasMoreElements();)
    {
      if (retorno.length() > 0)
        retorno += a.a(""); //$NON-NLS-1$

      String key = (String) it.nextElement();
      retorno += key + "" + fromISOtoBASE(request.getParameter(key)); //$NON-NLS-1$
    }

    if (retorno.length() > 0)
      return a.a("") + retorno; //$NON-NLS-1$
    else
      return ""; //$NON-NLS-1$
  }

  /**
   * Repassa o comando informado para execução pelo WebrunShell.
   *
   * @param comandos -
   *          string normal
   */
  public static String execCommandAsList(String comandos) throws Exception
  {
    return WebrunShell.execCommandAsList(comandos);
  }

  public static Date toDate(String dateStr)
  {
    return toDate(dateStr, ""); //$NON-NLS-1$
  }

  public static void appendBytesToFile(String bytes, String fileName) throws IOException
  {
    appendBytesToFile(bytes.getBytes(Settings.CHARSET), fileName);
  }

  /**
   * Same one-pass escaping as stringToJs, without the splitTags step or the regex post-processing.
   */
  public static String stringToJava(String javaStr, boolean alterLF)
  {
    if (javaStr != null)
    {
      StringBuffer sb = new StringBuffer(javaStr.length());

      for (int i = 0, length = javaStr.length(); i < length; i++)
      {
        char c = javaStr.charAt(i);

        if (c == '\\')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '\'')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '"')
          sb.append(a.a("")); //$NON-NLS-1$
        else if (c == '\n')
        {
          if (!alterLF)
            sb.append(a.a("")); //$NON-NLS-1$
          else
            sb.append(a.a("")); //$NON-NLS-1$
        }
        else if (c == '\r')
        {}
        else
          sb.append(c);
      }

      return sb.toString();
    }

    return ""; //$NON-NLS-1$
  }

  public static String exec2(String cmd) throws Exception
  {
    return WebrunShell.exec2(cmd);
  }

  /**
   * Converts both '\' and '/' to the local separator, so mixed input like "a\b/c" ends up with a
   * single separator style.
   */
  public static String adjustPath(String path)
  {
    path = path.replace('\\', File.separatorChar);
    path = path.replace('/', File.separatorChar);
    return path;
  }

  /**
   * Concatenates str the given number of times; zero or negative counts give an empty result.
   */
  public static String stringRepeat(String str, int times)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < times; i++)
      sb.append(str);

    return sb.toString();
  }

  /**
   * Walks the keys in the map's own iteration order and writes key, keyValueSeparator and value,
   * with entrySeparator only between entries.
   */
  public static String mapToString(Map<?, ?> map, String keyValueSeparator, String entrySeparator)
  {
    Object[] chaves = map.keySet().toArray();
    StringBuffer retorno = new StringBuffer();

    for (int i = 0; i < chaves.length; i++)
    {
      Object key = chaves[i];
      retorno.append(key).append(keyValueSeparator).append(map.get(key));

      if (i != (chaves.length - 1))
        retorno.append(entrySeparator);
    }

    return retorno.toString();
  }

  /**
   * Copies source over dest, creating the parent folders. In the finally block, dest gets the
   * source's modification time, even when copying failed; copyFolderTo relies on that copied time
   * to recognize unchanged files. Null arguments do nothing.
   */
  public static void copyFileTo(File source, File dest) throws Exception
  {
    if (source == null || dest == null)
      return;

    if (!dest.exists())
    {
      //cria a estrutura de subdiretorios informada
      dest.getParentFile().mkdirs();
    }

    InputStream in = null;
    OutputStream out = null;

    try
    {
      in = new FileInputStream(source);
      out = new FileOutputStream(dest);

      //cria a estrutura de subdiretorios informada
      dest.getParentFile().mkdirs();

      byte[] buf = new byte[1024];
      int len;

      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
      if (out != null)
      {
        out.close();
      }

      dest.setLastModified(source.lastModified());
    }
  }

  public static boolean isSQLTime(int type)
  {
    return type == Types.TIME;
  }

  /**
   * Reads the response line by line with the platform default charset. readLine drops line breaks
   * and none are added back, so a multi-line body comes back as one line.
   */
  public static String getURL(String url, String username, long timeout, String password, String domain) throws Exception
  {
    StringBuffer requestOutput = new StringBuffer();

    DataInputStream input = null;
    BufferedReader reader = null;

    String line;

    try
    {
      input = new DataInputStream(getURLInputStream(url, username, timeout, password, domain));

      reader = new BufferedReader(new InputStreamReader(input));

      while ((line = reader.readLine()) != null)
      {
        requestOutput.append(line);
      }
    }
    finally
    {
      if (input != null)
        input.close();

      if (reader != null)
        reader.close();
    }

    return requestOutput.toString();
  }
    
  /**
   * Missing files give 1 January 1970 00:00:00 in the default time zone. Calendar.set leaves the
   * millisecond field at the current time's value, so this fallback can carry up to 999 ms.
   */
  public static Date getLastModifiedDate(File file) throws Exception
  {
    Calendar cal = Calendar.getInstance();
    if (file != null && file.exists())
      cal.setTimeInMillis(file.lastModified());
    else
      cal.set(1970, 0, 1, 0, 0, 0);
    
    return cal.getTime();
  }

  /**
   * Re-encodes from Settings.CHARSET to the literal charset, with the same untouched cases and
   * fallback as fromBASEtoUTF.
   */
  public static String fromBASEtoISO(String strToConvert)
  { //Converter de (ISO ou UTF) para ISO
    String stringReturn = null;
    if (Settings.CHARSET.equals(""))
      return strToConvert;
    if ((null != strToConvert) && (!strToConvert.equals("")))
      try
      {
        stringReturn = changeStringCharset(strToConvert, Settings.CHARSET, "");
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage()); //$NON-NLS-1$
        stringReturn = strToConvert;
      }
    else
      stringReturn = strToConvert;

    return stringReturn;
  }

  /**
   * The search text is matched literally through Pattern.LITERAL, but the replacement still goes
   * through replaceAll, where '$' and '\' have special meaning.
   */
  public static String fixPath(String path)
  {
    Pattern caminho = Pattern.compile(a.a(""), Pattern.LITERAL); //$NON-NLS-1$
    Matcher m = caminho.matcher(path);
    if (m.find())
    {
      return m.replaceAll(a.a("")); //$NON-NLS-1$
    }
    return path;
  }

  public static boolean isDotNetPlatform()
  {
    return platform() == DOTNET;
  }

  /**
   * Splits a version string, renders each part with fix4Zeros, concatenates the parts and parses
   * the result as a long. A non-numeric part, or a result too long for a long, throws
   * NumberFormatException.
   */
  public static long convertVersion(String theCode)
  {
    long result = 0;

    String partsInt[] = theCode.split(a.a("")); //$NON-NLS-1$
    String strRes = ""; //$NON-NLS-1$

    for (int i = 0; i < partsInt.length; i++)
    {
      strRes += fix4Zeros(partsInt[i]);
    }

    result = Long.parseLong(strRes);

    return result;
  }

  /**
   * Re-encodes from the literal charset to Settings.CHARSET, the reverse of fromBASEtoUTF.
   */
  public static String fromUTFtoBASE(String strToConvert)
  { //Converter de UTF para (ISO ou UTF)
    String stringReturn = null;
    if (Settings.CHARSET.equals(""))
      return strToConvert;
    if ((null != strToConvert) && (!strToConvert.equals("")))
      try
      {
        stringReturn = changeStringCharset(strToConvert, "", Settings.CHARSET);
      }
      catch (UnsupportedEncodingException e)
      {
        System.out.println(a.a("") + e.getMessage()); //$NON-NLS-1$
        stringReturn = strToConvert;
      }
    else
      stringReturn = strToConvert;

    return stringReturn;
  }

  public static String getURLContent(String url) throws Exception
  {
    return getURL(url, null, 0L, null, null);
  }
    
  /**
   * Reads the whole file into memory and returns it Base64-encoded.
   */
  public static String getBase64File(String arquivo) throws Exception
  {
    return Base64Encoder.encode(getBytesFromFile(arquivo));
  }

  /**
   * Replaces the value of the first entry for key: the value starts right after start + key +
   * middle and ends at the next final marker, which is kept.
   */
  public static String replaceCompositeValue(String path, String key, String value)
  {
    String sI = startCompositeValue + key + middleCompositeValue;
    int start = path.indexOf(sI) + sI.length();
    int end = path.indexOf(finalCompositeValue, start);
    return path = path.substring(0, start) + value + path.substring(end);
  }

  /**
   * Verifica se o nome do arquivo informado possui a extensao indicada.
   *
   * @param file
   *          - Arquivo
   * @param extension
   *          - Extensao do Arquivo
   * @return boolean
   */
  public static boolean extensionIS(File file, String extension)
  {
    // Tests only the file's name, not its folders.
    if (file == null)
      return false;
    
    return extensionIS(file.getName(), extension);
  }
  
  /**
   * Envia o conteudo de um arquivo na resposta HTTP.
   *
   * @param request
   *          HttpServletRequest origem da chamada
   * @param response
   *          HttpServletResponse origem da chamada
   * @param filePath
   *          arquivo a ser enviado
   */
  public static void forwardResource(HttpServletRequest request, HttpServletResponse response, File filePath) throws Exception
  {
    // Sends a file as the HTTP response. The headers describe the file derived from the decoded
    // request URL under WFRConfig.dir(), with the context path removed by replaceFirst, so it is
    // treated as a regex. They are: the content type from the name's last segment, the
    // last-modified date in US-English format, a value from the absolute hashCode of that file,
    // and two fixed headers. The body streams filePath. I/O errors are logged, and the response
    // stream is flushed but left for the container to close.
    SimpleDateFormat httpDate = new SimpleDateFormat(a.a(""), Locale.US); //$NON-NLS-1$

    URL url = new URL(URLDecoder.decode(request.getRequestURL().toString(), "")); //$NON-NLS-1$
    
    String fileName = url.getFile().toLowerCase().substring(url.getFile().toLowerCase().lastIndexOf(a.a("")) + 1); //$NON-NLS-1$
    
    File file = new File(WFRConfig.dir() + url.getFile().replaceFirst(request.getContextPath(), "")); //$NON-NLS-1$
    
    response.addHeader(a.a(""), getContentType(fileName)); //$NON-NLS-1$
    response.addHeader(a.a(""), httpDate.format(new Date(file.lastModified()))); //$NON-NLS-1$
    response.addHeader(a.a(""), String.valueOf(Math.abs(file.hashCode()))); //$NON-NLS-1$
    response.addHeader(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    response.addHeader(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

    InputStream in = null;
    OutputStream out = null;

    try
    {
      in = new FileInputStream(filePath);

      out = response.getOutputStream();

      int len = 0;
      byte[] buf = new byte[1024];

      while ((len = in.read(buf)) >= 0)
      {
        out.write(buf, 0, len);
      }

      out.flush();
    }
    catch (IOException ioe)
    {
      logger.error("", "", ioe);
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
    }
  }
  
  /**
   * Only tests whether an embedded user message is present, without extracting it.
   */
  public static boolean isPipeUserErrorMessage(String errorMessage)
  {
    if (errorMessage == null)
      return false;
    
    Matcher matcher = USER_ERROR_MESSAGE_PATTERN.matcher(errorMessage);
    return matcher.find();
  }
    
  /**
   * Fills the public fields of a new HTMLError; nothing is formatted until the error is rendered.
   */
  public static HTMLError formatHTMLError(Exception e, WFRComponent component,
      WFRForm form)
  {
    HTMLError error = new HTMLError();
    error.COMPONENT = component;
    error.FORM = form;
    error.EXCEPTION = e;
    return error;
  }

  public static String formatDate(Date date)
  {
    Resources resources = Resources.getThreadResources();
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(resources.getDatePattern());
    return sdf.format(date);
  }

  /**
   * Reverses in place: input2 is the same buffer as input1, so swapping position i with length - i
   * - 1 over the first half reverses it. "abcde" gives "edcba", and the middle character stays
   * put.
   */
  public static String invert(String text) 
  {
    StringBuffer input1 = new StringBuffer(text);
    StringBuffer input2 = input1;
    int length = input1.length();
    for(int i=0; i < (length/2); i++) {
             char c = input1.charAt(i);
             input2.setCharAt(i, input1.charAt(length - i - 1));
             input2.setCharAt(length - i - 1, c);
    }

    return input2.toString();
  }

  /**
   * Returns the hash column of the first row for the rule, or the literal when there is no row.
   */
  public static String getRuleHash(String regra, DBConnection conn) throws Exception
  {
    String hash = ""; //$NON-NLS-1$
    ResultSet rs = conn.getResultSetParameterized(a.a(""),
                                                  regra); //$NON-NLS-1$
    if (rs.next())
      hash = rs.getString(a.a("")); //$NON-NLS-1$

    return hash;
  }
  
  /**
   * Creates the whole path as folders when it does not exist, even if the name looks like a file.
   */
  public static File getDir(String arquivo)
  {
    File f = new File(arquivo);
    
    if (!f.exists())
      f.mkdirs();
    
    return f;
  }

  /**
   * Lists only plain files, sorted by name in case-sensitive String order; a missing or unreadable
   * folder gives an empty list.
   */
  public static List<String> getDirList(String folder)
  {
    List<String> retorno = new ArrayList<String>();
    File[] files = new File(folder).listFiles();

    if (files != null)
    {
      for (File file : files)
      {
        if (file.isFile())
          retorno.add(file.getName());
      }
    }

    Collections.sort(retorno);
    return retorno;
  }
  
  /**
   * Blank input gives the config folder plus a separator. Text matching the first pattern gets a
   * separator appended. Text matching the second pattern is returned as an absolute path, and
   * anything else is placed under WFRConfig.dir().
   */
  public static String getAbsoluteFolder(String folder)
  {
    if (folder == null || folder.trim().length() == 0)
      return WFRConfig.dir() + File.separator;
    
    folder = folder.trim();
    
    if (folder.matches(a.a("")))
      folder = folder + File.separator;
    
    if (folder.matches(a.a("")))
      return folder;
    else
      return WFRConfig.dir() + File.separator + folder;
  }
  
  /**
   * Converts one line of Delphi string syntax. Each apostrophe toggles the in-quote state. Outside
   * quotes, '#' followed by digits is replaced by the character with that code, so #65 becomes
   * 'A'. Three regex rewrites then finish the conversion. Null, or the literal, is replaced by the
   * literal.
   */
  public static String delphiStringToJavaStringSingleLine(String original)
  {
    boolean dentroAspas = false;

    if (original == null || original.equals(a.a("")))
      original = "";

    for (int i = 0; i < original.length(); i++)
    {
      if (original.charAt(i) == '\'')
        dentroAspas = !dentroAspas;

      if (!dentroAspas && original.charAt(i) == '#')
      {
        int j = i + 1;
        // isNumeric(String) checks one digit at a time; the scan also stops at a space or at the
        // end of the line.
        String codigo = "";

        // le os digitos que seguem o '#'
        while (j < original.length() && original.charAt(j) != ' ' && isNumeric(String.valueOf(original.charAt(j))))
        {
          codigo += original.charAt(j);
          j++;
        }

        if (codigo.length() > 0)
        {
          // The decoded character replaces the '#' and its digits. The loop continues after the
          // inserted character, so it is never inspected again.
          original = original.substring(0, i) + ((char) Integer.parseInt(codigo)) + original.substring(j, original.length());
        }
      }
    }

    String jStr = new String(original);

    jStr = jStr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    jStr = jStr.replaceAll(a.a(""), ""); //$NON-NLS-1$
    jStr = jStr.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

    return jStr;
  }
  
  /**
   * Splits on newlines, trims each line, applies two regex removals and the single-line
   * conversion, and joins the results without any separator.
   */
  public static String delphiStringToJavaString(String original)
  {
    StringBuilder retorno = new StringBuilder();

    if (original != null && original.length() > 0)
    {

      String saada[] = original.split("\n"); //$NON-NLS-1$
      for (String s : saada)
      {
        //retira os espacos desnecessarios
        s = s.trim();
        s = s.replaceAll(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
        s = s.replaceAll(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$

        s = delphiStringToJavaStringSingleLine(s);

        retorno.append(s);
      }

    }

    return retorno.toString();
  }

  /**
   * XORs the caller's array in place with the cycling key and returns that same array, so the
   * input is changed; running the result through it again restores the original bytes.
   */
  public static byte[] fileDescrypt(byte[] encrypted) throws Exception
  {

    byte key[] = a.a("").getBytes(); //$NON-NLS-1$
    int j = -1;

    for (int i = 0; i < encrypted.length; i++)
    {

      j++;
      if (j >= key.length)
        j = 0;

      encrypted[i] ^= key[j];
    }

    return encrypted;
  }

  /**
   * Message-only fragment: the escaped text between the literals, with no stack trace.
   */
  public static String getInteractionErrorMessage(String erro)
  {
    StringBuilder builder = new StringBuilder();

    builder.append(
        a.a("") + stringToJs(erro) + a.a("")).append(a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

    return builder.toString();
  }

  /**
   * Requires both precision and scale to be above zero, so NUMERIC(10,0) is false here.
   */
  public static boolean isSQLNumeric(int type, int precision, int scale)
  {
    if (((type == Types.DECIMAL) || (type == Types.NUMERIC)) && (precision > 0) && (scale > 0))
      return true;
    else
      return false;
  }

  /**
   * Backslashes become '/' before the two placeholder rewrites, giving the path one separator
   * style. The config folder is converted the same way because it is used as a replaceAll
   * replacement, where a backslash is an escape character.
   */
  public static String adjustReportDir(String path)
  {
    if (path != null && path.length() > 0)
    {
      path = path.replace('\\', '/');
      path = path.replaceAll(a.a(""), WFRConfig.dir().replace('\\', '/')); //$NON-NLS-1$
      path = path.replaceAll(a.a(""), WFRConfig.drive()); //$NON-NLS-1$
    }

    return path;
  }

  public static void compileFile(String nameJavaFile, String nameClass) throws Exception
  {
    compileFile(new String[] { nameJavaFile }, nameClass, null);
  }

  /**
   * Collects classpath entries for a class. First comes its code-source location, decoded and
   * stripped of OS-specific prefixes. Then come the URLs its class loader reports, through a
   * public no-argument method named by the literal when the loader has one, or through
   * URLClassLoader.getURLs. When that yields nothing, the context class loader is asked. Each
   * entry is followed by the path separator. Errors are logged; a failure in the second part
   * returns the literal.
   */
  public static String getClassPathFromClass(Class<?> cls)
  {
    try
    {
      String path = null;

      try
      {
        ProtectionDomain domain;
        CodeSource src;

        if (((domain = cls.getProtectionDomain()) != null) && ((src = domain.getCodeSource()) != null))
        {
          URL jar = src.getLocation();
          path = jar.toString();

          // Vê qual o tipo de sistema operacional onde está sendo
          // executado o código
          boolean isWin = false;

          if (isWindows())
            isWin = true;

          path = URLDecoder.decode(path, ""); //$NON-NLS-1$

          // seta o path para trabalhar corretamente no proprio sistema
          if (isWin)
          {
            path = path.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            path = path.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
          }
          else
          {
            path = path.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            path = path.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
      catch (Throwable e)
      {
        logger.error(e);
      }

      StringBuilder resultPath = new StringBuilder();

      if (path != null && path.length() > 0)
        resultPath.append(path).append(File.pathSeparatorChar);

      if (cls != null)
      {
        URL[] urls = new URL[] {};

        ClassLoader loader;
        if ((loader = cls.getClassLoader()) == null)
          loader = Thread.currentThread().getContextClassLoader();

        if (getMethod(loader, a.a("")) != null) //$NON-NLS-1$
          urls = (URL[]) getMethod(loader, a.a("")).invoke(loader); //$NON-NLS-1$
        else
        {
          if (loader instanceof URLClassLoader)
          {
            urls = ((URLClassLoader) loader).getURLs();
          }
        }

        if (urls.length == 0)
        {
          loader = Thread.currentThread().getContextClassLoader();
          if (loader instanceof URLClassLoader)
          {
            urls = ((URLClassLoader) loader).getURLs();
          }
        }

        // Adiciona cada um dos pathes do Array de URLs na variavel path
        for (URL url1 : urls)
        {
          String url = url1.toString();
          url = URLDecoder.decode(url, ""); //$NON-NLS-1$

          if (isWindows())
          {
            url = url.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            url = url.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
          }
          else
          {
            url = url.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
            url = url.replace(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
          }

          resultPath.append(url).append(File.pathSeparatorChar);
        }
      }

      return resultPath.toString();
    }
    catch (Exception e)
    {
      logger.error(e);
      return ""; //$NON-NLS-1$
    }
  }

  public static void exec(String comandos)
  {
    WebrunShell.exec(comandos);
  }

  /**
   * A WebrunException renders itself. Other errors fill WebrunException.XML_ERROR with the
   * XML-escaped message and a plain-text stack trace. Without resources, the current thread's are
   * used.
   */
  public static String exceptionToXML(Throwable ex, Resources resources)
  {
    if (resources == null)
      resources = Resources.getThreadResources();
    
    if (ex instanceof WebrunException)
    {
      return ((WebrunException) ex).toXML(resources);
    }
    else
    {
      String msg = stringToXMLString(getExceptionMessage(ex, resources, false));
      String detail = stringToXMLString(getStackTrace(ex, resources, false));
      
      return formatMessage(WebrunException.XML_ERROR.toString(), a.a(""), msg, detail);
    }
  }

  /**
   * Splits a command line on spaces while keeping double-quoted parts together: cmd "a b" c gives
   * [cmd, a b, c]. A closing quote always ends a token, so an empty quoted pair yields an empty
   * token. A quote inside a word continues it: ab"c d" gives the single token abc d. Blank input
   * gives an immutable empty list.
   */
  public static List<String> commandToList(String comandos)
  {
    if (comandos == null || comandos.trim().length() == 0)
      return Collections.emptyList();
    
    ArrayList<String> retorno = new ArrayList<String>();

    String currToken = ""; //$NON-NLS-1$
    boolean emAspas = false;
    boolean ehNecessario = false;

    for (int i = 0, length = comandos.length(); i < length; i++)
    {
      char c = comandos.charAt(i);

      if (c == '"')
      {
        if (!emAspas)
        {
          emAspas = true;
          ehNecessario = true;
        }
        else
        {
          retorno.add(currToken);

          emAspas = false;
          ehNecessario = false;

          currToken = ""; //$NON-NLS-1$
        }
      }
      else
      {
        if (!ehNecessario)
          ehNecessario = true;

        if (ehNecessario && (emAspas || (c != ' ')))
          currToken += c;

        if (ehNecessario && c == ' ' && !emAspas)
        {
          if (currToken.length() > 0)
            retorno.add(currToken);

          ehNecessario = false;
          currToken = ""; //$NON-NLS-1$
        }
      }
    }

    if (currToken.length() > 0)
      retorno.add(currToken);

    retorno.trimToSize();

    return retorno;
  }

  /**
   * Passes copiarDiferente as true, so files missing at the destination are copied, and existing
   * ones are replaced when their size or modification-time signature differs.
   */
  public static void copyIfNotExistsFolderTo(File origem, File destDir, boolean copiarRoot)
  {
    copyFolderTo(origem, destDir, copiarRoot, true);
  }

  /**
   * Looks up a public no-argument method by name, inherited ones included; any failure returns
   * null.
   */
  public static Method getMethod(Object obj, String method)
  {
    try
    {
      return obj.getClass().getMethod(method);
    }
    catch (Exception e)
    {
      return null;
    }

  }

  /**
   * Strings of two or more characters are returned unchanged; shorter ones go through the two
   * literal branches.
   */
  public static String fix2Zeros(String str)
  {
    if (str.length() == 0)
      return a.a(""); //$NON-NLS-1$
    else if (str.length() == 1)
      return "" + str; //$NON-NLS-1$
    else
      return str;
  }

  /**
   * Stores the trimmed code; a null or blank code sets no cookie.
   */
  public static void setWebrunSelectedSystemCookie(HttpServletResponse response, String systemCode)
  {
    if ((systemCode != null) && systemCode.trim().length() > 0)
    {
      setCookie(response, WEBRUN_SELECTED_SYSTEM_COOKIE, systemCode.trim(), a.a(""));
    }
  }

  public static String getWebrunSelectedSystemCookie(HttpServletRequest request)
  {
    return getCookie(request, WEBRUN_SELECTED_SYSTEM_COOKIE);
  }

  /**
   * Writes the page wrapper, the script error fragment with the handled message, and the closing
   * lines; write errors are swallowed.
   */
  public static void showException(JspWriter out, Exception e, Resources resources, WFRForm form, ApplicationResources applicationResources)
  {
    if (e != null)
    {
      String erro = handleUserErrorMessage(e, resources, form, applicationResources);

      try
      {
        out.println(a.a("") + JS.getPath(a.a("")) + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        out.println(""); //$NON-NLS-1$
        out.println(a.a("")); //$NON-NLS-1$
        out.println(getInteractionErrorMessage(erro, e, resources));
        out.println(a.a("")); //$NON-NLS-1$
        out.println(""); //$NON-NLS-1$
      }
      catch (Exception e2)
      {
      }
    }
  }

  /**
   * Gives the error its resources before its toString is used as the message text.
   */
  public static String getInteractionErrorMessage(HTMLError htmlError,
      Resources resources)
  {
    htmlError.setResources(resources);
    return getInteractionErrorMessage(htmlError.toString(), htmlError.EXCEPTION, resources);
  }
  
  /**
   * Compiles into the class folder.
   */
  public static void compileFile(String[] nameJavaFile, String nameClass, String compiler) throws Exception
  {
    compileFile(nameJavaFile, nameClass, compiler, classFolder());
  }

  /**
   * True when the bridge file for the report exists under the system's folder in the reports
   * directory.
   */
  public static boolean reportHasBridge(WFRSystem sys, String reportName)
  {
    return (new File(WFRConfig.reportsDir() + a.a("") + sys.getCode() + a.a("") + reportName + a.a(""))).exists(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Integer.parseInt decides: "12.5" and "99999999999" (beyond the int range) give false, and so
   * does null, for which parseInt throws NumberFormatException.
   */
  public static boolean isNumeric(String str)
  {
    try
    {
      Integer.parseInt(str);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * True when checked is intrtf itself or a subclass or implementation of it.
   */
  public static boolean implementsOrExtends(Class<?> checked, Class<?> intrtf)
  {
    return (intrtf.isAssignableFrom(checked));
  }

  public static String date()
  {
    Resources resources = Resources.getThreadResources();
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(resources.getDatePattern());
    return sdf.format(new Date());
  }

  /**
   * Reuses the admin interface stored in the session. When it is missing, one is created with the
   * request's resources and the session timeout is set to 3600 seconds. Any exception from the
   * access check is logged and turned into false; otherwise the result is true.
   */
  public static boolean checkJSPAccess(HttpServletRequest request, Writer out) throws Exception
  {
    boolean access = true;
    HTMLAdminInterface adminInterface = null;
    
    try
    {
      adminInterface = (HTMLAdminInterface) request.getSession().getAttribute(a.a(""));
      
      if (adminInterface == null)
      {
        Resources resources = Resources.getInstance(request);
        adminInterface = new HTMLAdminInterface(resources);
        request.getSession().setAttribute(a.a(""), adminInterface);
        request.getSession().setMaxInactiveInterval(3600);
      }
      
      adminInterface.checkJSPAccess(out);
    }
    catch (Exception e)
    {
      access = false;
      logger.error("", "", e.getMessage(), e);
    }
    
    return access;
  }

  /**
   * Trims the text and compares it with a fixed set of literals, case-insensitively except for the
   * first; null is false.
   */
  public static boolean stringToBoolean(String str)
  {
    if (str == null)
      return false;
    
    str = str.trim();
    
    return ((str.equals("")) || (str.equalsIgnoreCase("")) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase("")) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))) || (str.equalsIgnoreCase(a.a(""))));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
  }

  public static boolean isJavaPlatform()
  {
    return platform() == JAVA;
  }

  public static String platformName()
  {
    if (platform() == JAVA)
      return a.a(""); //$NON-NLS-1$
    else
      return a.a(""); //$NON-NLS-1$
      
  }

  /**
   * Rewrites a grid expression to use component codes. After an initial regex rewrite,
   * LogicalExpression's variable names are replaced by the code of the first component bound to
   * that field; parse errors are ignored so that the later passes still run. Component names, then
   * descriptions (or the joined field list when a component has none), are replaced the same way,
   * and eight regex rewrites finish the job. Names and descriptions go into the patterns unquoted.
   */
  public static String translateExpressionForGrid(String expression, WFRForm form)
  {
    expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    if (expression.length() > 0)
    {
      try
      {
        LogicalExpression le = new LogicalExpression(expression);
        
        for (int i = 0; i < le.variableNames().length; i++)
        {
          List<WFRComponent> listComp = form.getComponentsByField(le.variableNames()[i]);
          
          if ((listComp != null) && (listComp.size() > 0))
          {
            WFRComponent comp = listComp.get(0);
            expression = expression.replaceAll(le.variableNames()[i], a.a("") + comp.getCode() + a.a(""));
          }
        }
      }
      catch (Exception e)
      {
      }
      
      for (WFRComponent comp : form.getAllComponents())
      {
        expression = expression.replaceAll(a.a("") + comp.getName() + a.a(""), a.a("") + comp.getCode() + a.a(""));
      }
      
      for (WFRComponent comp : form.getAllComponents())
      {
        if (comp.getDescription().length() > 0)
        {
          expression = expression.replaceAll(a.a("") + comp.getDescription() + a.a(""), a.a("") + comp.getCode() + a.a(""));
        }
        else
        {
          String str = ""; //$NON-NLS-1$
          for (String field : comp.getFields())
          {
            if (str.length() > 0)
              str += a.a("")+field; //$NON-NLS-1$
            else
              str = field;
          }
          
          expression = expression.replaceAll(a.a("") + str + a.a(""), a.a("") + comp.getCode() + a.a(""));
        }
      }
      
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll("", a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
      expression = expression.replaceAll(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return expression;
  }

  /**
   * XML variant of stringToHTMLString: a newline stays a newline, and a carriage return is
   * replaced.
   */
  public static String stringToXMLString(String str)
  {
    StringBuffer sb = new StringBuffer();
    
    if (str != null)
    {
      int len = str.length();
      
      for (int i = 0; i < len; i++)
      {
        char c = str.charAt(i);
        switch (c)
        {
          case '<':
            sb.append(a.a("")); //$NON-NLS-1$
            break;
            
          case '>':
            sb.append(a.a("")); //$NON-NLS-1$
            break;
            
          case '&':
            sb.append(a.a("")); //$NON-NLS-1$
            break;
            
          case '"':
            sb.append(a.a("")); //$NON-NLS-1$
            break;
            
          case ' ':
            sb.append(' ');
            break;
            
          case '\n':
            sb.append("\n");
            break;
            
          case '\r':
            sb.append(a.a(""));
            break;
            
          default:
            int code = 0xFFFF & c;
            if (code < 0xA0)
              sb.append(c);
            else
            {
              sb.append(a.a(""));
              sb.append(new Integer(code).toString());
              sb.append(';');
            }
        }
      }
    }
    
    return sb.toString();
  }

  /**
   * Verifies the captcha with the private key from the config. An invalid answer throws
   * WFRUserNotLogged with a message chosen by the error code, and unknown codes get the generic
   * captcha message.
   */
  public static void checkLoginReCaptcha(HttpServletRequest request) throws WFRUserNotLogged
  {
    String ppcaptcha = WFRConfig.config().get(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    ReCaptchaResponse reCaptchaResponse = getReCaptchaResponse(request, ppcaptcha);
    
    if (reCaptchaResponse.isValid() == false)
    {
      String error = reCaptchaResponse.getErrorMessage();

      if (a.a("").equals(error))
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
      else if (a.a("").equals(error))
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_CHALLENGE);
      else if (a.a("").equals(error))
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA_PRIVATE_KEY);
      else
        throw new WFRUserNotLogged(ExceptionMessage.ERROR_INCORRECT_CAPTCHA);
    }
  }

  /**
   * Combines File.hashCode and the modification time as text, then removes the regex matches, so
   * the value changes whenever the file is modified.
   */
  public static String hashCode(String fileName)
  {
    File file = new File(fileName);
    return (file.hashCode() + "" + file.lastModified()).replaceAll(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Decodes Base64 into a String; null or empty input gives null.
   */
  public static String getStringFromBase64(String str)
  {
    String retorno = null;

    if ((str != null) && (str.length() > 0))
      retorno = Base64Decoder.decode(str);

    return retorno;
  }

  /**
   * Looks up the lower-cased extension; a null or unknown extension gives the default literal.
   */
  public static String getContentType(String extension)
  {
    String key = (extension != null) ? extension.toLowerCase() : null;

    if (contentType.containsKey(key))
      return contentType.get(key);

    return a.a(""); //$NON-NLS-1$
  }

  public static String getStackTrace(Throwable e, Resources resources)
  {
    return getStackTrace(e, resources, true);
  }

  /**
   * Formats the stack trace of e and of up to 10 causes, each introduced by a localized label,
   * with html choosing the separators. A cause that is its own cause stops the walk. A null
   * throwable gives null.
   */
  public static String getStackTrace(Throwable e, Resources resources, boolean html)
  {
    final int maxCauses = 10;
    StringBuilder builder = null;

    if (e != null)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);

      builder = new StringBuilder();
      builder.append(html ? a.a("") : "").append(resources.getString(ExceptionMessage.LABEL_GENERATED_EXCEPTION)).append("").append(html ? a.a("") : "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      builder.append(sw.getBuffer().toString().trim());

      Throwable cause = e.getCause();
      // The pre-increment test caps the walk: a chain 12 causes deep prints only the first 10.
      int count = 0;

      // percorre as causas, limitado a maxCauses niveis
      while (cause != null && ++count <= maxCauses)
      {
        StringWriter causeWriter = new StringWriter();
        PrintWriter causePrinter = new PrintWriter(causeWriter);
        cause.printStackTrace(causePrinter);

        builder.append(html ? a.a("") : a.a("")).append(resources.getString(ExceptionMessage.LABEL_CAUSE)).append("").append(html ? a.a("") : "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        builder.append(causeWriter.getBuffer().toString().trim());

        if (cause == cause.getCause())
          cause = null;
        else
          cause = cause.getCause();
      }
    }

    return builder == null ? null : builder.toString();
  }

  /**
   * Inflates gzip bytes fully into memory and decodes them with the platform default charset;
   * input that is not gzip throws IOException.
   */
  public static String uncompressing(byte[] bytes) throws IOException
  {
    GZIPInputStream gzipInputStream = null;
    ByteArrayOutputStream outputStream = null;

    try
    {
      gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
      outputStream = new ByteArrayOutputStream();

      byte[] buf = new byte[1024];
      int len;
      while ((len = gzipInputStream.read(buf)) > 0)
      {
        outputStream.write(buf, 0, len);
      }
    }
    finally
    {
      if (gzipInputStream != null)
        gzipInputStream.close();

      if (outputStream != null)
        outputStream.close();
    }

    if (outputStream == null)
      return null;

    return new String(outputStream.toByteArray());
  }

  /**
   * Copies the binary column of the first matching gallery row into file, creating parent folders
   * first; without a row, or with a null column, the file is not touched.
   */
  public static void writeImageFromGalery(DBConnection conn, String imageCode, File file) throws Exception
  {
    ResultSet rs = null;

    try
    {
      rs = conn.getResultSet(a.a("") + imageCode + a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

      if (rs.next())
      {
        InputStream in = null;
        OutputStream out = null;

        try
        {
          in = rs.getBinaryStream(a.a("")); //$NON-NLS-1$

          if (in != null)
          {
            int total = 0;

            if (file.getParentFile() != null)
              file.getParentFile().mkdirs();

            out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len = 0;

            while ((len = in.read(buf)) >= 0)
            {
              out.write(buf, 0, len);
              total += len;
            }
          }
        }
        finally
        {
          if (in != null)
            in.close();

          if (out != null)
            out.close();
        }
      }
    }
    finally
    {
      DBConnection.close(rs);
    }
  }

  /**
   * Writes the rows of rs into a new DBF file through a JDBC driver loaded by class name. Any
   * existing file is deleted first. The table is named after the upper-cased file name minus its
   * first regex match, and each column takes its name and its getDBFType type. The do-while writes
   * the current row before calling next(), so rs must already be positioned on its first row.
   */
  public static void exportResultSetToDBF(ResultSet rs, String fileName) throws Exception
  {
    fileName = fileName.replace('\\', File.separatorChar).replace('/', File.separatorChar);

    Class.forName(a.a("")); //$NON-NLS-1$

    File file = new File(fileName);
    new File(file.getParent()).mkdirs();

    String tableName = file.getName();

    if (file.exists())
      file.delete();

    tableName = tableName.toUpperCase().replaceFirst(a.a(""), ""); //$NON-NLS-1$ //$NON-NLS-2$

    Properties props = new Properties();
    props.setProperty(a.a(""), a.a("")); //$NON-NLS-1$ //$NON-NLS-2$

    Connection dbfConn;

    if (isLinux())
      dbfConn = DriverManager.getConnection(a.a("") + file.getParent(), props); //$NON-NLS-1$
    else
      dbfConn = DriverManager.getConnection(a.a("") + file.getParent(), props); //$NON-NLS-1$

    String sql = a.a("") + tableName + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$
    ResultSetMetaData rsmd = rs.getMetaData();

    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      sql += rsmd.getColumnName(i) + a.a("") + getDBFType(rs, i); //$NON-NLS-1$

      if (i != rsmd.getColumnCount())
        sql += a.a(""); //$NON-NLS-1$
    }

    sql += a.a(""); //$NON-NLS-1$

    Statement stmt = null;

    try
    {
      stmt = dbfConn.createStatement();
      stmt.executeUpdate(sql);
    }
    finally
    {
      DBConnection.close(stmt);
    }

    // grava a linha corrente e avanca ate o fim do ResultSet
    do
    {
      // Each row is inserted with its own statement and commit; a failing row is logged and
      // skipped, and the export goes on.
      try
      {
        String insert = a.a("") + tableName + a.a(""); //$NON-NLS-1$ //$NON-NLS-2$

        for (int i = 1; i <= rsmd.getColumnCount(); i++)
        {
          insert += a.a(""); //$NON-NLS-1$

          if (i != rsmd.getColumnCount())
            insert += a.a(""); //$NON-NLS-1$
        }

        insert += a.a(""); //$NON-NLS-1$

        PreparedStatement pStmt = null;

        try
        {
          pStmt = dbfConn.prepareStatement(insert);

          for (int i = 1; i <= rsmd.getColumnCount(); i++)
          {
            // Integer values go through setInt, and nulls through setNull with type code 0.
            if (rs.getObject(i) != null)
            {
              if (rs.getObject(i) instanceof Integer)
                pStmt.setInt(i, (Integer) rs.getObject(i));
              else
                pStmt.setObject(i, rs.getObject(i));
            }
            else
              pStmt.setNull(i, 0);
          }

          pStmt.execute();
          dbfConn.commit();
        }
        finally
        {
          DBConnection.close(pStmt);
        }
      }
      catch (Exception e)
      {
        logger.error("", "", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    while (rs.next());

    dbfConn.close();
  }

  public static boolean isDotNetSource(String source)
  {
    return source.matches(a.a("")); //$NON-NLS-1$
  }
  
  /**
   * Rebuilds the full URL: the request URL, then each parameter's name and first value. Each value
   * is converted by fromISOtoBASE and URL-encoded with Settings.CHARSET. The first parameter takes
   * one prefix literal and the rest take another.
   */
  public static String getURLTotal(HttpServletRequest request) throws Exception
  {
    String url = request.getRequestURL().toString();
    
    Enumeration<?> params = request.getParameterNames();
    
    StringBuffer stringParams = new StringBuffer();
    
    while (params.hasMoreElements())
    {
      if (stringParams.length() == 0)
        stringParams.append(a.a(""));
      else
        stringParams.append(a.a(""));
      
      String name = (String)params.nextElement();
      
      stringParams.append(name).append("").append(URLEncoder.encode(Functions.fromISOtoBASE(request.getParameter(name)),Settings.CHARSET));
    }
    
    return url + stringParams.toString();
  }
  
  /**
   * Efetua a comparação dos valores dos métodos para objetos especificados!
   *
   * @param obj1
   * @param obj2
   * @param methods
   *          - nome dos métodos a comparar
   * @return boolean
   * @throws Exception
   */
  public static <T> boolean compareObjects(T obj1, T obj2, boolean translateAccents, boolean ignoreCase,
                                           boolean removeSpaces,
                                           String... methods)
                                                             throws Exception
  {
    // Compares the values returned by the named public no-argument methods. Names already starting
    // with the prefix are used as given; others get the prefix plus firstToUpper, which
    // lower-cases the rest, so "userName" looks up prefix + "Username". A missing method throws.
    // Values are compared as toString after the chosen accent, case and trim steps. One null
    // result means unequal; two nulls pass. Identical references, including two nulls, are equal.
    if (obj1 == obj2)
      return true;
    else if (obj1 == null || obj2 == null || methods == null || methods.length == 0)
      return false;
    else
    {
      for (String method : methods)
      {
        java.lang.reflect.Method met1 = obj1.getClass().getMethod((method.startsWith(a.a("")) ? method : a.a("") + Functions.firstToUpper(method)), (Class[]) null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        java.lang.reflect.Method met2 = obj2.getClass().getMethod((method.startsWith(a.a("")) ? method : a.a("") + Functions.firstToUpper(method)), (Class[]) null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        Object ret1 = met1.invoke(obj1, (Object[]) null);
        Object ret2 = met2.invoke(obj2, (Object[]) null);

        if (ret1 != null && ret2 != null)
        {
          String ret1Str = ret1.toString();
          String ret2Str = ret2.toString();
          if (translateAccents)
          {
            ret1Str = Functions.translateAcentos(ret1Str);
            ret2Str = Functions.translateAcentos(ret2Str);
          }
          if (ignoreCase)
          {
            ret1Str = ret1Str.toUpperCase();
            ret2Str = ret2Str.toUpperCase();
          }
          if (removeSpaces)
          {
            ret1Str = ret1Str.trim();
            ret2Str = ret2Str.trim();
          }
          boolean equals = ret1Str.equals(ret2Str);
          if (!equals)
            return false;
        }
        else if (ret1 != ret2)
          return false;
      }

      return true;
    }
  }
  
  /**
   * Splits the language tag on the separator literal. One part gives a language-only Locale, two
   * add the country, and three or more use the first three as language, country and variant. Blank
   * input gives DEFAULT_LOCALE.
   */
  public static Locale getLocale(String idioma)
  {
    Locale locale = null;
    
    if (idioma != null && idioma.trim().length() > 0)
    {
      String temp[] = idioma.split(a.a("")); //$NON-NLS-1$
      
      if (temp.length == 1)
        locale = new Locale(temp[0], "", ""); //$NON-NLS-1$
      else
        if (temp.length == 2)
          locale = new Locale(temp[0], temp[1], ""); //$NON-NLS-1$
        else
          locale = new Locale(temp[0], temp[1], temp[2]);
    }
    else
      locale = Resources.DEFAULT_LOCALE;
    
    return locale;
  }
 
}
