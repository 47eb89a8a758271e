/*
 * Pluggable yes-or-no test of one Fare against one Record1, which MatchExecutor.match invokes.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.Record1;

public interface MatchingFunction {

	boolean match(Fare fare, Record1 record1);

}
