/*
 * Menu entry carrying a command string; its code is the system code followed by the given code.
 */
package wfr.com;

public class WFRMenuGeneric extends WFRMenu { 
	private String command = "";
	
	public String getCommand() {
		return this.command;
	}

	public WFRMenuGeneric(final WFRSystem system, String description, String code, String cmd) {
		super(system, description, system.getCode() + code);
		this.command = cmd;
	}

}
