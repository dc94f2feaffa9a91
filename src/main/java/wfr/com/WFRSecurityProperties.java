package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;

/**
 * The security settings of a system, read from its properties.
 */
public class WFRSecurityProperties implements Serializable {

	private static final long serialVersionUID = -4170936283645528873L;

	private boolean formValidateNavigatorAction, formRemoveDBName, permissionRemoveInvisibleFields;

	/** extensions an uploaded file may have; any when empty */
	private List<String> uploadExtensions;

	/**
	 * All four values are read once, when the object is built. WFRSystem keeps this instance, so
	 * property changes made later are not seen.
	 */
	public WFRSecurityProperties(WFRSystem sys) {
		formValidateNavigatorAction = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		formRemoveDBName = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		permissionRemoveInvisibleFields = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		// One extension per line, without the dot.
		uploadExtensions = Functions.stringToList(sys.getAdvancedProperty(a.a("")), "\n");
	}

	/** @return true when a form's insert, edit and delete are checked against its permissions */
	public boolean formValidateNavigatorAction() {
		return formValidateNavigatorAction;
	}

	/** @return true when the page leaves out the database names of fields */
	public boolean formRemoveDBName() {
		return formRemoveDBName;
	}

	/** @return true when fields the user may not see are left out of the page */
	public boolean permissionRemoveInvisibleFields() {
		return permissionRemoveInvisibleFields;
	}

	/**
	 * Refuses a file whose extension is not among the allowed ones.
	 */
	public void uploadValidateExtension(File file) throws WFRException {
		// An empty list allows every file.
		if (uploadExtensions.isEmpty())
			return;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Only the text after the last dot counts, and the match is case-sensitive. For example,
		// "a.tar.gz" is checked as "gz". A name with no dot is always refused.
		if (dot == -1 || !uploadExtensions.contains(name.substring(dot + 1)))
			throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}
}
