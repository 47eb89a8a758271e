/*
 * Runs three local-file programs through their main methods and checks what they print to standard
 * output, captured by printedLines and sorted so the order of printing does not matter.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aa.rpt.faresAndRulesUtils.TestSupport.Program;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LocalFileToolsTest {

	/**
	 * Swaps System.out for an autoflushing stream over a byte buffer and restores the original in
	 * finally, so a failing program cannot leave output redirected; trimming removes any carriage
	 * return left after splitting on "\n".
	 */
	private static List<String> printedLines(Program program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return Arrays.stream(printed.toString().split("\n")).map(String::trim).sorted().collect(Collectors.toList());
	}

	@Test
	void displaysFareCountsByMarket() throws Exception {
		assertEquals(List.of("market: DFWLON, count: 1", "market: LHRDFW, count: 1", "market: LONDFW, count: 6", "market: LONNYC, count: 1"),
				printedLines(() -> DisplayFareGroupCountsByMarketAndByTariff.main(new String[0])));
	}

	@Test
	void printsRecord1GroupsWithMoreThanOneActionCode() throws Exception {
		List<String> lines = printedLines(() -> FindRecord1sForSubscriptionTest.main(new String[0]));
		// Exactly two printed groups are expected, and only the first 16 characters of each are
		// compared, so the rest of each line may vary.
		assertEquals(2, lines.size());
		assertEquals("12005AA 1000YEX1", lines.get(0).substring(0, 16));
		assertEquals("13005AA 1000YEX1", lines.get(1).substring(0, 16));
	}

	@Test
	void printsRecord2GroupsWithMoreThanOneActionCode() throws Exception {
		List<String> lines = printedLines(() -> FindRecord2sForSubscriptionTest.main(new String[0]));
		assertEquals(2, lines.size());
		assertEquals("21005AA 1000005", lines.get(0).substring(0, 15));
		assertEquals("22005AA 1000005", lines.get(1).substring(0, 15));
	}
}
