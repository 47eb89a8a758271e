/*
 * Tests one Record 1 against one fare with a chain of && checks that stops at the first failure:
 * the date window, then the location fields, then one-way or round-trip, routing, footnote and
 * fare type. The last four use blankOrEqual, which treats an empty rule value as a wildcard, and
 * Record2ToFareAndRecord1MatchingFunctions reuses it for footnotes.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;

import java.time.LocalDate;

/**
 * Decides whether a Record 1 applies to a fare whose carrier, fare class, rule and rule tariff it already shares.
 * A rule field left blank matches any fare.
 */
public class Record1ToFareMatchingFunctions {

	/**
	 * A Record 1 routing number of "99999" matches any fare routing, just as a blank one does.
	 */
	public static boolean performMatching(PublishedFare fare, Record1 record1, LocalDate linkAsOfDate) {
		return DateMatcher.isDateInWindowAllowedByFareAndRule(linkAsOfDate, fare.getEffectiveDate(), record1.getEffectiveDate(), fare.getDiscontinueDate(), record1.getDiscontinueDate())
				&& LocationMatcher.locationMatch(fare.getDestinationCity(), fare.getDestinationCountry(), fare.getOriginCity(), fare.getOriginCountry(),
						record1.getLocation1Type(), record1.getLocation2Type(), record1.getLocation1AreaCode(), record1.getLocation2AreaCode(),
						record1.getLocation1ZoneCode(), record1.getLocation2ZoneCode(), record1.getLocation1CountryCode(), record1.getLocation2CountryCode())
				&& blankOrEqual(record1.getOneWayOrRoundTripIndicator(), fare.getOneWayOrRoundTripIndicator())
				&& (record1.getRoutingNumber().equals("99999") || blankOrEqual(record1.getRoutingNumber(), fare.getRoutingNumber()))
				&& blankOrEqual(record1.getFootnoteCode(), fare.getFootnoteCode())
				&& blankOrEqual(record1.getFareType(), fare.getFareType());
	}

	/**
	 * The rule value must not be null because isEmpty is called on it; a null fare value matches
	 * only an empty rule. Rule "" with fare "R" gives true, "R" with "R" gives true, and "R" with
	 * "O" gives false.
	 */
	static boolean blankOrEqual(String ruleValue, String fareValue) {
		return ruleValue.isEmpty() || ruleValue.equals(fareValue);
	}
}
