/*
 * Checks footnote linking at three levels: the whole program from input files to text output, the
 * linking class on in-memory lines as of a given date, and its static rules for one fare against
 * one footnote. Test lines are made by text replacement on fixed-width lines, so each replaced
 * fragment keeps its width and the fields after it stay in place.
 */
package com.seldenex.rfdbpoc;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.delete;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.logged;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.outputLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

class FootnoteLinkingTest {

	private static final String OUTPUT = "data/out/int/fareRuleOutput";

	@Test
	void linksTheMergedFaresToTheirFootnotes() throws Exception {
		// The output folder is cleared first so the lines read come from this run only; the
		// finally block then removes all of data/out.
		delete(Paths.get(OUTPUT));
		try {
			RunDriverToSaveCat14Data.main(new String[] { "int", "AA" });
			List<String> lines = outputLines(OUTPUT);
			// Each line is cut before " record1=" so only the fare part is compared; a line
			// without that text would throw here.
			List<String> linked = lines.stream().map(l -> l.substring(0, l.indexOf(" record1="))).collect(Collectors.toList());
			// BFN from LON takes the sub file's higher sequence and BFN from LHR its X change tag; BKX comes with the sub footnote K;
			// BGX's footnote has no Record 3, and BHX's footnote lost its Record 3 to the sub file's cancel;
			// BNX's footnote N is limited to the countries US-ES, BCX's footnote C to the cities NYC-PAR; the BA fare is not AA's
			assertEquals(List.of("fare=[21,AA,DFW,US,MAD,ES,BNX,N,99999,1,,,1000,240101,999999,62000,016,00001,5]",
					"fare=[21,AA,LON,GB,DFW,US,BFN,F,99999,1,,,1000,240101,999999,72000,004,00002,5]",
					"fare=[21,AA,LON,GB,DFW,US,BKX,K,99999,1,,,1000,240101,999999,67000,014,00001,5]",
					"fare=[21,AA,NYC,US,PAR,FR,BCX,C,99999,1,,,1000,240101,999999,61000,015,00001,5]"), linked);
			assertTrue(lines.stream().allMatch(l -> l.endsWith("header=261201120000")));
		} finally {
			delete(Paths.get("data/out"));
		}
		// With no arguments, or only one, the program logs a message starting with "No parameter
		// found" instead of linking.
		assertTrue(logged(() -> RunDriverToSaveCat14Data.main(new String[0])).stream().anyMatch(l -> l.startsWith("No parameter found")));
		assertTrue(logged(() -> RunDriverToSaveCat14Data.main(new String[] { "int" })).stream().anyMatch(l -> l.startsWith("No parameter found")));
	}

	@Test
	void linksAsOfTheLinkDateWithBothSidesOfTheFootnoteLocations() throws Exception {
		// footnote H ended on 1 January 2025; footnote M is limited to the country GB and the city DFW;
		// footnote L to the cities LHR-NYC, of the fare's countries GB-US, so it does not link the LON-DFW fare
		String fare = Files.readAllLines(Paths.get("data/in/int/data/in/fares.txt")).get(1);
		String footnote = Files.readAllLines(Paths.get("data/in/int/footnotes.txt")).get(1);
		// Each fare is the second line of the fares file with only its fare class and footnote
		// swapped, so every other field stays the same.
		JavaRDD<String> fares = SparkObjects.sparkContext().parallelize(List.of(fare.replace("BFN     F", "BHX     H"), fare.replace("BFN     F", "BMX     M"),
				fare.replace("BFN     F", "BLX     L")));
		// H keeps its start date but ends on 250101, while M and L get location fields where the
		// footnote had blanks.
		JavaRDD<String> footnotes = SparkObjects.sparkContext().parallelize(List.of(footnote.replace("AA F", "AA H").replace("240101999999", "240101250101"),
				footnote.replace("AA F", "AA M").replace("0000100                    ", "0000100        NGB   CDFW  "),
				footnote.replace("AA F", "AA L").replace("0000100                    ", "0000100        CLHR  CNYC  ")));
		JavaRDD<String> record3s = SparkObjects.sparkContext().parallelize(List.of(Files.readAllLines(Paths.get("data/in/int/footnotes.txt")).get(4)));
		// The link date of 1 June 2024 comes before H's end date, so H still links.
		List<String> linked = new FareFootnoteLinkRDD2(fares, footnotes, record3s, new SparkHelper().getRddOfStrings("data/in/location.csv"), "PIT              261201120000",
				"AA", "int", SparkObjects.sparkContext()).link(LocalDate.of(2024, 6, 1)).map(fr -> fr.getFare().getFareClassCode()).collect();
		assertEquals(List.of("BHX", "BMX"), linked.stream().sorted().collect(Collectors.toList()));
	}

	/**
	 * Builds one LON-DFW fare and one footnote from fixed lines, lets the caller change either,
	 * then runs one static rule; any check name other than owrt or routing runs the location rule.
	 */
	private static boolean matches(String check, Consumer<PublishedFare> fareChange, Consumer<Record2Footnote> footnoteChange) {
		LineMapper lm = new LineMapper();
		PublishedFare fare = lm.mapInternationalFare("021AA LON  GBDFW  USBFN     F 001231    1000240101999999");
		Record2Footnote footnote = lm.mapRecord2Footnote("22021AA F  014        0000100");
		fareChange.accept(fare);
		footnoteChange.accept(footnote);
		switch (check) {
		case "owrt":
			return FareFootnoteLinkRDD2.isOWRTMatched(fare, footnote);
		case "routing":
			return FareFootnoteLinkRDD2.isRoutingNumberMatched(fare, footnote);
		default:
			return FareFootnoteLinkRDD2.isLocationMatched(fare, footnote);
		}
	}

	@Test
	void footnoteMatchRules() {
		// A fare indicator of 3 matches a footnote code of 1, while an indicator of 2 does not.
		assertTrue(matches("owrt", f -> f.setOneWayOrRoundTripIndicator("3"), fn -> fn.setOnewayRoundTripCode("1")));
		assertFalse(matches("owrt", f -> f.setOneWayOrRoundTripIndicator("2"), fn -> fn.setOnewayRoundTripCode("1")));
		// Routing 99999 matches the unchanged fare and so does 00123, but 00456 with indicator and
		// code both set to 2 does not.
		assertTrue(matches("routing", f -> { }, fn -> fn.setRoutingNumber("99999")));
		assertTrue(matches("routing", f -> { }, fn -> fn.setRoutingNumber("00123")));
		assertFalse(matches("routing", f -> f.setOneWayOrRoundTripIndicator("2"), fn -> { fn.setRoutingNumber("00456"); fn.setOnewayRoundTripCode("2"); }));
		// Blank footnote locations match; cities DFW to LON match the LON-DFW fare read in
		// reverse, while PAR to LON does not.
		assertTrue(matches("location", f -> { }, fn -> { }));
		assertTrue(matches("location", f -> { }, fn -> { fn.setOriginLocationType("C"); fn.setOriginCityCode("DFW"); fn.setDestinationCityCode("LON"); }));
		assertFalse(matches("location", f -> { }, fn -> { fn.setOriginLocationType("C"); fn.setOriginCityCode("PAR"); fn.setDestinationCityCode("LON"); }));
	}
}
