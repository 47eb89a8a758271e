/*
 * Checks how six-character YYMMDD text becomes a LocalDate, with open values mapped to the ends of
 * the calendar.
 */
package com.aa.rpt.faresAndRulesUtils;

import static com.aa.rpt.faresAndRulesUtils.ATPCODateFormatHelper.getDateFromATPCOMaxDateFormatYYMMDD;
import static com.aa.rpt.faresAndRulesUtils.ATPCODateFormatHelper.getDateFromATPCOMinDateFormatYYMMDD;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class ATPCODateFormatHelperTest {

	@Test
	void openDatesAreTheEndsOfTime() {
		assertEquals(LocalDate.of(2025, 6, 30), getDateFromATPCOMaxDateFormatYYMMDD("250630"));
		assertEquals(LocalDate.MAX, getDateFromATPCOMaxDateFormatYYMMDD("999999"));
		assertEquals(LocalDate.MAX, getDateFromATPCOMaxDateFormatYYMMDD(""));
		assertEquals(LocalDate.MAX, getDateFromATPCOMaxDateFormatYYMMDD(null));
		assertEquals(LocalDate.of(2024, 1, 1), getDateFromATPCOMinDateFormatYYMMDD("240101"));
		// For the minimum date, all zeros and empty text both give LocalDate.MIN, just as all
		// nines, empty text and null give LocalDate.MAX for the maximum.
		assertEquals(LocalDate.MIN, getDateFromATPCOMinDateFormatYYMMDD("000000"));
		assertEquals(LocalDate.MIN, getDateFromATPCOMinDateFormatYYMMDD(""));
	}
}
