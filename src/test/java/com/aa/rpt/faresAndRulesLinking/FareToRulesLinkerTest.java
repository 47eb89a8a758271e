/*
 * Exercises the advance purchase path of linking. The sample fare and rule text becomes RDDs of
 * fares and of Records 1, 2 and 3, and FareToRulesLinker links them as of a date.
 * produceAdvancedPurchaseMFD then reports the lowest allowed fare of each market for each number
 * of days before travel. A second test calls AdvancedPurchase directly on fare and Record 2 pairs
 * built by hand, to cover hour units, area locations and alternative data table strings.
 */
package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.api.java.JavaRDD;
import org.junit.jupiter.api.Test;

class FareToRulesLinkerTest {

	@Test
	void advancePurchaseDaysDecideTheLowestFareOfEachDay() {
		JavaRDD<String> faresText = new SparkHelper().getRddOfStrings("data/in/fares.txt");
		JavaRDD<String> rulesText = new SparkHelper().getRddOfStrings("data/in/rules.txt");
		// The first line of each file is its header, and it is handed to each create method
		// separately from the data lines.
		String rulesHeader = rulesText.first();
		FaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null, null, faresText, rulesText);
		JavaRDD<PublishedFare> fares = inputCreator.createFaresInput(faresText.first());
		FareToRulesLinker linker = new FareToRulesLinker(fares, inputCreator.createRecord1Input(rulesHeader),
				inputCreator.createRecord2Input(rulesHeader), inputCreator.createRecord3Input(rulesHeader));
		linker.link(LocalDate.of(2026, 12, 15));

		// IntStream.range(13, 15) yields the days 13 and 14, since the end value is exclusive.
		// Each output row gives the market, a letter, and then day:fareClass/amount for each day.
		// For LONDFW, at 13 days only YFLEX at 90000 qualifies; at 14 days the cheaper YEX1 at
		// 50000 wins.
		List<String> mfds = linker.produceAdvancedPurchaseMFD(linker.getLinkedFaresAndRules(),
				IntStream.range(13, 15).boxed().collect(Collectors.toList()), fares).map(Object::toString).collect();
		// YEX1 (50000) asks 14 days' advance purchase; YFLEX (90000) none
		assertEquals(List.of("DFWLON,Y,13:YEX1/52000,14:YEX1/52000", "LHRDFW,Y,13:YEX1/45000,14:YEX1/45000", "LONDFW,Y,13:YFLEX/90000,14:YEX1/50000"),
				mfds.stream().sorted().collect(Collectors.toList()));
	}

	/**
	 * Builds one fare and a Record 2 of rule tariff 5 whose location 1 is type A, value 2. The
	 * line is padded with 42 spaces to the date columns, and the given data table strings are
	 * appended. The method returns AdvancedPurchase's verdict for the two fixed dates.
	 */
	private static boolean advancePurchaseAllows(String fare, String dataTableStrings) {
		LineMapper lm = new LineMapper();
		PublishedFareAndRules fr = new PublishedFareAndRules();
		fr.setFare(lm.mapInternationalFare(fare));
		// a Record 2 whose location 1 is the area 2 (LON)
		fr.setRecord2(lm.mapRecord2("22005AA 1000005        0000100A2" + " ".repeat(42) + "240101999999" + dataTableStrings));
		return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(fr, LocalDate.of(2026, 12, 15), LocalDate.of(2026, 12, 16));
	}

	@Test
	void advancePurchaseRulesCountHoursAndReadAreasAndAlternatives() {
		// The unit H counts hours, so 072H becomes 72 / 24 = 3 days.
		assertEquals(3, AdvancedPurchase.calculateAPMaxNumber(new LineMapper().mapRecord3("3200500000101 072H")));
		// outbound from the area 2: LON-DFW
		assertTrue(advancePurchaseAllows("021AA LON  GBDFW  USYEX1", " 005000001011O"));
		// inbound to the area 2 or (":") outbound from it: DFW-LON is inbound
		assertTrue(advancePurchaseAllows("021AA DFW  USLON  GBYEX1", " 005000001011I:005000001011O"));
	}
}
