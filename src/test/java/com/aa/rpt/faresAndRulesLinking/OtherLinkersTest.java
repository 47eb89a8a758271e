/*
 * Checks the other linkers that take inputs from the same input creator: the general rules linker,
 * the alternative rules linker, the footnote linker POC, and Cat5Cat14Joiner, which merges the
 * output of a rules linker with that of a footnote linker. Each test builds inputs from the sample
 * fares and the sample rules, sometimes with one rule line appended. It then collects the linked
 * fares into a map keyed by origin city and fare class, to see which fares were linked and to
 * which records.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

class OtherLinkersTest {

	private static final LocalDate LINK_DATE = LocalDate.of(2026, 12, 15);
	// a Record 2 of rule 3000 whose alternative rule is tariff 5, rule 1000, for fares with footnote F
	private static final String ALTERNATIVE_RULE = "22005AA 30000050051000 0000050                    F                       240101999999 00500000101  ";

	/**
	 * The fares always come from the sample file; only the rule lines vary from test to test.
	 */
	private static FaresAndRulesLinkingInputCreatorUsingPojo inputs(JavaRDD<String> rules) {
		return new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null, null, new SparkHelper().getRddOfStrings("data/in/fares.txt"), rules);
	}

	private static JavaRDD<String> rules() {
		return new SparkHelper().getRddOfStrings("data/in/rules.txt");
	}

	/**
	 * Gives the same subscription date and time as the sample fare file's header.
	 */
	private static final String FARE_HEADER = "PIT              261201120000";

	private static Map<String, PublishedFareAndRules> byFare(JavaRDD<PublishedFareAndRules> linked) {
		// Collectors.toMap throws on a duplicate key, so a fare linked twice fails the test.
		return linked.collect().stream().collect(Collectors.toMap(fr -> fr.getFare().getOriginCity() + fr.getFare().getFareClassCode(), fr -> fr));
	}

	@Test
	void generalRulesLinkerLinksLikeTheRulesLinker() {
		FaresAndRulesLinkingInputCreatorUsingPojo in = inputs(rules());
		String header = rules().first();
		Map<String, PublishedFareAndRules> linked = byFare(new FareToGeneralRulesLinker(in.createFaresInput(FARE_HEADER), in.createRecord1Input(header),
				in.createRecord2Input(header), in.createRecord3Input(header)).link(LINK_DATE));
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONYEX1", "LONYFLEX"), linked.keySet().stream().sorted().collect(Collectors.toList()));
		// LONYFLEX's Record 2 leads to table 00000102, not to the table 00000101 that YEX1 uses.
		assertEquals("00000102", linked.get("LONYFLEX").getRecord2().getRecord3List().get(0).getTableNumber());
	}

	@Test
	void alternativeRulesLinkerKeepsRecord2sOfTheFaresFootnote() {
		List<String> lines = new ArrayList<>(rules().collect());
		lines.add(ALTERNATIVE_RULE);
		// One partition keeps the lines in list order, so the appended rule does not change which
		// line is first; lines.get(0) is still the header.
		JavaRDD<String> rules = SparkObjects.sparkContext().parallelize(lines, 1);
		FaresAndRulesLinkingInputCreatorUsingPojo in = inputs(rules);
		String header = lines.get(0);
		Map<String, PublishedFareAndRules> linked = byFare(new FareToAlternativeRulesLinker(in.createFaresInput(FARE_HEADER), in.createRecord1Input(header),
				in.createRecord2AlternativeRuleInput(header), in.createRecord3Input(header)).link(LINK_DATE));
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONYEX1", "LONYFLEX"), linked.keySet().stream().sorted().collect(Collectors.toList()));
		// The LON YEX1 fare carries footnote F, so it takes the added Record 2 with sequence
		// 0000050. LHR YEX1 is still returned, but its Record 2 is null.
		assertEquals("0000050", linked.get("LONYEX1").getRecord2().getSequenceNumber());
		assertNull(linked.get("LHRYEX1").getRecord2());
	}

	@Test
	void footnoteLinkerPocAndTheCategoryJoinerLinkFootnotesOnce() {
		// footnote G, with its Record 3 here, is limited to the cities LHR-NYC: the LON-DFW fare BGX, of the same countries, stays unlinked
		List<String> lines = new ArrayList<>(rules().collect());
		lines.add("22021AA G  014        0000050        CLHR  CNYC   99999                  240101999999   01400000201  ");
		FaresAndRulesLinkingInputCreatorUsingPojo in = inputs(SparkObjects.sparkContext().parallelize(lines, 1));
		String header = lines.get(0);
		JavaRDD<String> locations = new SparkHelper().getRddOfStrings("data/in/location.csv");
		Map<String, PublishedFareAndRules> poc = byFare(new FareToFootnoteLinkerPOC(in.createFaresInput(FARE_HEADER), in.createRecord2FootnoteInput(header),
				in.createRecord3Cat14Input(header), locations).link(LINK_DATE));
		// The POC returns only fares whose footnote it linked. G links to none because it is
		// limited to the cities LHR and NYC.
		assertEquals(List.of("LONBFN", "LONYEX1"), poc.keySet().stream().sorted().collect(Collectors.toList()));
		assertEquals("00000201", poc.get("LONBFN").getRecord2Footnote().getRecord3List().get(0).getTableNumber());

		FareToRulesLinker cat5 = new FareToRulesLinker(in.createFaresInput(FARE_HEADER), in.createRecord1Input(header), in.createRecord2Input(header), in.createRecord3Input(header));
		FareToFootnoteLinker cat14 = new FareToFootnoteLinker(in.createFaresInput(FARE_HEADER), in.createRecord2FootnoteInput(header), in.createRecord3Cat14Input(header), locations);
		// Each linker is run before the joiner receives it.
		cat5.link(LINK_DATE);
		cat14.link(LINK_DATE);
		// LONYEX1, linked by both linkers, appears once with its footnote attached. LONBFN comes
		// only from the footnote side.
		Map<String, PublishedFareAndRules> joined = byFare(new Cat5Cat14Joiner().joinCategories(List.of(cat5, cat14)));
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONBFN", "LONYEX1", "LONYFLEX"), joined.keySet().stream().sorted().collect(Collectors.toList()));
		assertEquals("F", joined.get("LONYEX1").getRecord2Footnote().getFootNoteCode());
		// with the footnote linker missing, the rules linker's fares alone
		assertEquals(List.of("DFWYEX1", "LHRYEX1", "LONYEX1", "LONYFLEX"), byFare(new Cat5Cat14Joiner().joinCategories(List.of(cat5))).keySet().stream().sorted().collect(Collectors.toList()));
	}
}
