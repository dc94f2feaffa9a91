/*
 * Runs a single rule outside a server. The constructor works in a fixed order: load reads
 * name=value arguments and then an optional XML file, validate checks the required settings, and
 * connect opens the system from a configuration file. run needs the system that connect sets. It
 * logs on, builds typed inputs, executes the rule inside a transaction, and writes the result to a
 * file or to standard output. Settings live in values and rule inputs in ruleParamsValues, and
 * both maps ignore the case of keys.
 */
package wfr.rules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class RuleCommandLineExecutor {

    /**
     * Set by connect; run dereferences it without a null check.
     */
    private WFRSystem system;

    /**
     * Session opened by logon in run and closed in run's finally block.
     */
    private WFRData data;

    /**
     * Case-insensitive TreeMap, so a setting matches whatever case the user typed it in.
     */
    private Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Rule input values keyed by input name, also case-insensitive; filled from arguments without
     * the settings prefix and from the XML rule input entries.
     */
    private Map<String, String> ruleParamsValues;

    private boolean debug;

    private String locale;

    /**
     * Collects every missing required setting into one message instead of failing on the first,
     * then throws a plain Exception with that text.
     */
    private void validate() throws Exception {
        boolean valid = true;
        String[] pList = new String[]{
                a.a(""),
                a.a(""),
                a.a(""),
                a.a("")
        };

        StringBuilder builder = new StringBuilder();
        builder.append(a.a(""));
        for (String key : pList) {
            // An absent key, a null value and a whitespace-only value all count as missing.
            if (!values.containsKey(key) || values.get(key) == null || values.get(key).trim().length() == 0) {
                builder.append("\n").append(key);
                valid = false;
            }
        }

        if (!valid) {
            builder.append(a.a(""));
            builder.append(a.a(""));
            builder.append(a.a(""));
            builder.append(a.a(""));
            throw new Exception(builder.toString());
        }
    }

    /**
     * Arguments are read first and XML second, so a value from the XML file overwrites an argument
     * with the same key.
     */
    private void load(String[] args) throws Exception {
        loadFromArguments(args);
        loadFromXML();
    }


    /**
     * Fails before touching any global state if the configuration file named in the settings does
     * not exist.
     */
    private void connect() throws Exception {
        File wFrf = new File(values.get(a.a("")));
        if (!wFrf.exists()) {
            throw new Exception(a.a("") + values.get(a.a("")) + a.a(""));

        }
        // Logger.debugMode is a static field, so this switches debug logging for the whole
        // process, not only this executor.
        debug = Functions.stringToBoolean(values.get(a.a("")));
        Logger.debugMode = debug;
        File wlf = new File(a.a(""));

        WFREFile wfrf = new WFREFile(wFrf);
        wfrf.setParameter(a.a(""), "");

        // The canonical path of the fixed-path file becomes the context root; the class and source
        // folders are derived by appending suffixes to it.
        String contextPath = wlf.getCanonicalPath();
        WFRConfig.setContext(contextPath);
        Functions.setClassFolder(contextPath + a.a(""));
        Functions.setSourceFolder(contextPath + a.a(""));

        system = WFRSystem.getInstance(wfrf);
    }

    public String getLocale() {
        return locale;
    }

    /**
     * If any of the three steps throws, the exception leaves the constructor and the caller gets
     * no instance.
     */
    public RuleCommandLineExecutor(String[] args) throws Exception {
        ruleParamsValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        load(args);
        validate();
        connect();
    }

    public void run() throws Exception {
        try {
            String user = values.get(a.a(""));
            data = system.logon(user, values.get(a.a("")), null, true, a.a(""), a.a(""));
            // The client's output goes into a StringWriter that nothing reads.
            WFRRuleClient client = new WFRRuleClient(system, data, new PrintWriter(new StringWriter()), null);
            // The rule is resolved by name through the rule manager with a new, empty WFRFormData.
            WFRRule rule = system.getRuleManager().getRuleClass(values.get(a.a("")), client, data.connection(), new WFRFormData(), false);
            // Stays null for a rule with no declared inputs.
            Variant[] input = null;
            String[] names = rule.getInputNames();
            if (names != null && names.length > 0) {
                input = new Variant[names.length];
                // Input i is typed by metadata entry i, so the names and the metadata must be in
                // the same order; a name with no supplied value gives the Variant a null value.
                for (int i = 0; i < names.length; i++) {
                    String value = ruleParamsValues.get(names[i]);
                    WFRRuleType type = rule.getMetaData().get(i);
                    input[i] = new Variant(type, value);
                }
            }
            Variant value = Variant.VARIANT_NULL;
            try {
                // Commits only when execute returns normally; on any exception the transaction is
                // rolled back and the exception is rethrown, so nothing is written out.
                data.connection().startTransaction();
                value = rule.execute(input);
                data.connection().commitTransaction();
            } catch (Exception e) {
                data.connection().rollbackTransaction();
                throw e;
            }
            String output = values.get(a.a(""));
            // With no output path the result goes to standard output through print, with no
            // trailing newline.
            if (output != null && output.trim().length() > 0) {
                File file = new File(output);
                // Parent directories are created only for a new file; an existing file is
                // truncated and overwritten by the FileOutputStream.
                if (!file.exists()) {
                    File dir = file.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(value.toString().getBytes(Settings.CHARSET));
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            } else {
                System.out.print(value.toString());
            }
        } finally {
            // data is still null if logon itself threw.
            if (data != null) {
                data.close();
            }
        }
    }

    public boolean debug() {
        return debug;
    }


    /**
     * Does nothing unless the XML-file setting is present; getChildTextTrim returns null for an
     * absent child, so these four keys can map to null and are then reported by validate.
     */
    private void loadFromXML() throws Exception {
        if (values.containsKey(a.a(""))) {
            String file = values.get(a.a(""));
            Element element = Functions.parseXML(file.trim(), null, false).getRootElement();
            values.put(a.a(""), element.getChildTextTrim(a.a("")));
            values.put(a.a(""), element.getChildTextTrim(a.a("")));
            values.put(a.a(""), element.getChildTextTrim(a.a("")));
            values.put(a.a(""), element.getChildTextTrim(a.a("")));

            // These optional elements overwrite existing settings only when they are present in
            // the file.
            Element wlf = element.getChild(a.a(""));
            if (wlf != null) {
                values.put(a.a(""), wlf.getTextTrim());
            }

            Element output = element.getChild(a.a(""));
            if (output != null) {
                values.put(a.a(""), output.getTextTrim());
            }

            Element ruleInputs = element.getChild(a.a(""));
            if (ruleInputs != null) {
                // Entries with a missing or empty parameter name are skipped; if a name repeats,
                // the last value wins.
                List list = ruleInputs.getChildren(a.a(""));
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Element ruleInput = (Element) iterator.next();
                    if (ruleInput != null) {
                        String param = ruleInput.getChildTextTrim(a.a(""));
                        if (param != null && param.length() > 0) {
                            String value = ruleInput.getChildTextTrim(a.a(""));
                            ruleParamsValues.put(param, value);
                        }
                    }
                }
            }

        }
    }

    /**
     * Each argument is split at the matched position; keys that start with the settings prefix go
     * to values, and all other keys are taken as rule inputs.
     */
    private void loadFromArguments(String[] args) throws Exception {
        for (String entry : args) {
            int idx = entry.indexOf("");
            String key = entry.substring(0, idx);
            String value = entry.substring(idx + 1, entry.length());
            if (key.startsWith(a.a(""))) {
                values.put(key, value);
            } else {
                ruleParamsValues.put(key, value);
            }
        }
    }
}
