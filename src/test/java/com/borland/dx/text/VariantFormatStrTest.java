/*
 * Checks that masks format and parse values in the Brazilian Portuguese locale, where dots group
 * thousands and a comma marks decimals.
 */
package com.borland.dx.text;

import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;

public class VariantFormatStrTest {
	@Test
	public void formatsAndParsesADateAndANumberWithAMask() throws Exception {
		Locale br = new Locale("pt", "BR");

		Variant date = new Variant();
		date.setDate(java.sql.Date.valueOf("2024-03-05"));
		VariantFormatStr dateMask = new VariantFormatStr("dd/MM/yyyy", Variant.DATE, br);
		assertEquals("05/03/2024", dateMask.format(date));
		assertEquals(java.sql.Date.valueOf("2024-03-05"), dateMask.parse("05/03/2024").getAsObject());

		Variant number = new Variant();
		number.setBigDecimal(new BigDecimal("1234.5"));
		VariantFormatStr numberMask = new VariantFormatStr("#,##0.00", Variant.BIGDECIMAL, br);
		assertEquals("1.234,50", numberMask.format(number));
		// Uses compareTo rather than equals, since the parsed value may carry a different scale
		// than 1234.5.
		assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) numberMask.parse("1.234,50").getAsObject()));
		// An integer mask parses a grouped negative text into a Long.
		assertEquals(Long.valueOf(-1235), new VariantFormatStr("#,##0", Variant.LONG, br).parse("-1.235").getAsObject());
	}
}
