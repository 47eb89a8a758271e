/*
 * Checks that LineMapper turns single lines of the sample fare and rule files, and comma-separated
 * location and cross-reference lines, into their record objects. Most tests pick a sample line by
 * its leading characters through line(), so they depend on the contents of the files under
 * data/in. A few tests build lines inline to reach cases those files lack, such as a short cancel
 * line or a footnote limited by country. Many assertions join several getters with '|' so that one
 * comparison shows a run of columns in order.
 */
package com.aa.rpt.faresAndRules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineMapperTest {

	/**
	 * JUnit 5 creates a new test instance for each test method, so each test gets its own mapper.
	 */
	private final LineMapper lm = new LineMapper();

	/**
	 * Returns the first line of the file that begins with the given prefix. When no line matches,
	 * get() throws NoSuchElementException, so a missing sample line fails the test instead of
	 * being skipped.
	 */
	private static String line(String file, String start) throws IOException {
		return Files.lines(Paths.get(file)).filter(l -> l.startsWith(start)).findFirst().get();
	}

	@Test
	void mapsAFareLineWithItsHeaderAndTariffCrossReference() throws IOException {
		// mapFare takes the fare line together with the file's header line, the one starting with
		// PIT. The subscription date and time checked below come from that header line.
		PublishedFare fare = lm.mapFare(line("data/in/fares.txt", "021AA LON  GBDFW  USYEX1"), line("data/in/fares.txt", "PIT"));
		assertEquals(21, fare.getTariffNumber());
		// The rule tariff is not a column of the fare line. The value 5 matches the tariff cross
		// reference checked at the end of this class, where fare tariff 21 pairs with rule tariff
		// 5.
		assertEquals(5, fare.getRuleTariffNumber());
		assertEquals("AA|LON|GB|DFW|US|YEX1|F|99999|1|1000|240101|999999|001|00001",
				String.join("|", fare.getCarrierCode(), fare.getOriginCity(), fare.getOriginCountry(), fare.getDestinationCity(),
						fare.getDestinationCountry(), fare.getFareClassCode(), fare.getFootnoteCode(), fare.getRoutingNumber(),
						fare.getOneWayOrRoundTripIndicator(), fare.getRuleNumber(), fare.getEffectiveDate(),
						fare.getDiscontinueDate(), fare.getLinkNumber(), fare.getSequenceNumber()));
		assertEquals(50000, fare.getFareAmount());
		// The Record 2 key joins the carrier, the fare tariff and the footnote code: AA + 21 + F.
		assertEquals("AA21F", fare.getRecord2Key());
		assertEquals(15, fare.getChangeCodeTag().length());
		assertEquals("261201", fare.getFareSubscriptionDate());
		assertEquals("120000", fare.getFareSubscriptionTime());
		// When no header line is given, mapInternationalFare leaves the subscription date null
		// rather than empty.
		assertNull(lm.mapInternationalFare(line("data/in/fares.txt", "021AA LON")).getFareSubscriptionDate());
	}

	@Test
	void mapsRecord1AndItsLocations() throws IOException {
		Record1 r1 = lm.mapRecord1(line("data/in/rules.txt", "12005AA 1000YFLEX"));
		// The action is the second character of the line: '2' in "12005…" here and '1' in the
		// cancel line below. The rule tariff text 005 is parsed to the number 5.
		assertEquals(2, r1.getAction());
		assertEquals(5, r1.getRuleTarriffNumber());
		assertEquals("AAYFLEX10005", r1.getFareLookupString());
		assertEquals("0000100", r1.getSequenceNumber());
		assertEquals("GB", r1.getLocation1CountryCode());
		assertEquals("US", r1.getLocation2CountryCode());
		// An empty location area maps to an empty string, not to null.
		assertEquals("", r1.getLocation1AreaCode());
		assertEquals("99999", r1.getRoutingNumber());
		assertEquals("999999", r1.getDiscontinueDate());
	}

	@Test
	void mapsAShortCancelLineWithoutThrowing() {
		// This cancel line ends right after the fare class. Columns past its end, such as the
		// sequence number, map to empty strings, and no exception is thrown.
		Record1 cancel = lm.mapRecord1("11005AA 1000YEX1");
		assertEquals(1, cancel.getAction());
		assertEquals("YEX1", cancel.getFareClassCode());
		assertEquals("", cancel.getSequenceNumber());
	}

	@Test
	void mapsRecord2WithItsDataTableStringsAndAlternativeRule() throws IOException {
		String line = line("data/in/rules.txt", "22005AA 1000005        0000100");
		Record2 r2 = lm.mapRecord2(line, line("data/in/rules.txt", "PARIR"));
		assertEquals("AA10005", r2.getFareLookUpString());
		assertEquals("YEX1", r2.getFareClassCode());
		List<DataTableString> dts = r2.getDataTableStrings();
		// The one data table string on the line keeps its category 005 and table 00000101 as text,
		// with their leading zeros.
		assertEquals(1, dts.size());
		assertEquals("005", dts.get(0).getCategoryNumber());
		assertEquals("00000101", dts.get(0).getTableNumber());
		// When the alternative rule columns are blank, the rule tariff maps to -1 and the rule
		// number maps to an empty string.
		Record2 noAlternative = lm.mapRecord2AlternativeRule(line, "");
		assertEquals(-1, noAlternative.getRuleTariffNumber());
		assertEquals("", noAlternative.getRuleNumber());
		// Puts 0082000 into character positions 15 to 21 of the line. That gives an alternative
		// rule tariff of 008, read as 8, and a rule number of 2000.
		Record2 alternative = lm.mapRecord2AlternativeRule(line.substring(0, 15) + "0082000" + line.substring(22), "");
		assertEquals(8, alternative.getRuleTariffNumber());
		assertEquals("2000", alternative.getRuleNumber());
	}

	@Test
	void mapsFootnoteRecord2AndRecord3s() throws IOException {
		Record2Footnote fn = lm.mapRecord2Footnote(line("data/in/rules.txt", "22021AA F"));
		assertEquals("AA21F", fn.getCarrierCode() + fn.getFareTarriffNumber() + fn.getFootNoteCode());
		assertEquals("99999", fn.getRoutingNumber());
		assertEquals("00000201", fn.getDataTableStrings().get(0).getTableNumber());
		// Replaces everything from character 37 onward with two location fields: type N with
		// country GB and type C with city LON. This tests a footnote that is limited by location.
		Record2Footnote byCountry = lm.mapRecord2Footnote(line("data/in/rules.txt", "22021AA F").substring(0, 37) + "NGB   CLON  ");
		assertEquals("GB", byCountry.getOriginCountryCode());
		assertEquals("LON", byCountry.getDestinationCityCode());

		Record3 r3 = lm.mapRecord3(line("data/in/rules.txt", "3200500000101"));
		assertEquals("00500000101", r3.getCategoryNumber() + r3.getTableNumber());
		// The last advance purchase period, 014, and its unit, D, read together as one string.
		assertEquals("014D", r3.getAdvancePurchaseLastPeriod() + r3.getAdvancePurchaseLastPeriodUnits());
		Record3Cat14 cat14 = lm.mapRecord3Cat14(line("data/in/rules.txt", "32014"));
		assertEquals("2", cat14.getAction());
		// The expired date is empty on this sample line, so the joined string ends with '|'.
		assertEquals("240101|301231|", cat14.getCommenceDate() + "|" + cat14.getLastCompletedDate() + "|" + cat14.getExpiredDate());
	}

	@Test
	void mapsLocationsIncludingTheHeaderLineAndTheTariffCrossReference() {
		// The fields of a location line are, in order, city, airport, state, country, area and
		// zone. The airport field is not among those checked here.
		Location dfw = lm.mapLocation("DFW,DFW,TX,US,1,110");
		assertEquals("DFW|TX|US|1|110", String.join("|", dfw.getCityCode(), dfw.getStateCode(), dfw.getCountryCode(), dfw.getArea(), dfw.getZoneCode()));
		// The CSV header line is not rejected. It maps to a Location whose city code is the header
		// word itself.
		assertEquals("cityCode", lm.mapLocation("cityCode,airportCode,stateCode,countryCode,area,zoneCode").getCityCode());
		// A line with only two fields leaves the missing fields, such as the zone, as empty
		// strings.
		assertEquals("", lm.mapLocation("LON,LHR").getZoneCode());

		// A cross-reference line holds the fare tariff and then the rule tariff.
		FareToRuleCrossReference xref = lm.mapFareToRuleCrossReference("44,8");
		assertEquals(44, xref.getFareTariffNumber());
		assertEquals(8, xref.getRuleTariffNumber());
		// The static lookup answers in both directions: fare tariff 44 gives rule tariff 8, and
		// rule tariff 5 gives back fare tariff 21.
		assertEquals(8, FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(44));
		assertEquals(21, FareRuleNumberToRuleTariffNumberXRef.getFareTariffNumber(5));
		// An unknown fare tariff gives 0 rather than throwing an exception.
		assertEquals(0, FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(999));
	}
}
