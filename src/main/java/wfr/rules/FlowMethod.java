/*
 * Serializable data holder for one flow function: its category, names, code and type, parameter
 * list, and its source in Java, JavaScript, .NET and bd forms. DotNetFlowMethodsManager puts a
 * method in the generated .NET file and its change hash only when dotNetFunction is true. It uses
 * dotNetSource as the body and description as the comment above it.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.List;

public class FlowMethod implements Serializable {
	private FlowMethodCategory category;
	private String description;
	private String summary;
	/**
	 * Stored and returned as the same list reference, so a change made through either side is seen
	 * by both.
	 */
	private List<String> params;
	private String callName;
	private String name;
	private Long code;
	private Integer type;
	private String javaSource;
	private String javascriptSource;
	/**
	 * Trimmed before it is written to the file, and skipped there when blank. The raw text still
	 * feeds the change hash, so whitespace edits trigger regeneration.
	 */
	private String dotNetSource;
	private String bdSource;
	private String compatibility;
	private String variantReturn;
	/**
	 * False by default, so a method stays out of the .NET file until this is set.
	 */
	private boolean dotNetFunction;
		
	private static final long serialVersionUID = 2956791296062691057L;
	public FlowMethodCategory getCategory() {
		return category;
	}
	public void setCategory(FlowMethodCategory category) {
		this.category = category;
	}
	public String getCallName() {
		return callName;
	}
	public void setCallName(String callName) {
		this.callName = callName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getCode() {
		return code;
	}
	public void setCode(Long code) {
		this.code = code;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public String getJavaSource() {
		return javaSource;
	}
	public void setJavaSource(String javaSource) {
		this.javaSource = javaSource;
	}
	public String getBdSource() {
		return bdSource;
	}
	public void setBdSource(String bdSource) {
		this.bdSource = bdSource;
	}
	public String getCompatibility() {
		return compatibility;
	}
	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}
	public String getVariantReturn() {
		return variantReturn;
	}
	public void setVariantReturn(String variantReturn) {
		this.variantReturn = variantReturn;
	}
	public String getJavascriptSource() {
		return javascriptSource;
	}
	public void setJavascriptSource(String javascriptSource) {
		this.javascriptSource = javascriptSource;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public List<String> getParams() {
		return params;
	}
	public void setParams(List<String> params) {
		this.params = params;
	}
	public boolean isDotNetFunction() {
		return dotNetFunction;
	}	
	public void setDotNetFunction(boolean dotNetFunction) {
		this.dotNetFunction = dotNetFunction;
	}
	public String getDotNetSource() {
		return dotNetSource;
	}
	public void setDotNetSource(String dotNetSource) {
		this.dotNetSource = dotNetSource;
	}
}
