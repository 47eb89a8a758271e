package com.sample.rfdbpoc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FareBasisCodeMatcherTest {

	@Test
	void hyphenPatternsOfTheRuleFareBasis() throws Exception {
		FareBasisCodeMatcher matcher = new FareBasisCodeMatcher();
		// blank matches all; without a hyphen the codes must be equal
		assertTrue(matcher.match("", "YEX1"));
		assertTrue(matcher.match("YEX1", "YEX1"));
		assertFalse(matcher.match("YEX", "YEX1"));
		// a trailing hyphen: a prefix, not followed by a digit after a digit
		assertTrue(matcher.match("Y-", "YEX1"));
		assertFalse(matcher.match("Q-", "YEX1"));
		// "Y1-" fails against "Y12" because the prefix ends in a digit and a digit follows it.
		assertFalse(matcher.match("Y1-", "Y12"));
		// a hyphen inside: both parts in order, the first at the start
		assertTrue(matcher.match("Y-X1", "YEX1"));
		assertFalse(matcher.match("E-X1", "YEX1"));
		// After "YE" there is no further "E" in "YEX1", so the second part is not found in order.
		assertFalse(matcher.match("YE-E", "YEX1"));
		// a leading hyphen: at least one character before the part, digits not run together
		assertTrue(matcher.match("-EX1", "YEX1"));
		assertFalse(matcher.match("-YEX1", "YEX1"));
		assertFalse(matcher.match("-2", "Y12"));
		// both with hyphens never match
		assertFalse(matcher.match("Y-", "Y-1"));
		// call is checked on one pair only, where it gives the same result as match.
		assertTrue(matcher.call("Y-X1", "YEX1"));
	}
}
