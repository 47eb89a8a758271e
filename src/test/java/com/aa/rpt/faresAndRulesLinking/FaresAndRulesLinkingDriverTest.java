/*
 * Runs FaresAndRulesLinkingDriver end to end, both on the sample files and on small inline fare
 * and rule lines. It checks which fares are linked to Records 1, 2 and 3 and which to footnote
 * Records 2 and 3. The driver reads its header lines and link date from static fields, so the
 * class sets them once before all tests. One test moves the link date and restores it in finally,
 * so that later tests see the usual date. The remaining tests cover dropping previous footnotes
 * that the current rules cancel, and the pricing delta between two linked sets.
 */
package com.aa.rpt.faresAndRulesLinking;

import static com.aa.rpt.faresAndRulesUtils.TestSupport.setStatic;
import static com.aa.rpt.faresAndRulesUtils.TestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FaresAndRulesLinkingDriverTest {

	@BeforeAll
	static void headersAndLinkDateAsMainSetsThem() throws Exception {
		// The field names are passed as strings, so renaming any of these driver fields shows up
		// only when the tests run, not when they compile.
		setStatic(FaresAndRulesLinkingDriver.class, "fareHeaderLine", new SparkHelper().getRddOfStrings("data/in/fares.txt").first());
		setStatic(FaresAndRulesLinkingDriver.class, "rulesHeaderLine", new SparkHelper().getRddOfStrings("data/in/rules.txt").first());
		setStatic(FaresAndRulesLinkingDriver.class, "linkAsOfDate", LocalDate.of(2026, 12, 15));
	}

	@Test
	void linksTheSampleFaresToTheirRulesAndFootnotes() {
		List<PublishedFareAndRules> linked = FaresAndRulesLinkingDriver
				.executeLinking(new SparkHelper().getRddOfStrings("data/in/fares.txt"), new SparkHelper().getRddOfStrings("data/in/rules.txt"))
				.collect();
		// The key is origin city plus fare class. Collectors.toMap throws IllegalStateException on
		// a duplicate key, so a fare linked twice fails here, before the size check.
		Map<String, PublishedFareAndRules> byFare = linked.stream()
				.collect(Collectors.toMap(fr -> fr.getFare().getOriginCity() + fr.getFare().getFareClassCode(), fr -> fr));
		// QEX2 fails its Record 1's one-way/round-trip, MEX1 its Record 1's dates, YLOW has no Record 1,
		// BGX's footnote has no Record 3; YEX1 from LON is linked by both categories and appears once
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONBFN", "LONYEX1", "LONYFLEX"), byFare.keySet().stream().sorted().collect(Collectors.toList()));
		// A size of 5, equal to the number of distinct keys, confirms that no fare came out twice.
		assertEquals(5, linked.size());

		PublishedFareAndRules both = byFare.get("LONYEX1");
		// Record 1's lookup string, AAYEX110005, followed by its sequence number, 0000100.
		assertEquals("AAYEX1100050000100", both.getRecord1().getFareLookupString() + both.getRecord1().getSequenceNumber());
		assertEquals("0000100", both.getRecord2().getSequenceNumber());
		assertEquals("00000101", both.getRecord2().getRecord3List().get(0).getTableNumber());
		assertEquals("F", both.getRecord2Footnote().getFootNoteCode());
		assertEquals("00000201", both.getRecord2Footnote().getRecord3List().get(0).getTableNumber());
		// The date from the fare file header, 261201, is carried onto the linked object.
		assertEquals("261201", both.getFareFileHeaderDate());

		assertEquals("0000200", byFare.get("LONYFLEX").getRecord2().getSequenceNumber());
		// LHR YEX1 links through the rules only, so its footnote Record 2 stays null.
		assertNull(byFare.get("LHRYEX1").getRecord2Footnote());
		PublishedFareAndRules footnoteOnly = byFare.get("LONBFN");
		// LONBFN links only through its footnote, so it has no Record 1.
		assertNull(footnoteOnly.getRecord1());
		assertEquals("F", footnoteOnly.getRecord2Footnote().getFootNoteCode());
	}

	@Test
	void linksFootnotesLimitedToACityPairOrACountryPair() {
		// footnote P is limited to the cities DFW-LON, footnote Q to the countries GB-US, footnote M to the country GB and the
		// city DFW (two location lines give their codes); all have Record 3 201
		String footnote = "22021AA %s  014        0000100        %s 99999                  240101999999   01400000201  ";
		// The sample rules come first in the union, so rules.first() below still returns their
		// header line.
		JavaRDD<String> rules = new SparkHelper().getRddOfStrings("data/in/rules.txt").union(SparkObjects.sparkContext()
				.parallelize(List.of(String.format(footnote, "P", "CDFW  CLON  "), String.format(footnote, "Q", "NGB   NUS   "), String.format(footnote, "M", "NGB   CDFW  "))));
		// Each fare names one of the three added footnotes, P, Q or M, in its footnote column.
		JavaRDD<String> fares = SparkObjects.sparkContext().parallelize(List.of("021AA LON  GBDFW  USBP      P 999991    100024010199999900000061000",
				"021AA LON  GBDFW  USBQ      Q 999991    100024010199999900000062000", "021AA LON  GBDFW  USBM      M 999991    100024010199999900000063000"));
		List<String> linked = FaresAndRulesLinkingDriver.executeLinking(fares, rules).map(fr -> fr.getRecord2Footnote().getFootNoteCode()).collect();
		assertEquals(List.of("M", "P", "Q"), linked.stream().sorted().collect(Collectors.toList()));
		// the footnote linker POC, on the same inputs
		FaresAndRulesLinkingInputCreatorUsingPojo in = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null, null, fares, rules);
		String header = rules.first();
		// The POC takes a fare header built inline, rather than the file's header, and it takes
		// the location CSV to resolve the cities and countries named in the footnotes.
		linked = new FareToFootnoteLinkerPOC(in.createFaresInput("PIT              261201120000"), in.createRecord2FootnoteInput(header), in.createRecord3Cat14Input(header),
				new SparkHelper().getRddOfStrings("data/in/location.csv")).link(LocalDate.of(2026, 12, 15)).map(fr -> fr.getRecord2Footnote().getFootNoteCode()).collect();
		assertEquals(List.of("M", "P", "Q"), linked.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void linksFootnotesAsOfTheLinkDate() throws Exception {
		// footnote H ended on 1 January 2025: a run as of 1 June 2024 links it
		LocalDate linkDate = LocalDate.of(2024, 6, 1);
		JavaRDD<String> rules = new SparkHelper().getRddOfStrings("data/in/rules.txt").union(SparkObjects.sparkContext()
				.parallelize(List.of("22021AA H  014        0000100                     99999                  240101250101   01400000201  ")));
		JavaRDD<String> fares = SparkObjects.sparkContext().parallelize(List.of("021AA LON  GBDFW  USBH      H 999991    100024010199999900000064000"));
		// The driver reads the link date from its static field, so the date is moved there. The
		// finally block puts back the usual date even when the assertion fails.
		setStatic(FaresAndRulesLinkingDriver.class, "linkAsOfDate", linkDate);
		try {
			assertEquals(List.of("H"), FaresAndRulesLinkingDriver.executeLinking(fares, rules).map(fr -> fr.getRecord2Footnote().getFootNoteCode()).collect());
		} finally {
			setStatic(FaresAndRulesLinkingDriver.class, "linkAsOfDate", LocalDate.of(2026, 12, 15));
		}
		FaresAndRulesLinkingInputCreatorUsingPojo in = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null, null, fares, rules);
		String header = rules.first();
		// The POC receives the date as an argument, so it needs no change to static state.
		assertEquals(1, new FareToFootnoteLinkerPOC(in.createFaresInput("PIT              261201120000"), in.createRecord2FootnoteInput(header), in.createRecord3Cat14Input(header),
				new SparkHelper().getRddOfStrings("data/in/location.csv")).link(linkDate).count());
	}

	@Test
	void readPreviousDataDropsAFootnoteThatTheCurrentRulesCancel() throws Exception {
		List<String> sampleRules = Files.readAllLines(Paths.get("data/in/rules.txt"));
		String added = sampleRules.get(7);
		JavaRDD<Record2Footnote> previous = SparkObjects.sparkContext().parallelize(List.of(new LineMapper().mapRecord2Footnote(added)));
		JavaRDD<String> current = SparkObjects.sparkContext().parallelize(List.of(added.replaceFirst("^22", "21")));
		// readPreviousData is switched on for the input creator only for this call, and finally
		// resets its settings to none.
		settings(FaresAndRulesLinkingInputCreatorUsingPojo.class, Map.of("readPreviousData", "true"));
		try {
			// The previous data holds only the added footnote and the current rules hold only its
			// cancel, so no footnote should remain.
			assertEquals(0, new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, previous, null, null, null, current)
					.createRecord2FootnoteInput(sampleRules.get(0)).count());
		} finally {
			settings(FaresAndRulesLinkingInputCreatorUsingPojo.class, Map.of());
		}
	}

	/**
	 * Builds a linked fare with only the carrier, cities, class and amount set, and no rules
	 * attached.
	 */
	private static PublishedFareAndRules linkedFare(String fareClass, long amount) {
		PublishedFare fare = new PublishedFare();
		fare.setCarrierCode("AA");
		fare.setOriginCity("LON");
		fare.setDestinationCity("DFW");
		fare.setFareClassCode(fareClass);
		fare.setFareAmount(amount);
		PublishedFareAndRules fr = new PublishedFareAndRules();
		fr.setFare(fare);
		return fr;
	}

	@Test
	void pricingDeltaKeepsNewAndChangedFaresOnly() {
		JavaRDD<PublishedFareAndRules> previous = SparkObjects.sparkContext()
				.parallelize(Arrays.asList(linkedFare("UNCHANGED", 100), linkedFare("CHANGED", 200), linkedFare("DROPPED", 300)));
		JavaRDD<PublishedFareAndRules> current = SparkObjects.sparkContext()
				.parallelize(Arrays.asList(linkedFare("UNCHANGED", 100), linkedFare("CHANGED", 250), linkedFare("NEW", 400)));
		// Compared with the previous set, the delta keeps CHANGED (200 became 250) and NEW (400).
		// UNCHANGED is dropped because it is equal. DROPPED does not appear because the current
		// set lacks it.
		List<String> delta = FaresAndRulesLinkingDriver.performPricingDelta(previous, current).collect().stream()
				.map(fr -> fr.getFare().getFareClassCode() + fr.getFare().getFareAmount()).sorted().collect(Collectors.toList());
		assertEquals(List.of("CHANGED250", "NEW400"), delta);
	}
}
