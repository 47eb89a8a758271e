/*
 * Bundles four key columns (rule tariff number, carrier, rule number and sequence number) with the
 * Record2 objects that share them. It is not Serializable, has no toString, and nothing here
 * checks that the listed records match the key.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 2s grouped by their merge key, for picking the one to keep.
 */
public class Record2GroupByKeyForSubs {

	private int ruleTariffNumber;
	private String carrierCode;
	private String ruleNumber;
	private String sequenceNumber;
	/**
	 * Stored and returned as the same reference; unlike in Record2GroupedByKey, the sequence
	 * number is part of this key.
	 */
	private List<Record2> record2List;

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	public void setRuleTariffNumber(int ruleTariffNumber) {
		this.ruleTariffNumber = ruleTariffNumber;
	}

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

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public List<Record2> getRecord2List() {
		return record2List;
	}

	public void setRecord2List(List<Record2> record2List) {
		this.record2List = record2List;
	}
}
