/*
 * On Windows, downloads a native library archive, checks its CRC32, and unpacks its files into a
 * system directory. It then runs one fingerprint capture through HTMLDigitalCapture and hands the
 * results to the hosting page by evaluating JavaScript. init reads the locale and calls jbInit,
 * which extracts once, sets up skin and error texts, captures, reports success or failure to the
 * page and then calls destroy. download sets validNativeFiles and extractLib reads it, so files
 * are unpacked only when this run downloaded the archive and its checksum matched.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLDigitalCapture.DigitalCaptureCancelException;
import wfr.sys.HTMLInterface.HTMLDigitalCapture.DigitalCaptureErrors;
import wfr.sys.HTMLInterface.HTMLDigitalCapture.DigitalCaptureTimeoutException;

/**
 * 
 * Classe responsável por fazer a leitura de uma impressão digital biometrica e
 * usar os dados para um determinado fim. Faz uso da classe
 * HTMLDigitalCapture. Pode ser excetudada somente como classe Standalone ou
 * classe Applet.
 * 
 */
public class HTMLDigitalCaptureApplet extends Applet {
	/**
	 * Stays null unless the locale has at least two characters, but is passed to setSkinFileName
	 * either way.
	 */
	private String skinfilename;
	private static final long serialVersionUID = -5716181331803817715L;
	/**
	 * When true, getParameter(key, def) reads JVM system properties instead of applet parameters.
	 */
	boolean isStandalone = false;
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Set after the first jbInit, so later calls skip extractLib.
	 */
	private boolean extracted = false;

	/**
	 * Falls back to def when the source has no value for key.
	 */
	public String getParameter(String key, String def) {
		return isStandalone ? System.getProperty(key, def) : (getParameter(key) != null ? getParameter(key) : def);
	}

	private String locale = null;
	
	private HTMLDigitalCapture digitalCapture = null;

	/**
	 * Does nothing off Windows; otherwise downloads from the code base only when the archive file
	 * is absent.
	 */
	private void extractLib() throws Exception {
		if (isWindows()) 
		{
			(new File(System.getProperty(a.a(""))+a.a(""))).mkdirs();
			File f = new File(System.getProperty(a.a(""))+a.a(""));
			System.out.print(f.getAbsolutePath());
			System.out.println(a.a("") + f.exists());
			if (!f.exists()) {
				URL url = new URL(getCodeBase(), a.a(""));
				download(url.toString(), f.getPath());
			}
			// validNativeFiles is set only by download, so an archive already on disk from an
			// earlier run is not unpacked again here.
			if (validNativeFiles) {
				extract(f, winSystemDir());					
			}
		}
	}
	/**
	 * Writes each non-directory entry that resolves inside destinationDir and does not yet exist.
	 * Existing files are never overwritten. An exception on one entry is printed and the loop
	 * moves on to the next.
	 */
	private void extract(File jarFile, String destinationDir) throws Exception {
		JarFile jar = new JarFile(jarFile);
		// Canonical form makes the prefix test in isInsideDir compare like with like, with ".."
		// and links resolved.
		File baseDir = new File(destinationDir).getCanonicalFile();
		Enumeration<?> enumEntries = jar.entries();
		while (enumEntries.hasMoreElements()) {
			try {
				JarEntry file = (JarEntry) enumEntries.nextElement();
				if (!file.isDirectory()) {
					File f = new File(destinationDir, file.getName());
					// An entry such as "../x.dll" canonicalizes to a path outside baseDir and is
					// skipped.
					if (!isInsideDir(baseDir, f)) {
						continue;
					}
					System.out.print(f.getAbsolutePath());
					System.out.println(a.a("") + f.exists());
					if (!f.exists()) {
						InputStream is = null;
						OutputStream os = null;
						try {
							is = new BufferedInputStream(jar.getInputStream(file));
							os = new BufferedOutputStream(new FileOutputStream(f));
							byte[] buffer = new byte[2048];
							int nBytes;
							// read returns -1 at end of entry, which ends the copy.
							while ((nBytes = is.read(buffer)) > 0) {
								os.write(buffer, 0, nBytes);
							}
							os.flush();
						} finally {
							if (is != null) {
								is.close();
							}
							if (os != null) {
								os.close();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The trailing separator stops a sibling that shares the prefix from passing: with base
	 * "C:\lib", the path "C:\library\x" does not start with "C:\lib\".
	 */
	private static boolean isInsideDir(File baseDir, File f) throws IOException {
		String basePath = baseDir.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	public String getAppletInfo() {
		return a.a("");
	}

	/**
	 * No parameter descriptions are offered.
	 */
	public String[][] getParameterInfo() {
		return null;
	}

	/**
	 * All work, including download and capture, runs here; anything jbInit throws out is only
	 * printed.
	 */
	public void init() {
		locale = getParameter("");
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * codeBase holds the full URL of the archive, not a base. Copies it to filename in 32-byte
	 * chunks, then reads the written file back through a CRC32 stream and compares the result with
	 * the checksum field.
	 */
	private void download(String codeBase, String filename) throws Exception {
		OutputStream out = null;
		InputStream in = null;
		try {
			// 1. Download do arquivo de lib
			out = new FileOutputStream(new File(filename));
			URL url = new URL(codeBase);
			in = url.openStream();
			byte[] buffer = new byte[32];
			int numRead = -1;
			while ((numRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, numRead);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		}
		// 2. Validacao do checksum do arquivo de lib
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			CheckedInputStream checksum = new CheckedInputStream(fis, new CRC32());
			byte[] tempBuf = new byte[checksum.available()];
			// Reading through the CheckedInputStream feeds each byte read into the CRC32.
			checksum.read(tempBuf);
			validNativeFiles = this.checksum == checksum.getChecksum().getValue();
		} finally {
			fis.close();
			fis = null;
		}
	}
	/**
	 * Expected CRC32 of the downloaded archive.
	 */
	private long checksum = 1362068470L;
	private boolean validNativeFiles = false;

	/**
	 * If JSObject.getWindow fails, win stays null: results are then not sent to the page and
	 * failures show only as dialogs.
	 */
	private void jbInit() throws Exception {
		if (! extracted)
			extractLib();
		extracted = true;
		JSObject win = null;
		try {
			win = JSObject.getWindow(this);
		} catch (Exception e) {
		}
		try {
			// Built once per applet. Each error text comes from a parameter named by the error's
			// getValue, with a built-in default.
			if(digitalCapture == null){
				digitalCapture = new HTMLDigitalCapture(winSystemDir());
				// For example, locale "pt_BR" gives lang "pt".
				if(locale != null && locale.trim().length() >= 2){
					String lang = locale.trim().substring(0, 2);
					skinfilename = a.a("") + lang + a.a("");
				}
				digitalCapture.setSkinFileName(skinfilename);
				digitalCapture.addError(DigitalCaptureErrors.USER_CANCELLED_PROCESS, getParameter(DigitalCaptureErrors.USER_CANCELLED_PROCESS.getValue(), a.a("")));
				digitalCapture.addError(DigitalCaptureErrors.WAIT_TIME_IS_OVER, getParameter(DigitalCaptureErrors.WAIT_TIME_IS_OVER.getValue(), a.a("")));
				digitalCapture.addError(DigitalCaptureErrors.TRYING_SAVE_IMAGE, getParameter(DigitalCaptureErrors.TRYING_SAVE_IMAGE.getValue(), a.a("")));
				digitalCapture.addError(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED, getParameter(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(), a.a("")));
				digitalCapture.addError(DigitalCaptureErrors.DEVICE_INIT_FAILED, getParameter(DigitalCaptureErrors.DEVICE_INIT_FAILED.getValue(), a.a("")));
				digitalCapture.addError(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED, getParameter(DigitalCaptureErrors.FINGERPRINT_CATCH_FAILED.getValue(), a.a("")));
			}
			int identityCount = 1;
			String xml = "";
			// Default of 10000 unless a parameter overrides it. A non-numeric value makes parseInt
			// throw, which the generic handler below turns into a dialog.
			int timeout = 10000;
			if(getParameter(a.a("")) != null)
				timeout = Integer.parseInt(getParameter(a.a("")));
			// One parameter value switches the capture to an identity count of 2 instead of 1.
			if(getParameter(a.a("")) != null && getParameter(a.a("")).equals(a.a("")))
				xml = digitalCapture.capture(2, timeout);
			else
				xml = digitalCapture.capture(identityCount, timeout);
			// Sends the XML result, the last image and its Base64 form with newlines replaced,
			// then one final script call.
			if (win != null) {
				win.eval(a.a("") + xml.replaceAll(a.a(""), a.a("")) + a.a(""));
				win.eval(a.a("") + digitalCapture.getLastImg().replaceAll(a.a(""), a.a("")) + a.a(""));
				win.eval(a.a("") + digitalCapture.getLastImgBase64().replaceAll("\n", a.a("")) + a.a(""));
				win.eval(a.a(""));
			}
		} catch (DigitalCaptureTimeoutException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (win != null) {
				win.eval(a.a(""));
			}
		} catch (DigitalCaptureCancelException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (win != null) {
				win.eval(a.a(""));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (win != null) {
				win.eval(a.a(""));
			}
		} catch (Error e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), a.a(""), JOptionPane.ERROR_MESSAGE);
			if (win != null) {
				win.eval(a.a(""));
			}
		}
		// Reached after success or any handled failure, so the applet is torn down after one
		// capture attempt.
		destroy();
	}
	/**
	 * Cached after the first so() call.
	 */
	private static String osName = null;
	public static String so() {
		if (osName == null) {
			osName = System.getProperty(a.a(""));
			// se a versao do windows possuir mais de uma string
			if (osName.indexOf(' ') > -1) osName = osName.substring(0, osName.indexOf(' '));
		}
		return osName;
	}
	public static boolean isWindows() {
		// Compared case-insensitively against the first word that so() returns.
		return so().equalsIgnoreCase(a.a(""));
	}
	/**
	 * Uses the first candidate path if it exists on disk, otherwise the fallback; both are built
	 * from environment variables.
	 */
	private String winSystemDir() {
		String path = "";
		if (exists(System.getenv(a.a("")) + a.a(""))) {
			path = System.getenv(a.a("")) + a.a("");
		} else {
			path = System.getenv(a.a("")) + a.a("");
		}
		return path;
	}
	private boolean exists(String path) {
		return (new File(path)).exists();
	}
}
