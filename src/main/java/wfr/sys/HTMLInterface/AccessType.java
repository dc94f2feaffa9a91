package wfr.sys.HTMLInterface;

/**
 * How a session uses the forms: as a user, editing permissions, or developing.
 */
public enum AccessType {
	NORMAL, PERMISSION, DEVELOPMENT
}
