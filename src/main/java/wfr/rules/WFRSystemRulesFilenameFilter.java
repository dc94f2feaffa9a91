/*
 * Accepts non-null file names that start with the reduced system code and end with the string from
 * a.a(""); removeRules deletes exactly these files.
 */
package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.a;

import wfr.com.WFRSystem;

public class WFRSystemRulesFilenameFilter implements FilenameFilter {

	private WFRSystem sys;

	public WFRSystemRulesFilenameFilter(WFRSystem sys) {
		this.sys = sys;
	}

	public boolean accept(File dir, String filename) {

		if (filename != null
				&& filename.startsWith(RulesFunctions.reduceVariable(sys
						.getCode()))
				&& filename.endsWith(a.a(""))) {
			return true;
		} else {
			return false;
		}

	}

}
