package com.aa.rpt.faresAndRules;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fare tariff to rule tariff look-ups, loaded once per JVM from the cross-reference file named by
 * internationalFareTariffNumberToRuleTariffNumberXrefFilename.
 */
public class FareRuleNumberToRuleTariffNumberXRef {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final Map<Integer, Integer> fareTariffToRuleTariff = new HashMap<>();
	private static final Map<Integer, Integer> ruleTariffToFareTariff = new HashMap<>();

	static {
		String filename = ResourceBundle.getBundle("faresAndRules").getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
		LineMapper lm = new LineMapper();
		try {
			// Blank lines are dropped before mapping, so an empty or trailing line does not fail
			// parsing. Any other malformed line throws from the mapper and fails class
			// initialisation.
			List<FareToRuleCrossReference> xrefs = Files.readAllLines(Paths.get(filename)).stream().filter(line -> !line.trim().isEmpty())
					.map(lm::mapFareToRuleCrossReference).collect(Collectors.toList());
			xrefs.forEach(x -> {
				fareTariffToRuleTariff.put(x.getFareTariffNumber(), x.getRuleTariffNumber());
				// When two lines share a tariff number, the later line wins in that map. The two
				// maps are then not exact inverses of each other.
				ruleTariffToFareTariff.put(x.getRuleTariffNumber(), x.getFareTariffNumber());
			});
		} catch (IOException e) {
			// A missing or unreadable file fails class initialisation. The first use of this class
			// throws, and later uses get NoClassDefFoundError.
			throw new UncheckedIOException(e);
		}
		logger.info("loaded " + fareTariffToRuleTariff.size() + " tariff cross references from " + filename);
	}

	/**
	 * @return the rule tariff of the fare tariff, 0 when the cross-reference has none
	 */
	public static int getRuleTariffNumber(int fareTariffNumber) {
		// 0 means no cross reference, so a real tariff 0 in the file cannot be told apart from a
		// miss.
		return fareTariffToRuleTariff.getOrDefault(fareTariffNumber, 0);
	}

	/**
	 * @return the fare tariff of the rule tariff, 0 when the cross-reference has none
	 */
	public static int getFareTariffNumber(int ruleTariffNumber) {
		return ruleTariffToFareTariff.getOrDefault(ruleTariffNumber, 0);
	}
}
