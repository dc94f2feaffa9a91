package wfr.com;

import wfr.exceptions.ExceptionMessage;

/**
 * Receives the progress of a code generation.
 */
public interface CodeGeneratorProgressInterface {

	/**
	 * Called as generation advances. The interface itself sets no range on percent.
	 */
	public void setPercent(int percent);

	public void setMessage(ExceptionMessage message, Object... args);
}
