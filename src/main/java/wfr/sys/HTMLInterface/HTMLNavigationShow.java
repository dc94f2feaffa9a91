/*
 * Declares the contract for showing the records of a JDBC ResultSet, moving through them and
 * searching them by per-field comparisons, where every operation may throw a checked Exception.
 */
package wfr.sys.HTMLInterface;

import java.sql.ResultSet;
import java.util.List;

public interface HTMLNavigationShow {

	public void showResult(ResultSet rs) throws Exception;

	public void showResultsDown() throws Exception;

	public void showResultsTop() throws Exception;

	/**
	 * search the records of a DesktopForm
	 *
	 */
	public boolean searchResults(List<String> fieldNames, List<String> comparators, List<String> values, boolean caseInsensive, boolean contains)
			throws Exception;

	public ResultSet getNavigationResultSet() throws Exception;

	public void navigateResults(String showDirection, boolean showSelectedOnTop, boolean showSelectedOnly) throws Exception;

}
