package com.aa.rpt.faresAndRulesUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Converts ATPCO YYMMDD dates. A blank or sentinel date is open: "999999" ends never, "000000" starts always.
 */
public class ATPCODateFormatHelper {

	/**
	 * "yy" resolves to 2000-2099, so "240101" is 2024-01-01.
	 */
	private static final DateTimeFormatter yyMMddFormatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);

	/**
	 * For discontinue and expiry dates: a blank, "999999" or "000000" date gives LocalDate.MAX.
	 */
	public static LocalDate getDateFromATPCOMaxDateFormatYYMMDD(String yymmdd) {
		// After trimming, any length other than 6 counts as open. A 6-character text that is not a
		// valid date throws DateTimeParseException.
		if (yymmdd == null || yymmdd.trim().length() != 6 || yymmdd.trim().equals("999999") || yymmdd.trim().equals("000000")) {
			return LocalDate.MAX;
		}
		return LocalDate.parse(yymmdd.trim(), yyMMddFormatter);
	}

	/**
	 * For effective and commence dates: a blank or "000000" date gives LocalDate.MIN.
	 */
	public static LocalDate getDateFromATPCOMinDateFormatYYMMDD(String yymmdd) {
		// "999999" is not special here; it fails to parse and throws.
		if (yymmdd == null || yymmdd.trim().length() != 6 || yymmdd.trim().equals("000000")) {
			return LocalDate.MIN;
		}
		return LocalDate.parse(yymmdd.trim(), yyMMddFormatter);
	}
}
