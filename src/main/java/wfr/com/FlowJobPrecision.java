package wfr.com;

/**
 * The calendar field a scheduled flow job's time is matched on.
 */
public enum FlowJobPrecision {
	MINUTE, HOUR, DAY, MONTH, WEEKDAY
}
