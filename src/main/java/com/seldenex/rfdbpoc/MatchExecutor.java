/*
 * Runs a caller-supplied MatchingFunction on one Fare and Record1 pair and returns its verdict.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.Record1;

public class MatchExecutor {
	
	public static boolean match(Fare fare, Record1 record1, MatchingFunction mf) {
		return mf.match(fare, record1);
	}

}
