/*
 * Bundles carrier, rule number and rule tariff number with the Record2 objects that share them;
 * the key has no sequence number column. It is not Serializable and has no toString.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 2s grouped by the columns a fare joins them on.
 */
public class Record2GroupedByKey {

	private String carrierCode;
	private String ruleNumber;
	private int ruleTariffNumber;
	/**
	 * The list is kept as the reference passed in.
	 */
	private List<Record2> record2List;

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(String ruleNumber) {
		this.ruleNumber = ruleNumber;
	}

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

	public List<Record2> getRecord2List() {
		return record2List;
	}

	public void setRecord2List(List<Record2> record2List) {
		this.record2List = record2List;
	}
}
