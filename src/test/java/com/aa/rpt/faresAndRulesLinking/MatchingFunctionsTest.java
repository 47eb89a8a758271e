/*
 * Tests how a fare is matched, field by field, against Record 1 and Record 2 rules, and how Record
 * 3s are found for a Record 2. Each helper maps a baseline rule line that matches the LON-DFW YEX1
 * sample fare. It then lets the test change fields through a Consumer, derives the location data
 * again, and calls the matching function as of a fixed link date. Each assertion therefore shows
 * the effect of only the fields it changes.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class MatchingFunctionsTest {

	private static final LocalDate LINK_DATE = LocalDate.of(2026, 12, 15);
	private final LineMapper lm = new LineMapper();

	private PublishedFare fare() throws IOException {
		return lm.mapInternationalFare(Files.lines(Paths.get("data/in/fares.txt")).filter(l -> l.startsWith("021AA LON  GBDFW  USYEX1")).findFirst().get());
	}

	/**
	 * setupLocationAfterPropertiesSet runs after the consumer, so the location data it sets up is
	 * derived from the edited fields rather than from the original line.
	 */
	private boolean record1Matches(Consumer<Record1> rule) throws IOException {
		// The baseline Record 1 has tariff 005, rule 1000, class YEX1, sequence 0000100, routing
		// 99999 and open-ended dates. Its location, footnote and fare type fields are blank.
		Record1 r1 = lm.mapRecord1("12005AA 1000YEX1            0000100             99999     240101999999");
		rule.accept(r1);
		r1.setupLocationAfterPropertiesSet();
		return Record1ToFareMatchingFunctions.performMatching(fare(), r1, LINK_DATE);
	}

	@Test
	void record1RuleFieldsMatchWhenBlankOrEqual() throws IOException {
		assertTrue(record1Matches(r1 -> { }));
		// An effective date on the link date matches, but one a day later does not. A discontinue
		// date one day before the link date fails.
		assertTrue(record1Matches(r1 -> r1.setEffectiveDate("261215")));
		assertFalse(record1Matches(r1 -> r1.setEffectiveDate("261216")));
		assertFalse(record1Matches(r1 -> r1.setDiscontinueDate("261214")));
		assertTrue(record1Matches(r1 -> r1.setOneWayOrRoundTripIndicator("1")));
		assertFalse(record1Matches(r1 -> r1.setOneWayOrRoundTripIndicator("2")));
		// An empty routing accepts any fare routing. The routing 00012 differs from the fare's
		// 99999 and fails.
		assertTrue(record1Matches(r1 -> r1.setRoutingNumber("")));
		assertFalse(record1Matches(r1 -> r1.setRoutingNumber("00012")));
		// A footnote code or fare type matches only when it is blank or equal to the fare's value.
		assertTrue(record1Matches(r1 -> r1.setFootnoteCode("F")));
		assertFalse(record1Matches(r1 -> r1.setFootnoteCode("G")));
		assertTrue(record1Matches(r1 -> r1.setFareType("")));
		assertFalse(record1Matches(r1 -> r1.setFareType("XPN")));
		// Country locations match in either direction: US then GB matches the GB-to-US fare, while
		// FR then US fails.
		assertTrue(record1Matches(r1 -> { r1.setLocation1Type("N"); r1.setLocation1("US"); r1.setLocation2Type("N"); r1.setLocation2("GB"); }));
		assertFalse(record1Matches(r1 -> { r1.setLocation1Type("N"); r1.setLocation1("FR"); r1.setLocation2Type("N"); r1.setLocation2("US"); }));
		// The area is found through the location data of the fare's LON origin. Area 2 matches and
		// area 3 does not.
		assertTrue(record1Matches(r1 -> { r1.setLocation1Type("A"); r1.setLocation1("2"); }));
		assertFalse(record1Matches(r1 -> { r1.setLocation1Type("A"); r1.setLocation1("3"); }));
		// from the country GB to the zone 110 (DFW), and from the zone 210 (LON) to the zone 110 read either way
		assertTrue(record1Matches(r1 -> { r1.setLocation1Type("N"); r1.setLocation1("GB"); r1.setLocation2Type("Z"); r1.setLocation2("110"); }));
		assertTrue(record1Matches(r1 -> { r1.setLocation1Type("Z"); r1.setLocation1("210"); r1.setLocation2Type("Z"); r1.setLocation2("110"); }));
	}

	private boolean record2Matches(Consumer<Record2> rule) throws IOException {
		// The baseline Record 2 has tariff 005, rule 1000, sequence 0000100 and blank matching
		// fields. Its only data table string is category 005, table 00000101.
		Record2 r2 = lm.mapRecord2("22005AA 1000005        0000100                                            240101999999 00500000101  ");
		rule.accept(r2);
		r2.setupLocationAfterPropertiesSet();
		PublishedFareAndRules fr = new PublishedFareAndRules();
		fr.setFare(fare());
		return Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, LINK_DATE);
	}

	@Test
	void record2RuleFieldsMatchWhenBlankOrEqual() throws IOException {
		assertTrue(record2Matches(r2 -> { }));
		assertTrue(record2Matches(r2 -> r2.setFareClassCode("YEX1")));
		// A '-' in the Record 2 fare class matches any character, so Y-X1 matches YEX1.
		assertTrue(record2Matches(r2 -> r2.setFareClassCode("Y-X1")));
		assertFalse(record2Matches(r2 -> r2.setFareClassCode("QEX1")));
		assertTrue(record2Matches(r2 -> r2.setFootnoteCode("F")));
		assertFalse(record2Matches(r2 -> r2.setFootnoteCode("G")));
		// A Record 2 whose discontinue date lies before the link date fails.
		assertFalse(record2Matches(r2 -> r2.setDiscontinueDate("250101")));
		assertFalse(record2Matches(r2 -> { r2.setLocation1Type("N"); r2.setLocation1("FR"); }));
	}

	@Test
	void record3sAreFoundByCategoryAndTableNumberOfEachDataTableString() {
		Record2 r2 = lm.mapRecord2("22005AA 1000005        0000100                                            240101999999 00500000101   00500000102  ");
		Record3 r101 = lm.mapRecord3("3200500000101 014D");
		Record3 r102 = lm.mapRecord3("3200500000102");
		// Each data table string is looked up by category plus table number, as in 00500000101.
		// The found Record 3s come back in the order of the data table strings. The category 014
		// entry with the same table number is never selected.
		assertEquals(List.of(r101, r102), Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(r2,
				Map.of("00500000101", List.of(r101), "00500000102", List.of(r102), "01400000101", List.of(lm.mapRecord3("3201400000101")))));
		// When no data table string finds its key, the result is null, not an empty list.
		assertNull(Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(r2, Map.of("00500000999", List.of(r101))));
	}
}
