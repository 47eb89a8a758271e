/*
 * Pairs a fare tariff number with a rule tariff number, both ints that default to 0, and toString
 * prints them as "fare,rule", so 21 and 4 give "21,4".
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A line of the fare tariff to rule tariff cross-reference file.
 */
public class FareToRuleCrossReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private int fareTariffNumber;
	private int ruleTariffNumber;

	public int getFareTariffNumber() {
		return fareTariffNumber;
	}

	public void setFareTariffNumber(int fareTariffNumber) {
		this.fareTariffNumber = fareTariffNumber;
	}

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	@Override
	public String toString() {
		return fareTariffNumber + "," + ruleTariffNumber;
	}
}
