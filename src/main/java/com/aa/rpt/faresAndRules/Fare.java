/*
 * Plain Serializable bean that carries one fare's tariff, carrier, market, class, rule, date,
 * amount and link fields, plus two key strings, through get/set pairs. toString writes the fare
 * fields as one comma-separated line, and PublishedFare extends this class with more fields and
 * its own layout.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A fare: the fields that every fare file has, as the Spark SQL programs read them.
 */
public class Fare implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both tariff numbers are ints that default to 0, so an unset tariff prints as "0" rather than
	 * as an empty column.
	 */
	private int tariffNumber;
	private int ruleTariffNumber;
	private String carrierCode = "";
	private String originCity = "";
	private String destinationCity = "";
	private String fareClassCode = "";
	private String ruleNumber = "";
	private String effectiveDate = "";
	private String discontinueDate = "";
	/**
	 * Held as a whole number; toString prints it as it is, with no decimal point or scaling.
	 */
	private long fareAmount;
	private String linkNumber = "";
	/**
	 * Unlike the other string fields, the two key strings have no initial value, so they stay null
	 * until set; toString leaves them out.
	 */
	private String record1Key;
	private String fareKey;

	public int getTariffNumber() {
		return tariffNumber;
	}

	public void setTariffNumber(int tariffNumber) {
		this.tariffNumber = tariffNumber;
	}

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

	public String getOriginCity() {
		return originCity;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity) {
		this.destinationCity = destinationCity;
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

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getDiscontinueDate() {
		return discontinueDate;
	}

	public void setDiscontinueDate(String discontinueDate) {
		this.discontinueDate = discontinueDate;
	}

	public long getFareAmount() {
		return fareAmount;
	}

	public void setFareAmount(long fareAmount) {
		this.fareAmount = fareAmount;
	}

	public String getLinkNumber() {
		return linkNumber;
	}

	public void setLinkNumber(String linkNumber) {
		this.linkNumber = linkNumber;
	}

	public String getRecord1Key() {
		return record1Key;
	}

	public void setRecord1Key(String record1Key) {
		this.record1Key = record1Key;
	}

	public String getFareKey() {
		return fareKey;
	}

	public void setFareKey(String fareKey) {
		this.fareKey = fareKey;
	}

	@Override
	public String toString() {
		// Writes eleven columns in this order, with the rule tariff number last even though it is
		// declared second; a string field set to null is written as "null", and values are not
		// quoted.
		return String.join(",", String.valueOf(tariffNumber), carrierCode, originCity, destinationCity, fareClassCode, ruleNumber,
				effectiveDate, discontinueDate, String.valueOf(fareAmount), linkNumber, String.valueOf(ruleTariffNumber));
	}
}
