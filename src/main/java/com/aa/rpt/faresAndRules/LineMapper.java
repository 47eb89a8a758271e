/*
 * Turns single lines of the fares and rules files into model objects by cutting fields at fixed
 * offsets. Each map method first pads its line with `pad`, then reads fields with `text` or
 * `number`, and finally builds the lookup strings that the linking code joins on. The overloads
 * that take a header line ignore it, except `mapFare`, which adds the subscription date and time.
 * `mapRecord2AlternativeRule` runs `mapRecord2` first and then overwrites its tariff, rule and
 * lookup string.
 */
package com.aa.rpt.faresAndRules;

import static com.aa.rpt.faresAndRulesLinking.Constants.RECORD3_LENGTH;
import static com.aa.rpt.faresAndRulesLinking.Constants.SEGMENT_LENGTH;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maps the fixed-width lines of the fares and rules files, and the comma-separated location and tariff
 * cross-reference lines, to model objects. A line shorter than its layout is padded with blanks first;
 * text fields are trimmed and blank numbers are 0.
 */
public class LineMapper implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Length of the fare layout; the last field read, the change code tag, ends at 272, so padding
	 * to this length keeps every substring in range.
	 */
	private static final int FARE_LENGTH = 284;
	private static final int RECORD1_LENGTH = 110;
	private static final int RECORD2_DATA_TABLE_START = 86;
	private static final int FOOTNOTE_DATA_TABLE_START = 87;

	/**
	 * Left-justifies with blanks through `%-Ns` formatting, so a 20-character line padded to 29
	 * gains 9 trailing blanks; a line already long enough is returned unchanged, never cut.
	 */
	private static String pad(String line, int length) {
		return line.length() >= length ? line : String.format("%-" + length + "s", line);
	}

	private static String text(String line, int start, int end) {
		return line.substring(start, end).trim();
	}

	/**
	 * Only a field that trims to empty gets `blankValue`; any other non-digit text makes
	 * `Integer.parseInt` throw `NumberFormatException`.
	 */
	private static int number(String line, int start, int end, int blankValue) {
		String s = text(line, start, end);
		return s.isEmpty() ? blankValue : Integer.parseInt(s);
	}

	public PublishedFare mapFare(String line, String fareHeaderLine) {
		PublishedFare fare = mapInternationalFare(line);
		// Pads the header to 29 so that the date at 17-23 and the time at 23-29 can always be cut,
		// even from a short header.
		String header = pad(fareHeaderLine, 29);
		fare.setFareSubscriptionDate(header.substring(17, 23));
		fare.setFareSubscriptionTime(header.substring(23, 29));
		return fare;
	}

	public PublishedFare mapInternationalFare(String line) {
		String l = pad(line, FARE_LENGTH);
		PublishedFare fare = new PublishedFare();
		fare.setTariffNumber(number(l, 0, 3, 0));
		fare.setCarrierCode(text(l, 3, 6));
		fare.setOriginCity(text(l, 6, 11));
		fare.setOriginCountry(text(l, 11, 13));
		fare.setDestinationCity(text(l, 13, 18));
		fare.setDestinationCountry(text(l, 18, 20));
		fare.setFareClassCode(text(l, 20, 28));
		fare.setFootnoteCode(text(l, 28, 30));
		fare.setRoutingNumber(text(l, 30, 35));
		fare.setOneWayOrRoundTripIndicator(text(l, 35, 36));
		fare.setDirectionIndicator(text(l, 36, 37));
		fare.setFareType(text(l, 37, 40));
		fare.setRuleNumber(text(l, 40, 44));
		fare.setEffectiveDate(text(l, 44, 50));
		fare.setDiscontinueDate(text(l, 50, 56));
		String amount = text(l, 56, 67);
		// The amount is read as a `long`, so leading zeros drop, for example "00000012345" becomes
		// 12345, and a blank amount becomes 0.
		fare.setFareAmount(amount.isEmpty() ? 0 : Long.parseLong(amount));
		fare.setMaintenanceControlNumber(text(l, 67, 75));
		fare.setLinkNumber(text(l, 246, 249));
		fare.setSequenceNumber(text(l, 249, 254));
		// Unlike the other fields this one is not trimmed, so it keeps its blanks and always has
		// 15 characters.
		fare.setChangeCodeTag(l.substring(257, 272));
		// The first call loads the cross-reference class, which reads its file; a read failure
		// then surfaces here as a class initialization error. A fare tariff that is not in the
		// file gets rule tariff 0.
		fare.setRuleTariffNumber(FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(fare.getTariffNumber()));
		// The parts are concatenated with no separator and no zero padding, so carrier "XX",
		// tariff 21 and footnote "F1" give "XX21F1".
		fare.setRecord2Key(fare.getCarrierCode() + fare.getTariffNumber() + fare.getFootnoteCode());
		return fare;
	}

	public Record1 mapRecord1(String line, String rulesHeaderLine) {
		return mapRecord1(line);
	}

	public Record1 mapRecord1(String line) {
		String l = pad(line, RECORD1_LENGTH);
		Record1 r1 = new Record1();
		r1.setAction(number(l, 1, 2, 0));
		r1.setRuleTariffNumber(number(l, 2, 5, 0));
		r1.setCarrierCode(text(l, 5, 8));
		r1.setRuleNumber(text(l, 8, 12));
		r1.setFareClassCode(text(l, 12, 20));
		r1.setFareType(text(l, 20, 23));
		r1.setOneWayOrRoundTripIndicator(text(l, 23, 24));
		r1.setDirectionIndicator(text(l, 24, 25));
		r1.setSequenceNumber(text(l, 28, 35));
		r1.setLocation1Type(text(l, 35, 36));
		r1.setLocation1(text(l, 36, 41));
		r1.setLocation2Type(text(l, 41, 42));
		r1.setLocation2(text(l, 42, 47));
		r1.setRoutingNumber(text(l, 48, 53));
		r1.setFootnoteCode(text(l, 53, 55));
		r1.setEffectiveDate(text(l, 58, 64));
		r1.setDiscontinueDate(text(l, 64, 70));
		// Built from fields that were already trimmed; carrier "XX", class "Y", rule "1234" and
		// tariff 21 give "XXY123421".
		r1.setFareLookupString(r1.getCarrierCode() + r1.getFareClassCode() + r1.getRuleNumber() + r1.getRuleTariffNumber());
		r1.setupLocationAfterPropertiesSet();
		return r1;
	}

	public Record2 mapRecord2(String line, String rulesHeaderLine) {
		return mapRecord2(line);
	}

	public Record2 mapRecord2(String line) {
		// Padding to the data table start plus one segment means a line that stops before its
		// table still yields one blank segment, which is skipped, giving an empty list.
		String l = pad(line, RECORD2_DATA_TABLE_START + SEGMENT_LENGTH);
		Record2 r2 = new Record2();
		r2.setAction(number(l, 1, 2, 0));
		r2.setRuleTariffNumber(number(l, 2, 5, 0));
		r2.setCarrierCode(text(l, 5, 8));
		r2.setRuleNumber(text(l, 8, 12));
		r2.setSequenceNumber(text(l, 23, 30));
		r2.setLocation1Type(text(l, 30, 31));
		r2.setLocation1(text(l, 31, 36));
		r2.setLocation2Type(text(l, 36, 37));
		r2.setLocation2(text(l, 37, 42));
		r2.setFareClassCode(text(l, 42, 50));
		r2.setFootnoteCode(text(l, 50, 52));
		r2.setEffectiveDate(text(l, 74, 80));
		r2.setDiscontinueDate(text(l, 80, 86));
		r2.setDataTableStrings(mapDataTableStrings(l, RECORD2_DATA_TABLE_START));
		r2.setFareLookUpString(r2.getCarrierCode() + r2.getRuleNumber() + r2.getRuleTariffNumber());
		// Must follow the location setters, because it copies the types and codes into the derived
		// area, zone and country fields.
		r2.setupLocationAfterPropertiesSet();
		return r2;
	}

	/**
	 * Maps a category 5 Record 2 under its alternative rule: tariff -1 and rule "" when it names none.
	 */
	public Record2 mapRecord2AlternativeRule(String line, String rulesHeaderLine) {
		// A separate padded copy is needed for offsets 15-22, because `mapRecord2` pads only its
		// own copy of the line.
		String l = pad(line, RECORD2_DATA_TABLE_START);
		Record2 r2 = mapRecord2(line);
		// A blank alternative tariff becomes -1 rather than 0. With a blank rule as well, carrier
		// "XX" gets the lookup string "XX-1".
		r2.setRuleTariffNumber(number(l, 15, 18, -1));
		r2.setRuleNumber(text(l, 18, 22));
		// The lookup string is rebuilt because the one made by `mapRecord2` still holds the tariff
		// and rule read at 2-5 and 8-12.
		r2.setFareLookUpString(r2.getCarrierCode() + r2.getRuleNumber() + r2.getRuleTariffNumber());
		return r2;
	}

	private static List<DataTableString> mapDataTableStrings(String l, int start) {
		List<DataTableString> dataTableStrings = new ArrayList<>();
		// Steps one segment at a time and stops when a whole segment no longer fits, so a partial
		// trailing segment is dropped. A blank segment is skipped rather than ending the loop.
		for (int i = start; i + SEGMENT_LENGTH <= l.length(); i += SEGMENT_LENGTH) {
			String segment = l.substring(i, i + SEGMENT_LENGTH);
			if (segment.trim().isEmpty()) {
				continue;
			}
			DataTableString dts = new DataTableString();
			dts.setRelationalIndicator(text(segment, 0, 1));
			dts.setCategoryNumber(text(segment, 1, 4));
			dts.setTableNumber(text(segment, 4, 12));
			dts.setDirectionalIndicator(text(segment, 12, 13));
			dts.setInboundOutboundIndicator(text(segment, 13, 14));
			dataTableStrings.add(dts);
		}
		return dataTableStrings;
	}

	public Record3 mapRecord3(String line, String rulesHeaderLine) {
		return mapRecord3(line);
	}

	public Record3 mapRecord3(String line) {
		String l = pad(line, RECORD3_LENGTH);
		Record3 r3 = new Record3();
		r3.setAction(number(l, 1, 2, 0));
		r3.setCategoryNumber(text(l, 2, 5));
		r3.setTableNumber(text(l, 5, 13));
		r3.setAdvancePurchaseLastPeriod(text(l, 14, 17));
		r3.setAdvancePurchaseLastPeriodUnits(text(l, 17, 18));
		r3.setAdvanceTicketingTimePeriodBeforeDeparture(text(l, 18, 21));
		r3.setAdvanceTicketingTimePeriodBeforeDepartureUnits(text(l, 21, 22));
		r3.setAdvanceTicketingTimePeriodException(text(l, 22, 25));
		r3.setAdvanceTicketingTimePeriodExceptionUnits(text(l, 25, 26));
		r3.setAdvanceTicketingTimeIndicator(text(l, 26, 27));
		return r3;
	}

	public Record2Footnote mapRecord2Footnote(String line, String rulesHeaderLine) {
		return mapRecord2Footnote(line);
	}

	public Record2Footnote mapRecord2Footnote(String line) {
		String l = pad(line, FOOTNOTE_DATA_TABLE_START + SEGMENT_LENGTH);
		Record2Footnote fn = new Record2Footnote();
		fn.setAction(number(l, 1, 2, 0));
		fn.setFareTariffNumber(number(l, 2, 5, 0));
		fn.setCarrierCode(text(l, 5, 8));
		fn.setFootNoteCode(text(l, 8, 11));
		fn.setSequenceNumber(text(l, 22, 29));
		fn.setFareClassCode(text(l, 29, 37));
		fn.setOriginLocationType(text(l, 37, 38));
		// Type "C" stores the code as a city and type "N" as a country; any other type leaves both
		// unset. The type comes from `text`, so it is never null.
		if (fn.getOriginLocationType().equals("C")) {
			fn.setOriginCityCode(text(l, 38, 43));
		} else if (fn.getOriginLocationType().equals("N")) {
			fn.setOriginCountryCode(text(l, 38, 43));
		}
		fn.setDestinationLocationType(text(l, 43, 44));
		if (fn.getDestinationLocationType().equals("C")) {
			fn.setDestinationCityCode(text(l, 44, 49));
		} else if (fn.getDestinationLocationType().equals("N")) {
			fn.setDestinationCountryCode(text(l, 44, 49));
		}
		fn.setOnewayRoundTripCode(text(l, 49, 50));
		fn.setRoutingNumber(text(l, 50, 55));
		fn.setEffectiveDate(text(l, 73, 79));
		fn.setDiscontinuedDate(text(l, 79, 85));
		fn.setDataTableStrings(mapDataTableStrings(l, FOOTNOTE_DATA_TABLE_START));
		return fn;
	}

	public Record3Cat14 mapRecord3Cat14(String line, String rulesHeaderLine) {
		return mapRecord3Cat14(line);
	}

	public Record3Cat14 mapRecord3Cat14(String line) {
		String l = pad(line, RECORD3_LENGTH);
		Record3Cat14 r3 = new Record3Cat14();
		// The action stays text here, whereas `mapRecord3` parses it as a number.
		r3.setAction(text(l, 1, 2));
		r3.setCategoryNumber(text(l, 2, 5));
		r3.setTableNumber(text(l, 5, 13));
		r3.setCommenceDate(text(l, 13, 19));
		r3.setLastCompletedDate(text(l, 19, 25));
		r3.setExpiredDate(text(l, 25, 31));
		return r3;
	}

	/**
	 * Maps a line "cityCode,airportCode,stateCode,countryCode,area,zoneCode"; the header line maps like any other.
	 */
	public Location mapLocation(String line) {
		// The -1 limit keeps trailing empty fields, and `copyOf` pads a short split with nulls,
		// which become "". For example "ABC,,X" maps to "ABC", "", "X", "", "", "". Fields beyond
		// the sixth are ignored.
		String[] f = Arrays.copyOf(line.split(",", -1), 6);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i] == null ? "" : f[i].trim();
		}
		Location location = new Location();
		location.setCityCode(f[0]);
		location.setAirportCode(f[1]);
		location.setStateCode(f[2]);
		location.setCountryCode(f[3]);
		location.setArea(f[4]);
		location.setZoneCode(f[5]);
		return location;
	}

	/**
	 * Maps a line "fareTariffNumber,ruleTariffNumber".
	 */
	public FareToRuleCrossReference mapFareToRuleCrossReference(String line) {
		// Without a limit, `split` drops trailing empty fields, so a line with fewer than two
		// values throws `ArrayIndexOutOfBoundsException`. Non-numeric values throw
		// `NumberFormatException`.
		String[] f = line.split(",");
		FareToRuleCrossReference xref = new FareToRuleCrossReference();
		xref.setFareTariffNumber(Integer.parseInt(f[0].trim()));
		xref.setRuleTariffNumber(Integer.parseInt(f[1].trim()));
		return xref;
	}
}
