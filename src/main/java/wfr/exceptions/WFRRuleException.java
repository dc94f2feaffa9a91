/*
 * Error raised for a rule, carrying the rule name and optionally a component code and description.
 * getShowMessage writes one labelled line for each of these that is not blank, then a message
 * label, then the base class's text, so the context comes before the error itself. printStackTrace
 * adds the rule name to the console output only when the current thread has no Resources.
 */
package wfr.exceptions;

import unnamed.a;

import wfr.util.Resources;

public class WFRRuleException extends WebrunException {

	private static final long serialVersionUID = 6636051583787149575L;
	private String componentName;
	private String componentDescription;

	private String ruleName;

	public String getComponentName() {
		return componentName;
	}

	public WFRRuleException(String message, String ruleName) {
		super(message);
		this.ruleName = ruleName;
	}


	public WFRRuleException(ExceptionMessage msgLabel, String ruleName) {
		super(msgLabel);
		this.ruleName = ruleName;
	}


	public WFRRuleException(ExceptionMessage msgLabel, String ruleName, String componentName, String componentDescription) {
		super(msgLabel);
		this.ruleName = ruleName;
		this.componentName = componentName;
		this.componentDescription = componentDescription;
	}

	public String getComponentDescription() {
		return componentDescription;
	}


	public WFRRuleException(ExceptionMessage msgLabel, ExceptionMessage... objs)
	{
		super(msgLabel, objs);
	}


	/**
	 * Same localized parameters as the base ExceptionMessage... constructor, with the rule name
	 * added.
	 */
	public WFRRuleException(ExceptionMessage msgLabel, String ruleName, ExceptionMessage... objs)
	{
		super(msgLabel, objs);
		this.ruleName = ruleName;
		localizeParameters = true;
	}



	@Override
	public void printStackTrace() {

		Resources res = Resources.getThreadResources();
		if ( res == null ){
			// With no thread Resources the base printStackTrace cannot show the localized text, so
			// the rule name is written here before the standard trace.
			System.out.printf(a.a(""), this.ruleName);
		}
		super.printStackTrace();
	}

	public WFRRuleException(ExceptionMessage msgLabel)
	{
		super(msgLabel);
	}

	/**
	 * Unlike the ExceptionMessage... form, these parameters are formatted as given and not looked
	 * up.
	 */
	public WFRRuleException(ExceptionMessage msgLabel, String ruleName, Object...objs)
	{
		super(msgLabel, objs);
		this.ruleName = ruleName;
	}


	public WFRRuleException(String message)
	{
		super(message);
	}

	@Override
	public String getShowMessage(Resources res, boolean showCause, boolean showStyle) {

		StringBuilder builder = new StringBuilder();

		// Each header line is written only for a nonblank value; showStyle decides whether extra
		// strings surround the label.
		boolean hasRule = getRuleName() != null && getRuleName().trim().length() > 0;
		if (hasRule)
			builder.append(showStyle ? a.a("") : "").append(res.getString(ExceptionMessage.LABEL_RULE) ).append(a.a("") ).append(showStyle ? a.a("") : "").append(getRuleName() ).append("\n");

		boolean hasComponent = getComponentName() != null && getComponentName().trim().length() > 0;
		if (hasComponent)
			builder.append( showStyle ? a.a("") : "").append(res.getString(ExceptionMessage.LABEL_COMPONENT_CODE) ).append(a.a("") ).append(showStyle ? a.a("") : "").append( getComponentName() ).append("\n");

		boolean hasDescription = getComponentDescription() != null && getComponentDescription().trim().length() > 0;
		if ( hasDescription )
			builder.append(showStyle ? a.a("") : "").append(res.getString(ExceptionMessage.LABEL_COMPONENT_DESCRIPTION) ).append(a.a("") ).append(showStyle ? a.a("") : "").append( getComponentDescription() ).append("\n");

		// The message label has no trailing newline, so the base text continues on the same line.
		if (hasRule || hasComponent || hasDescription )
			builder.append(showStyle ? a.a("") : "").append(res.getString(ExceptionMessage.LABEL_MESSAGE) ).append(a.a("") ).append(showStyle ? a.a("") : "");

		builder.append( super.getShowMessage(res, showCause, showStyle));

		return builder.toString();	

	}

	public WFRRuleException(Throwable t) {
		super(t);
	}

	public WFRRuleException(ExceptionMessage msg, Object... objs) {
		super(msg, objs);
	}

	public String getRuleName() {
		return ruleName;
	}
}
