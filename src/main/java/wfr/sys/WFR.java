/*
 * Holds the WFRSystem that getInstance builds from one WFREFile; only the single-argument
 * constructor calls extractSystem first.
 */
package wfr.sys;

import wfr.com.WFREFile;
import wfr.com.WFRSystem;

public class WFR {
	private WFRSystem sys;
	
	public WFR(WFREFile wfre, boolean debugManager) throws Exception {
		this.sys = WFRSystem.getInstance(wfre, debugManager, false);
	}

	public WFR(WFREFile wfre) throws Exception {
		wfre.extractSystem();
		this.sys = WFRSystem.getInstance(wfre);
	}
	
	public WFRSystem getSystem() {
		return this.sys;
	}
	
}
