/*
 * Bundles four key columns (carrier, fare class, rule number and rule tariff number) with the list
 * of Record1 objects that share them. It is not Serializable, has no toString, and does not check
 * that the listed records match the key.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 1s grouped by the columns a fare joins them on.
 */
public class Record1GroupByKey {

	private String carrierCode;
	private String fareClassCode;
	private String ruleNumber;
	private int ruleTariffNumber;
	/**
	 * The list is kept as the reference passed in, not copied.
	 */
	private List<Record1> record1List;

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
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

	public List<Record1> getRecord1List() {
		return record1List;
	}

	public void setRecord1List(List<Record1> record1List) {
		this.record1List = record1List;
	}
}
