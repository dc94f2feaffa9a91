// Stand-in for com.steema.teechart.DateTime (a chart renderer served by no registry): an instant on a date axis.
package com.steema.teechart;

import java.util.Date;

public class DateTime extends Date {

	private static final long serialVersionUID = 1L;

	public DateTime(long millis) {
		super(millis);
	}
}
