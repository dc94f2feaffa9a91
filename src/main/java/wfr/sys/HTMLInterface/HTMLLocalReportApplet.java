/*
 * Applet whose init makes a folder under a base directory taken from a system property. On the
 * first run it downloads a library archive from the code base and extracts it there, then
 * evaluates a script in the host page. It then builds a nine-element command from applet
 * parameters and runs it, blocking until the process exits. extractLib has to run before the
 * command is built, because cmd[0] points inside that same folder. Exceptions from jbInit are
 * printed rather than rethrown.
 */
package wfr.sys.HTMLInterface;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import netscape.javascript.JSObject;

import unnamed.a;

public class HTMLLocalReportApplet extends Applet {
	
	private static final long serialVersionUID = 4749598366509206387L;

	BorderLayout borderLayout1;

	private boolean extracted;

	private String folder;

	//Construct the applet
	public HTMLLocalReportApplet() {
		borderLayout1 = new BorderLayout();
		extracted = false;
		folder = "";
	}
	//Initialize the applet
	@Override
	public void init() {
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(a.a("") + e.getMessage());
		}
	}

	//Component initialization
	private void jbInit() throws Exception {				 
		
		// The folder name comes from an applet parameter, with the second argument as its default.
		folder = a.a("")+getParameter(a.a(""),a.a(""));
		
		if(!extracted)
			extractLib();

		extracted = true;
		
		JSObject window = null;
		
    	// If getWindow fails, the error is only printed, window stays null, and the eval is
    	// skipped.
    	try {
    		window = JSObject.getWindow(this);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	if(window!=null){
    		window.eval(a.a(""));
    	}



		String cmd[] = new String[9];		
		try {
			String base = System.getProperty(a.a(""));
			cmd[0] = base + a.a("")+folder+a.a("")+getParameter(a.a(""),a.a(""));
			// Both paths are made canonical before the prefix check. A folder or parameter value
			// with parent-directory segments that climbs out of base throws SecurityException
			// here. The catch below prints it, and the command never runs.
			if (!new File(cmd[0]).getCanonicalFile().toPath().startsWith(new File(base).getCanonicalFile().toPath()))
				throw new SecurityException(cmd[0]);
						
			// Unlike the slots below, this one has no prefix. A missing parameter leaves null
			// here, and exec then throws, which the catch below prints.
			cmd[1] = getParameter(a.a(""));
			cmd[2] = "";
			cmd[3] = a.a("") + getParameter(a.a(""));
			cmd[4] = a.a("") + getParameter(a.a(""));
			cmd[5] = a.a("") + getParameter(a.a(""));
			cmd[6] = a.a("") + getParameter(a.a(""));
			cmd[7] = a.a("") + getParameter(a.a(""));
			cmd[8] = a.a("");
			
			System.out.println(join(cmd));
			// waitFor holds init until the external process ends.
			Runtime.getRuntime().exec(cmd).waitFor();				
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(a.a("") + e.getMessage());
		}
	}
	
	/**
	 * A separator is appended after every item, the last one included.
	 */
	private String join(String[] itens){
		String retorno = "";
		for(int i = 0;i<itens.length;i++)
			retorno += itens[i] + a.a("");
		return retorno;
	}

	//Get Applet information
	@Override
	public String getAppletInfo() {
		return a.a("");
	}

	//Get parameter info
	@Override
	public String[][] getParameterInfo() {
		return null;
	}

	boolean isStandalone = false;

	/**
	 * Get a parameter value
	 */
	public String getParameter(String key, String def) {
		// isStandalone is never set to true in this class, so values come from the applet tag. A
		// missing tag parameter yields def.
		return isStandalone ? System.getProperty(key, def) :
			(getParameter(key) != null ? getParameter(key) : def);
	}
	
	private boolean exists(String path) {
		return new File(path).exists();
	}
	
	private String winSystemDir() {
		String retorno = "";		
		// The first candidate path is used only if it exists on disk. Otherwise the second
		// candidate is used.
		if(exists(System.getenv(a.a(""))+a.a("")))
			retorno = System.getenv(a.a(""))+a.a("");		
		else
			retorno = System.getenv(a.a(""))+a.a("");
		
		return retorno;
	}
	
	// Extracts every file entry not yet present under basePath; a failing entry is skipped
	private void extract(File jarFile,String basePath) throws Exception{
		JarFile jar = new JarFile(jarFile);
		Enumeration<JarEntry> enums = jar.entries();
		while(enums.hasMoreElements()) {
        	try{
        		JarEntry file = enums.nextElement();
        		if(!file.isDirectory()){
        			File fl  = new File(basePath,file.getName());
        			System.out.print(fl.getAbsolutePath());
                    System.out.println(a.a("")+fl.exists());
                    // Files that already exist are not overwritten, so a second run copies only
                    // the missing ones.
                    if(!fl.exists()){
                    	InputStream in = null;
                		OutputStream out = null;        		
                		try {
                			in = new BufferedInputStream(jar.getInputStream(file));
                			out = new BufferedOutputStream(new FileOutputStream(fl));                
                			byte[] buffer = new byte[2048];
                			for (;;) {
                				int nBytes = in.read(buffer);
                				// At end of stream read returns -1, which also stops this loop.
                				if (nBytes <= 0) break;
                				out.write(buffer, 0, nBytes);
                			}
                			out.flush();
                		} finally {
                			if (in != null) in.close();
                			if (out != null) out.close();
                		}
                    }        			
        		}        		
            }catch(Exception e){
            	e.printStackTrace();            	
            }
        }
	}
	
	private void extractLib() throws Exception{
		
		// This local variable shadows the folder field, so the path is built from this.folder.
		File folder = new File(System.getProperty(a.a(""))+a.a("")+this.folder);
		folder.mkdirs(); 
		
		File libZip = new File(System.getProperty(a.a(""))+a.a("")+this.folder+a.a(""));
		System.out.print(libZip.getAbsolutePath());
	    System.out.println(a.a("")+libZip.exists());
	    
	    // Download and extraction happen only when the archive file is absent. Once the archive
	    // exists, later runs skip both steps.
	    if(!libZip.exists()){
	    	URL url = new URL(getCodeBase(),a.a(""));
			String fileName = url.toString();			
			this.download(fileName, libZip.getPath());					
			
			extract(libZip, folder.getPath());
	    }
				
	}
	
	/**
	 * Unlike the bulk version, this always overwrites the target. It returns true only after the
	 * copy finishes, and any exception, such as a missing entry, is printed and gives false.
	 */
	private boolean extract(File jarFile,String entry,String basePath) throws Exception{
		boolean extraido = false;
		File fl  = new File(basePath,entry);
		System.out.print(fl.getAbsolutePath());
        System.out.println(a.a("")+fl.exists());
			try{
				JarFile jar = new JarFile(jarFile);
				ZipEntry file = jar.getEntry(entry);
				InputStream in = null;
				OutputStream out = null;        		
				try {
					in = new BufferedInputStream(jar.getInputStream(file));
					out = new BufferedOutputStream(new FileOutputStream(fl));                
					byte[] buffer = new byte[2048];
					for (;;) {
						int nBytes = in.read(buffer);
						if (nBytes <= 0) break;
						out.write(buffer, 0, nBytes);
					}
					out.flush();
				} finally {
					if (in != null) in.close();
					if (out != null) out.close();
				}
				extraido = true;
			}catch(Exception e){
				e.printStackTrace();            	
			}
		return extraido;
	}
	
	private void download(String srcAddress, String destPath) throws Exception {

		System.out.println(a.a("")+srcAddress);

		OutputStream out = null;

		try {

			out = new FileOutputStream(new File(destPath));

			URL url = new URL(srcAddress);

			InputStream inputStream = url.openStream();
			int bytesPerBlock = 32;
			int amountRead = 0;

			byte[] buffer = new byte[bytesPerBlock];
			while ((amountRead = inputStream.read(buffer)) != -1) {

				out.write(buffer, 0, amountRead);
			}

			out.flush();

			inputStream.close();

		} finally {
			if(out!=null)
				out.close();
		}
	}

}
