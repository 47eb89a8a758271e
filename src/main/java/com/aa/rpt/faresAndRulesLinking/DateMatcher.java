package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRulesUtils.ATPCODateFormatHelper;

import java.time.LocalDate;

public class DateMatcher {

	/**
	 * This method returns true only if the date to check falls into the input date window allowed by the fare and rule data.
	 * The four input dates represent the received fare and rule data's date window.
	 * The inputDate object represents the date the caller wants to perform a check against.
	 */
	public static boolean isDateInWindowAllowedByFareAndRule(LocalDate inputDate, String fareEffectiveDateYYMMDD, String ruleEffectiveDateYYMMDD, String fareDiscontinueDateYYMMDD, String ruleDiscontinueDateYYMMDD){
		// Discontinue dates go through the max-date helper and effective dates through the
		// min-date helper. Keep that pairing.
		LocalDate fareDiscontinueDate = ATPCODateFormatHelper.getDateFromATPCOMaxDateFormatYYMMDD(fareDiscontinueDateYYMMDD);
		LocalDate ruleDiscontinueDate = ATPCODateFormatHelper.getDateFromATPCOMaxDateFormatYYMMDD(ruleDiscontinueDateYYMMDD);
		LocalDate fareEffectiveDate = ATPCODateFormatHelper.getDateFromATPCOMinDateFormatYYMMDD(fareEffectiveDateYYMMDD);
		LocalDate ruleEffectiveDate = ATPCODateFormatHelper.getDateFromATPCOMinDateFormatYYMMDD(ruleEffectiveDateYYMMDD);
		// Both ends are inclusive, so a date equal to a discontinue or effective date passes. A
		// null inputDate throws NullPointerException.
		return (inputDate.compareTo(fareDiscontinueDate) <= 0 
				&& inputDate.compareTo(ruleDiscontinueDate) <= 0 
				&& inputDate.compareTo(fareEffectiveDate) >= 0
				&& inputDate.compareTo(ruleEffectiveDate) >= 0);
	}
}
