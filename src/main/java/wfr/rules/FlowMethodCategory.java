/*
 * Serializable node of a category tree: each category holds a description, a code and an optional
 * parent, so FlowMethod categories can be nested.
 */
package wfr.rules;

import java.io.Serializable;

public class FlowMethodCategory implements Serializable {
	private String description;
	private Long code;
	private FlowMethodCategory parent;
	private static final long serialVersionUID = -2692991514629464699L;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getCode() {
		return code;
	}
	public void setCode(Long code) {
		this.code = code;
	}
	public FlowMethodCategory getParent() {
		return parent;
	}
	public void setParent(FlowMethodCategory parent) {
		this.parent = parent;
	}

}
