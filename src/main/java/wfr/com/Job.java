package wfr.com;

import java.util.List;

/**
 * A scheduled flow job: the rule to run and its parameters.
 */
public class Job {

	private long id;

	private String ruleName;

	/**
	 * The list is kept as given, not copied, so later changes by the caller show through.
	 */
	private List<String> parameters;

	public void setId(long id) {
		this.id = id;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}
}
