package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DataTableString;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.sample.rfdbpoc.FareBasisCodeMatcher;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decides whether a category 5 Record 2 applies to a fare already linked to its Record 1, and gathers the
 * Record 3s that the Record 2's data table strings point at. A rule field left blank matches any fare.
 */
public class Record2ToFareAndRecord1MatchingFunctions {

	public static boolean performMatching(PublishedFareAndRules fareAndRules, Record2 record2, LocalDate linkAsOfDate) {
		PublishedFare fare = fareAndRules.getFare();
		return DateMatcher.isDateInWindowAllowedByFareAndRule(linkAsOfDate, fare.getEffectiveDate(), record2.getEffectiveDate(), fare.getDiscontinueDate(), record2.getDiscontinueDate())
				&& LocationMatcher.locationMatch(fare.getDestinationCity(), fare.getDestinationCountry(), fare.getOriginCity(), fare.getOriginCountry(),
						record2.getLocation1Type(), record2.getLocation2Type(), record2.getLocation1AreaCode(), record2.getLocation2AreaCode(),
						record2.getLocation1ZoneCode(), record2.getLocation2ZoneCode(), record2.getLocation1CountryCode(), record2.getLocation2CountryCode())
				&& new FareBasisCodeMatcher().match(record2.getFareClassCode(), fare.getFareClassCode())
				&& Record1ToFareMatchingFunctions.blankOrEqual(record2.getFootnoteCode(), fare.getFootnoteCode());
	}

	/**
	 * @return the Record 3s keyed category number + table number by the Record 2's data table strings, or null when there are none
	 */
	public static List<Record3> getMatchedRecord3List(Record2 record2, Map<String, List<Record3>> record3Map) {
		List<Record3> record3List = new ArrayList<>();
		if (record2.getDataTableStrings() != null) {
			for (DataTableString dts : record2.getDataTableStrings()) {
				List<Record3> found = record3Map.get(dts.getCategoryNumber() + dts.getTableNumber());
				if (found != null) {
					record3List.addAll(found);
				}
			}
		}
		return record3List.isEmpty() ? null : record3List;
	}
}
