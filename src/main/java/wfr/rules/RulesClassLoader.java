/*
 * Compiles rule sources and loads their classes, keeping one class loader per class name. The
 * loader is tagged with a hash, so a different hash produces a new loader and a freshly defined
 * class. With the built-in path, compile deletes the class files that match the source, compiles
 * it, and appends the revision to every new class file. findClass then reads the file ending in
 * that hash. When WebrunCompiler or WebrunClassLoader report a user-defined implementation,
 * compiling or loading is delegated to it. The default revision is the absolute File.hashCode of
 * the path.
 */
package wfr.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.WebrunClassLoader;
import wfr.util.WebrunCompiler;

public class RulesClassLoader {

    /**
     * Filename filter that selects the class files belonging to one class name; used to find old
     * outputs before compiling and new outputs after.
     */
    private class FileRuleClassLoader implements FilenameFilter {

        private static final String REGEXP_DEFAULT_PART = "";

        private String name;

        FileRuleClassLoader(String name) {
            this.name = name;
        }

        /**
         * The file name must match a pattern built around the stripped class name and must not
         * contain the excluded marker.
         */
        public boolean accept(File dir, String filename) {
            String partial = name.replace(a.a(""), "").replace(a.a(""), "");
            String regexp = a.a("") + partial + REGEXP_DEFAULT_PART
                    + a.a("");
            return filename.matches(regexp) && filename.indexOf(a.a("")) == -1;
        }
    }

    /**
     * A class name can be defined only once per loader, so each new version of a rule class needs
     * its own loader.
     */
    private class LocalClassLoader extends ClassLoader {
        private String hash = "";

        private String realName = "";

        private RulesClassLoader parentRulesClassLoader;

        public RulesClassLoader getParentRulesClassLoader() {
            return parentRulesClassLoader;
        }

        /**
         * Called only after the parent loader fails, per standard ClassLoader delegation; it reads
         * the hash-suffixed class file if one exists, otherwise falls back to Class.forName, and
         * wraps any failure in ClassNotFoundException.
         */
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                Class<?> result = null;
                if (WebrunClassLoader.hasUserDefinedClassLoader()) {
                    result = WebrunClassLoader.forName(name, hash);
                } else {
                    String fileName = name.replace('.', File.separatorChar);
                    // Path is class folder, package path as directories, suffix, then hash, so
                    // each revision is a separate file.
                    File classFile = new File(Functions.classFolder() + File.separatorChar + fileName
                            + a.a("") + hash);
                    if (classFile.exists()) {
                        FileInputStream fis = new FileInputStream(classFile);
                        byte[] data = new byte[fis.available()];
                        fis.read(data);
                        fis.close();
                        return defineClass(name, data, 0, data.length);
                    } else {
                        result = Class.forName(name);
                    }
                }
                return result;
            } catch (Exception e) {
                throw new ClassNotFoundException(e.getMessage(), e);
            }
        }

        public String getHash() {
            return hash;
        }

        public LocalClassLoader(RulesClassLoader parentRulesClassLoader, String name, String hash) {
            // The parent is the loader of RulesClassLoader, so classes shared with the platform
            // resolve there first.
            super(RulesClassLoader.class.getClassLoader());
            this.hash = hash;
            realName = name;
            this.parentRulesClassLoader = parentRulesClassLoader;
        }

        public String getRealName() {
            return realName;
        }

    }

    /**
     * Maps a class name to its current loader; replacing an entry drops this map's reference to
     * the previous loader.
     */
    private HashMap<String, LocalClassLoader> classes = new HashMap<String, LocalClassLoader>();

    /**
     * The cached loader is reused only for an equal hash; for example, loading X with "1" twice
     * returns the same Class, then "2" replaces the loader, and "1" again creates yet another one.
     */
    public synchronized Class<?> loadClass(String name, String hash) throws ClassNotFoundException {
        LocalClassLoader loader = classes.get(name);
        if (loader == null || !loader.getHash().equals(hash)) {
            loader = new LocalClassLoader(this, name, hash);
            classes.put(name, loader);
        }
        return loader.loadClass(name);
    }

    public void compile(File file, String options) throws Exception {
        compile(file.getAbsolutePath(), options, String.valueOf(Math.abs(file.hashCode())));
    }

    /**
     * Any exception from the lookup is reported as false.
     */
    public boolean classFileExists(String className, String hash) {
        try {
            return WebrunClassLoader.classFileExists(className, hash);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws WFRException when the source file does not exist.
     */
    public synchronized void compile(String file, String option, String revision) throws Exception {
        File fFile = new File(file);
        if (!fFile.exists()) {
            throw new WFRException(ExceptionMessage.ERROR_INEXSISTANT_FILE, file);
        }
        if (WebrunCompiler.hasUserDefinedCompiler()) {
            WebrunCompiler.compileFile(new String[]{file}, option, Functions.classFolder(), revision);
        } else {
            // The class file path is the source path with the rules source folder removed and one
            // substring replaced, placed under the class folder.
            String classFilePath = Functions.classFolder() + file.replace(Functions.rulesSourceFolder(), "").replace(a.a(""), a.a(""));
            File classFile = new File(classFilePath);
            File classFolder = classFile.getParentFile();
            FileRuleClassLoader loader = new FileRuleClassLoader(classFile.getName());
            // Old versions are deleted first so that the listing after compiling sees only the new
            // output.
            File[] oldVersions = classFolder.listFiles(loader);
            if (oldVersions != null) {
                for (File oldVersion : oldVersions) {
                    oldVersion.delete();
                }
            }
            Functions.compileFile(file, option);
            oldVersions = classFolder.listFiles(loader);
            if (oldVersions != null) {
                for (File oldVersion : oldVersions) {
                    // Appends the revision to each new class file, giving the name that findClass
                    // looks up for that hash.
                    File newVersion = new File(classFolder, oldVersion.getName() + a.a("") + revision);
                    oldVersion.renameTo(newVersion);
                }
            }
        }
    }

    public void compile(String file, String options) throws Exception {
        File jFile = new File(file);
        compile(file, options, String.valueOf(Math.abs(jFile.hashCode())));
    }

    public void compile(File file, String options, String revision) throws Exception {
        compile(file.getAbsolutePath(), options, revision);
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        String fileName = name.replace('.', File.separatorChar);
        // Here the hash comes from the expected class file path, while the one-argument compile
        // overloads hash the source path.
        File classFile = new File(Functions.classFolder() + File.separatorChar + fileName + a.a(""));
        return loadClass(name, String.valueOf(Math.abs(classFile.hashCode())));
    }
}
