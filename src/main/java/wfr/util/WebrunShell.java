/*
 * Runs operating-system commands, either through a replaceable WebrunShellInterface or, when none
 * has been set, through the JVM's own process API. setOtherShell stores the replacement in one
 * static field shared by all callers, so after it is set every later exec, exec2 and
 * execCommandAsList call goes to that replacement. exec waits for the command and logs failures;
 * exec2 and execCommandAsList return standard output as text and throw on failure.
 */
package wfr.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class WebrunShell {

    private static Logger logger = Logger.getLogger(Functions.class);
    private static WebrunShellInterface otherShell; 
    
    public static void exec(String s){
        if (otherShell!=null){
            otherShell.exec(s);
        }else{
            try{
                Process p = Runtime.getRuntime().exec(s);
                // the output is read to its end, so a command that writes much does not wait on a full pipe
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                // Blocks until the command ends; any failure to start or wait is logged and not
                // rethrown.
                p.waitFor();
            }catch(Exception e){
                logger.error("SYSTEM", "", e.getMessage(), e);
            }
        }
    }
    
    public static String exec2(String s)throws Exception{
        if (otherShell!=null){
            return otherShell.exec2(s);
        }else{
	        String text = "";
	        String line = "";
	
	        // Runtime.exec(String) splits the command on whitespace, so arguments that contain
	        // spaces cannot be passed this way.
	        Process p = Runtime.getRuntime().exec(s);
	
	        BufferedReader in = null;
	
	        try{
	            in = new BufferedReader( new InputStreamReader(
	                p.getInputStream()));
	            // Each line gets a trailing newline, so output "a" then "b" becomes "a\nb\n", and
	            // no output at all returns "".
	            while ((line = in.readLine()) != null) {
	                text += line + "\n";
	            }
	        }finally{
	            if (in != null) {
	                in.close();
	            }
	        }
	
	        return text;
        }
    }

    public static void setOtherShell(WebrunShellInterface s){
        otherShell=s;
    }
    
    public static String execCommandAsList(String s) throws Exception{
        if (otherShell!=null){
            return otherShell.exec2(s);
        }else{
            String text = "";
            // ProcessBuilder receives the command already split into a list, so no whitespace
            // splitting happens on this path.
            ProcessBuilder procBuilder = new ProcessBuilder(Functions.commandToList(s));
            Process p = procBuilder.start();
            
            BufferedReader in = null;
            
            try{
                in = new BufferedReader( new InputStreamReader(
                p.getInputStream()));
                String line = "";
                while ((line = in.readLine()) != null) {
                    text += line + "\n";
                }
            }finally{
                if (in != null) {
                    in.close();
                }
                
            }
            
            return text;
        }
    }
}
