// Stand-in for netscape.javascript.JSObject (the browser's bridge to an applet's page) for a page with no browser
// behind it: nothing runs the scripts, so eval writes each one to the applet's console and answers null.
// It compiles only with the module jdk.jsobject left out (javac --limit-modules java.se,jdk.compiler).
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private final Applet applet;

	private JSObject(Applet applet) {
		this.applet = applet;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject(applet);
	}

	public Object eval(String script) {
		System.out.println(applet.getClass().getName() + " eval: " + script);
		return null;
	}
}
