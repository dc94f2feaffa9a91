package wfr.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.ant.util.SourceFileScanner;
import org.apache.tools.ant.util.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.QuitAction;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

import unnamed.a;

/**
 * Compresses java script files via Rhino's external script compressor.
 */
public class CompressJS extends Task {
    /** The main shell.  */
    protected final Global global = new Global();
    
    /** Utilities used for file operations */
    private static FileUtils fileUtils = FileUtils.newFileUtils();

    /** The destination file for the compression.  */
    private File destFile;
    
    /** The source file to compress. */
    private File file;
    
    /** The destination directory for all compressed files. */
    private File destDir;
    
    private Vector filesets = new Vector();
    
    /** Copyright text at beginning of source. */
    private String copyright;
    
    /** Remove any line breaks? */
    private boolean stripCR;
    
    /**  Levels of log messages  */
    private int verbosity = Project.MSG_VERBOSE;
    
    /** Test-execution: Don't copy compressed source into file! */
    private boolean test;
    
    /** The Java-Script file list to compress: [source] => {destination} */
    private HashMap fileCompressMap = new HashMap();
    
    /**  Flatten all parts of the directory structure? */
    private boolean flatten = false;
    
    /**  Overwrite all files? */
    private boolean forceOverwrite = true;
    
    /**  Stop execution on errors? */
    private boolean failonerror = true;
    
    /**  Granularity in ms. */
    private long granularity = 0;

    /**
     * Creates a new compressor task.
     */
    public CompressJS() {
        global.initQuitAction(new QuitActionShell());
    }

    /**
     * Add a file set.
     * 
     * @param fs
     *            a file set.
     */
    public void addFileset(FileSet fs) {
        filesets.addElement(fs);
    }

    /**
     * Set the verbose-flag.
     */
    public void setVerbose(boolean bVerbose) {
        if (bVerbose) {
            verbosity = Project.MSG_INFO;
        } else {
            verbosity = Project.MSG_VERBOSE;
        }
    }

    /**
     * Set the directory for compressed files.
     */
    public void setTodir(File destDir) {
        this.destDir = destDir;
    }

    /**
     * Set the compressed file.
     */
    public void setTofile(File destFile) {
        this.destFile = destFile;
    }

    /**
     * Stop the build-process if compression fails?
     * <p>
     * Default is <b>true</b>.
     */
    public void setFailOnError(boolean failonerror) {
        this.failonerror = failonerror;
    }

    /**
     * Don't write compressed sources into files, just test execution.
     * <p>
     * Default is <b>false</b>.
     */
    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * Set the text added at the beginning of each compressed file.
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * Compress Java-Script files via Rhino.
     */
    protected void launchCompressShell() {
        try {
            // Start the JavaScript shell to perform compression.
            ShellContextFactory shellContextFactory = new ShellContextFactory();
            global.init(shellContextFactory);
            shellContextFactory.call(new ContextActionShell(verbosity,
                    failonerror, fileCompressMap, destDir, copyright, stripCR,
                    test));
        } catch (BuildException be) {
            if (failonerror) {
                throw be;
            } else {
                log(a.a("") + be.getMessage(),
                        Project.MSG_ERR);
            }
        }
    }

    /**
     * Verify parameters.
     */
    protected void validateAttributes() throws BuildException {
        if ((file == null) && (filesets.size() == 0)) {
            throw new BuildException(a.a(""));
        }
        if (this.destFile != null && this.destDir != null) {
            throw new BuildException(a.a(""));
        } else if (this.destFile == null && this.destDir == null) {
            throw new BuildException(a.a(""));
        }
        if (file != null && file.exists() && file.isDirectory()) {
            throw new BuildException(a.a(""));
        }
        if (this.destFile != null && filesets.size() > 0) {
            if (filesets.size() > 1) {
                throw new BuildException(a.a(""));
            }
            FileSet fs = (FileSet) filesets.elementAt(0);
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String[] files = ds.getIncludedFiles();
            if (files.length == 0) {
                throw new BuildException(a.a(""));
            } else if (files.length != 1) {
                throw new BuildException(a.a(""));
            } else {
                if (file != null) {
                    throw new BuildException(a.a(""));
                }
                file = new File(ds.getBasedir(), files[0]);
                filesets.removeElementAt(0);
            }
        }
        
        if (destFile != null) {
            destDir = fileUtils.getParentFile(destFile);
        }
    }

    /**
     * Collect the java script files of a source directory that should be
     * compressed into the destination directory.
     * 
     * @param fromDir
     *            is the rooted path of the source java script files
     * @param toDir
     *            is the destination directory
     * @param files
     *            is the list of java script files to compress located under the
     *            rooted path "fromDir"
     * @param dirs
     *            is the list of included directories
     */
    protected void scan(File fromDir, File toDir, String[] files, String[] dirs) {
        FileNameMapper mapper = null;
        if (flatten) {
            mapper = new FlatFileNameMapper();
        } else {
            mapper = new IdentityMapper();
        }
        buildMap(fromDir, toDir, files, mapper, fileCompressMap);
    }

    /**
     * Set the source file.
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Get a reference to the FileUtils being used by this task.
     */
    protected FileUtils getFileUtils() {
        return fileUtils;
    }

    /**
     * Execute the Java-Script file compression.
     */
    public void execute() throws BuildException {
        log(a.a(""));
        validateAttributes();

        // deal with the single file
        if (file != null) {
            if (file.exists()) {
                if (destFile == null) {
                    destFile = new File(destDir, file.getName());
                }
                if (!forceOverwrite && destFile.exists()
                        && (file.lastModified() - granularity <= destFile.lastModified())) {
                    log(file
                            + a.a("")
                            + destFile
                            + a.a("")
                                    , verbosity);
                } else {
                    fileCompressMap.put(file.getAbsolutePath(),
                            new String[] {destFile.getAbsolutePath()});
                }
            } else {
                String msg = a.a("")
                        + file.getAbsolutePath()
                        + a.a("");
                if (failonerror) {
                    throw new BuildException(msg);
                } else {
                    log(msg);
                }
            }
        }

        // scan sources to know what should be compressed
        int sizeofFileSet = filesets.size();
        for (int i = 0; i < sizeofFileSet; i++) {
            FileSet fs = (FileSet) filesets.elementAt(i);
            DirectoryScanner ds = null;
            try {
                ds = fs.getDirectoryScanner(getProject());
            } catch (BuildException e) {
                if (failonerror
                        || !e
                                .getMessage()
                                .endsWith(a.a(""))) {
                    throw e;
                } else {
                    log(a.a("")
                            + e.getMessage());
                    continue;
                }
            }
            File fromDir = fs.getDir(getProject());

            String[] srcFiles = ds.getIncludedFiles();
            String[] dirs = ds.getIncludedDirectories();
            scan(fromDir, destDir == null ? null : destDir, srcFiles, dirs);
        }

        launchCompressShell();
        log(fileCompressMap.size()
                + a.a("")
                + (fileCompressMap.size() == 1 ? "" : a.a(""))
                + a.a(""), verbosity);
    }

    /**
     * Log the message only if it is on info level.
     */
    public void log(String msg, int msgLevel) {
        if (msgLevel == Project.MSG_INFO) {
            log(msg);
        }
    }

    /**
     * Flatten all parts of the directory structure?
     */
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    /**
     * Overwrite all existing files.
     * <p>
     * Default is <b>true</b>.
     */
    public void setOverwrite(boolean forceOverwrite) {
        this.forceOverwrite = forceOverwrite;
    }

    /**
     * Log the message at info level through Ant.
     */
    public void log(String string) {
        super.log(string, Project.MSG_INFO);
    }

    /**
     * Build a map of java script files that should be compressed.
     */
    protected void buildMap(File fromDir, File toDir, String[] files,
            FileNameMapper mapper, HashMap fileCompressMap) {
        String[] toCompress = null;
        if (forceOverwrite) {
            Vector results = new Vector();
            for (int i = 0, size = files.length; i < size; i++) {
                String[] mapped = mapper.mapFileName(files[i]);
                if (mapped != null) {
                    results.addElement(files[i]);
                }
            }
            toCompress = new String[results.size()];
            results.copyInto(toCompress);
        } else {
            SourceFileScanner sfs = new SourceFileScanner(this);
            toCompress = sfs.restrict(files, fromDir, toDir, mapper,
                    granularity);
        }
        int count = toCompress.length;
        for (int i = 0; i < count; i++) {
            File fromFile = new File(fromDir, toCompress[i]);
            String[] mappings = mapper.mapFileName(toCompress[i]);
            String[] targets = new String[1];
            targets[0] = new File(toDir, mappings[0]).getAbsolutePath();
            fileCompressMap.put(fromFile.getAbsolutePath(), targets);
        }
    }

    /**
     * Remove line breaks from each compressed source file?
     */
    public void setStripCR(boolean stripCR) {
        this.stripCR = stripCR;
    }

    private static class QuitActionShell implements QuitAction {
        public void quit(Context cx, int exitCode) {
            System.exit(exitCode);
        }
    }

    /**
     * Compress text file via Rhino's external compress method
     */
    private static class ContextActionShell implements ContextAction {
        /**  Files to be compressed:  */
        Map fileMap = null;

        /** The destination directory for all compressed files. */
        File destDir = null;

        /** Copyright text at beginning of compressed source. */
        String copyright = null;

        /**  Stop execution on error.  */
        boolean failonerror = true;

        /** Remove line breaks from each compressed file? */
        boolean stripCR = false;

        /** Test-execution: don't write compressed source into file. */
        boolean test = false;

        /**  Levels of log messages  */
        int verbosity = Project.MSG_VERBOSE;

        /**
         * Compress files from the Java-Script source tree into a new
         * destination directory.
         */
        protected void compressFiles(Context cx) {
            if (fileMap == null || fileMap.size() <= 0) {
                return;
            }
            logIt(a.a("")
                    + fileMap.size()
                    + a.a("")
                    + (fileMap.size() == 1 ? "" : a.a(""))
                    + a.a("")
                    + destDir.getAbsolutePath());
            DecimalFormat df = new DecimalFormat(a.a(""));

            // javascript files
            Iterator iter = fileMap.keySet().iterator();
            while (iter.hasNext()) {
                String filename = (String) iter.next();
                String[] targets = (String[]) fileMap.get(filename);

                // next file to compress
                for (int i = 0, targetCount = targets.length; i < targetCount; i++) {
                    String destFilename = targets[i];
                    if (filename.equals(destFilename)) {
                        logIt(a.a("")
                                + filename, verbosity);
                    } else {
                        logIt(a.a("")
                                + filename
                                + a.a("")
                                + destFilename, verbosity);

                        try {
                            File fileSrc = new File(filename);
                            FileInputStream file = new FileInputStream(fileSrc);
                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(file));
                            String jsSource;
                            try {
                                jsSource = FileUtils.readFully(rd);
                            } finally {
                                rd.close();
                            }
                            Script script = loadScriptFromSource(cx, jsSource,
                                    filename, 1, null);
                            String compressed = org.dojotoolkit.shrinksafe.Compressor.compressScript(jsSource, 1, 1, null);

                            // Strip CR?
                            if (stripCR) {
                                compressed = StringUtils.replace(compressed, "\n",
                                        "");
                            }
                            // Put copyright at beginning
                            if (copyright != null) {
                                copyright = StringUtils.replace(copyright,
                                        a.a(""), "\n");
                                copyright = StringUtils.replace(copyright,
                                        a.a(""), a.a(""));
                                compressed = copyright + "\n" + compressed;
                            }

                            if (test) {
                                logIt(filename
                                        + a.a("")
                                        + df.format(getDiffInPercent(jsSource
                                                .length(), compressed.length()))
                                        + a.a(""));
                                continue;
                            }

                            File fileDest = new File(destFilename);
                            // create the destination file and its parent directories
                            fileUtils.createNewFile(fileDest, true);
                            BufferedOutputStream fos = null;
                            BufferedWriter wr = null;
                            try {
                                fos = new BufferedOutputStream(
                                        new FileOutputStream(fileDest));
                                wr = new BufferedWriter(new OutputStreamWriter(
                                        fos));
                                wr.write(compressed);
                                wr.flush();
                            } finally {
                                if (wr != null)
                                    wr.close();
                                if (fos != null)
                                    fos.close();
                            }

                            logIt(filename
                                    + a.a("")
                                    + df.format(getDiffInPercent(fileSrc
                                            .length(), fileDest.length()))
                                    + a.a(""), verbosity);

                        } catch (Exception e) {
                            if (failonerror) {
                                throw new BuildException(e);
                            } else {
                                logIt(a.a("")
                                        + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        public Object run(Context cx) {
            compressFiles(cx);
            return null;
        }

        protected void logIt(String msg, int msgLevel) {
            if (msgLevel == Project.MSG_INFO) {
                logIt(msg);
            }
        }

        private double getDiffInPercent(double oldVal, double newVal) {
            return ((oldVal - newVal) / oldVal) * 100;
        }

        protected void logIt(String string) {
            System.out.println(string);
        }

        protected Script loadScriptFromSource(Context cx, String data,
                String sourceName, int lineno, Object securityDomain) {
            return cx.compileString(data, sourceName, lineno, securityDomain);
        }

        /**
         * Initialize the compressor.
         * 
         * @param verbosity
         *            is the level of verbosity for log messages
         * @param failonerror
         *            indicates whether to stop the build-process on erros
         * @param fileMap
         *            is the map of files to compress, key is the source file
         *            name, element is the array of target file names
         * @param destDir
         *            is the directory into which all compressed files should go
         * @param copyright
         *            is the text at beginning of all compressed files (or null
         *            if not to be set)
         * @param stripCR
         *            indicates whether to strip CR from all compressed files
         * @param test
         *            indicates whether to just test logic (if true) or to
         *            execute the compression of JS source files.
         */
        ContextActionShell(int verbosity, boolean failonerror, Map fileMap,
                File destDir, String copyright, boolean stripCR, boolean test) {
            this.verbosity = verbosity;
            this.failonerror = failonerror;
            this.fileMap = fileMap;
            this.destDir = destDir;
            this.copyright = copyright;
            this.stripCR = stripCR;
            this.test = test;
        }

        ContextActionShell() {
        }
    }
}
