package com.aa.rpt.faresAndRulesLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRules.PublishedFare;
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
		String rulesHeader = rulesText.first();
		FaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new FaresAndRulesLinkingInputCreatorUsingPojo(null, null, null, null, null, null, faresText, rulesText);
		JavaRDD<PublishedFare> fares = inputCreator.createFaresInput(faresText.first());
		FareToRulesLinker linker = new FareToRulesLinker(fares, inputCreator.createRecord1Input(rulesHeader),
				inputCreator.createRecord2Input(rulesHeader), inputCreator.createRecord3Input(rulesHeader));
		linker.link(LocalDate.of(2026, 12, 15));

		List<String> mfds = linker.produceAdvancedPurchaseMFD(linker.getLinkedFaresAndRules(),
				IntStream.range(13, 15).boxed().collect(Collectors.toList()), fares).map(Object::toString).collect();
		// YEX1 (50000) asks 14 days' advance purchase; YFLEX (90000) none
		assertEquals(List.of("DFWLON,Y,13:YEX1/52000,14:YEX1/52000", "LHRDFW,Y,13:YEX1/45000,14:YEX1/45000", "LONDFW,Y,13:YFLEX/90000,14:YEX1/50000"),
				mfds.stream().sorted().collect(Collectors.toList()));
	}
}
