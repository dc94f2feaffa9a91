/*
 * Divider between menu entries, optionally carrying a code.
 */
package wfr.com;

public class WFRMenuSeparator extends WFRMenu {

	public WFRMenuSeparator() {
		super();
	}
	
	public WFRMenuSeparator(WFRSystem system, String code) {
		super(system);
		this.code = code;
	}

}
