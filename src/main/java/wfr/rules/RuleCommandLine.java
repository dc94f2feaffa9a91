/*
 * Runs a rule from the command line. It first prints a banner, and if any argument matches the
 * help keyword it prints the usage text and stops. Otherwise it builds a RuleCommandLineExecutor
 * from the raw arguments and runs it. On failure it parses the arguments again for a locale and a
 * debug flag, and prints a localized or plain message to standard error. It rethrows the exception
 * only in debug mode, and prefers the executor's own debug flag when the executor was built.
 */
package wfr.rules;

import java.util.Locale;

import unnamed.a;

import wfr.exceptions.WebrunException;
import wfr.util.Functions;
import wfr.util.Resources;

public class RuleCommandLine {
    public static void main(String[] args) throws Exception {
        System.out.println(a.a(""));
        // The help check ignores case and runs before any executor is built, so asking for help
        // never loads settings or connects.
        for (String arg : args) {
            if (a.a("").equalsIgnoreCase(arg)) {
                System.out.println(help());
                return;
            }
        }
        // Declared outside the try so the catch can tell whether construction finished; it stays
        // null if the constructor threw.
        RuleCommandLineExecutor executor = null;
        try {
            executor = new RuleCommandLineExecutor(args);
            executor.run();
        } catch (Exception e) {
            String locale = null;
            boolean debug = false;
            // The arguments are parsed again here because the executor may not exist; each entry
            // is split into a key before the matched position and a value after it.
            for (String entry : args) {
                int idx = entry.indexOf("");
                String key = entry.substring(0, idx);
                String value = entry.substring(idx + 1, entry.length());
                // Values that are blank after trimming are skipped, so a blank locale falls back
                // to the default below and a blank debug value leaves debug false.
                if (a.a("").equals(key) && value.trim().length() > 0) {
                    locale = value;
                } else if (a.a("").equals(key) && value.trim().length() > 0) {
                    debug = Functions.stringToBoolean(value);
                }
            }
            // The fallback is Locale.US, whose toString gives "en_US".
            if (locale == null || locale.trim().length() == 0) {
                locale = Locale.US.toString();
            }
            // Once the executor exists, its debug flag, read from its loaded settings in connect,
            // overrides the one parsed from the raw arguments.
            if (executor != null) {
                debug = executor.debug();
            }
            handleException(e, locale);
            // Without debug the error is only printed and main returns normally; with debug the
            // original exception also propagates with its stack trace.
            if (debug) {
                throw e;
            }
        }
    }


    /**
     * A WebrunException's message is resolved through the Resources bundle for the locale; any
     * other exception prints its plain getMessage, which prints "null" when the message is null.
     */
    private static void handleException(Exception e, String locale) {
        String message = null;
        if (e instanceof WebrunException) {
            if (locale == null) {
                locale = Locale.US.toString();
            }
            Resources resources = Resources.getInstance(null, locale);
            WebrunException sE = (WebrunException) e;
            message = sE.getShowMessage(resources);
        } else {
            message = e.getMessage();
        }
        System.err.println(message);
    }

    /**
     * Builds the usage text by concatenating resource strings in a fixed order; the caller prints
     * it.
     */
    private static String help() {
        StringBuilder builder = new StringBuilder();
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        builder.append(a.a(""));
        return builder.toString();
    }
}
