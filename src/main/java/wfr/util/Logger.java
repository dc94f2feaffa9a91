/*
 * Prints log messages to the console through one shared instance, which getLogger returns whatever
 * class is passed in. Each printing method does nothing when the static debugMode is false.
 * Otherwise it writes a timestamp, then any window serials, the message or function details, and a
 * trailing blankLines output. The info and error overloads only forward to the matching debug
 * overload, so the output does not show the level. Stack traces go through
 * Throwable.printStackTrace(), which writes to standard error rather than System.out, so they may
 * appear out of order with the surrounding text.
 */
package wfr.util;

import java.util.Calendar;

import unnamed.a;

/**
 * 
 * 代理 System.out 的 Logger
 * 
 */
public class Logger {
	/**
	 * Sole instance; the private constructor keeps other code from creating more.
	 */
	private static final Logger logger = new Logger();
	/**
	 * Public and mutable; setting it to false silences every method here, including the error
	 * overloads.
	 */
	public static boolean debugMode = true;

	/**
	 * Forwards to the four-argument debug, so errors are dropped too when debugMode is off.
	 */
	public void error(String windowSerial, String windowsDataSerial, Object msg,
			Throwable th) {
		debug(windowSerial, windowsDataSerial, msg, th);
	}

	@Deprecated
	public void sql(String windowSerial, String windowsDataSerial,
			String sql, String sqlType, long startTime) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);
		System.out.printf(a.a(""), sqlType);
		System.out.printf(a.a(""), sql);
		// startTime is in epoch milliseconds; wrapping it in a Calendar lets the printf format
		// render it as a date.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTime);
		System.out.printf(a.a(""), c);
		blankLines();
	}

	@Deprecated
	public void sql(String windowSerial, String windowsDataSerial,
			String sql, long startTime) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);
		System.out.printf(a.a(""), sql);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTime);
		System.out.printf(a.a(""), c);
		blankLines();
	}

	public void debug(String windowSerial, String windowsDataSerial,
			Object msg) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);
		// A Throwable message is printed as a stack trace instead of being formatted as text.
		if (msg instanceof Throwable)
			printStackTrace((Throwable) msg);
		else
			System.out.printf(a.a(""), msg);
		blankLines();
	}

	public void debug(Object msg) {
		if (!debugMode)
			return;
		printDateTime();
		if (msg instanceof Throwable)
			printStackTrace((Throwable) msg);
		else
			System.out.printf(a.a(""), msg);
		blankLines();
	}

	public void debug(String windowSerial, String windowsDataSerial,
			String functionName, String arguments) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);
		System.out.printf(a.a(""), functionName);
		System.out.printf(a.a(""), arguments);
		blankLines();
	}

	/**
	 * A null throwable prints nothing at all, not even the header line.
	 */
	private void printStackTrace(Throwable msg) {
		if (msg != null) {
			System.out.println(a.a(""));
			msg.printStackTrace();
		}
	}

	public void info(Object msg) {
		debug(msg);
	}

	private Logger() {
	};

	public void info(String windowSerial, String windowsDataSerial,
			Object msg, Throwable th) {
		debug(windowSerial, windowsDataSerial, msg, th);
	}

	private void blankLines() {
		System.out.print(a.a(""));
	}

	public void error(String windowSerial, String windowsDataSerial,
			String functionName, String arguments, Throwable th) {
		debug(windowSerial, windowsDataSerial, functionName, arguments, th);
	}

	public void info(String windowSerial, String windowsDataSerial, Object msg) {
		debug(windowSerial, windowsDataSerial, msg);
	}

	public void error(Object msg) {
		debug(msg);
	}

	/**
	 * After the message, it prints either the throwable's trace or a single println line, so every
	 * call ends with exactly one of the two before the trailer.
	 */
	public void debug(String windowSerial, String windowsDataSerial,
			Object msg, Throwable th) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);

		if (msg instanceof Throwable)
			printStackTrace((Throwable) msg);
		else
			System.out.printf(a.a(""), msg);
		if (th != null) {
			printStackTrace(th);
		} else
			System.out.println(a.a(""));
		blankLines();
	}

	public void error(String windowSerial, String windowsDataSerial, Object msg) {
		debug(windowSerial, windowsDataSerial, msg);
	}

	/**
	 * Same layout as the four-argument debug: function name and arguments first, then the
	 * throwable's trace or a println line, then the trailer.
	 */
	public void debug(String windowSerial, String windowsDataSerial,
			String functionName, String arguments, Throwable th) {
		if (!debugMode)
			return;
		printDateTime();
		System.out.printf(a.a(""), windowSerial);
		System.out.printf(a.a(""), windowsDataSerial);
		System.out.printf(a.a(""), functionName);
		System.out.printf(a.a(""), arguments);
		if (th != null) {
			printStackTrace(th);
		} else
			System.out.println(a.a(""));
		blankLines();
	}

	public void info(String windowSerial, String windowsDataSerial,
			String functionName, String arguments) {
		debug(windowSerial, windowsDataSerial, functionName, arguments);
	}

	private void printDateTime() {
		Calendar now = Calendar.getInstance();
		// The same Calendar is passed four times so the format can take several date and time
		// fields from a single timestamp.
		System.out.printf(a.a(""), now, now, now, now);
	}

	/** 無論輸入什麼，都回傳同一個 Logger */
	public static Logger getLogger(Class<?> clz) {
		return logger;
	}
}
