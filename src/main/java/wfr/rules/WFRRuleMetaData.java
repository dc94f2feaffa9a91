/*
 * Keeps rule parameter types in the order added, plus a return type, each resolved from a type
 * name through WFRRuleType.get.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.List;

public class WFRRuleMetaData {
	private List<WFRRuleType> types = new ArrayList<WFRRuleType>();
	private WFRRuleType returnType;

	public int size() {
		return this.types.size();
	}

	public void add(String type) {
		this.types.add(WFRRuleType.get(type));
	}

	public WFRRuleType getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = WFRRuleType.get(returnType);
	}

	public WFRRuleType get(int i) {
		return this.types.get(i);
	}
}
