/*
 * Serializable bean for one rule record: tariff, carrier, rule, class, type, indicators, sequence,
 * two typed locations, routing, footnote and dates. Callers set the raw fields and then call
 * setupLocationAfterPropertiesSet, which fills the six derived area, zone and country codes from
 * the two location type and code pairs; until that call, the derived codes are empty strings.
 * toString writes only the raw fields, and fareLookupString is carried alongside them but never
 * printed.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A rule Record 1 (fare class application), a line of the rules file that starts with "1".
 */
public class Record1 implements Serializable {

	private static final long serialVersionUID = 1L;

	private int action;
	private int ruleTariffNumber;
	private String carrierCode = "";
	private String ruleNumber = "";
	private String fareClassCode = "";
	private String fareType = "";
	private String oneWayOrRoundTripIndicator = "";
	private String directionIndicator = "";
	private String sequenceNumber = "";
	/**
	 * Each location comes as a type and code pair; the type letter decides which derived field
	 * receives the code.
	 */
	private String location1Type = "";
	private String location1 = "";
	private String location2Type = "";
	private String location2 = "";
	/**
	 * These six derived codes are written by setupLocationAfterPropertiesSet; afterwards, at most
	 * one of each location's three codes is non-empty.
	 */
	private String location1AreaCode = "";
	private String location1ZoneCode = "";
	private String location1CountryCode = "";
	private String location2AreaCode = "";
	private String location2ZoneCode = "";
	private String location2CountryCode = "";
	private String routingNumber = "";
	private String footnoteCode = "";
	private String effectiveDate = "";
	private String discontinueDate = "";
	/**
	 * Has no initial value, so it is null until set; toString does not write it.
	 */
	private String fareLookupString;

	/**
	 * Turns the location types and codes into the area, zone and country codes that the location matcher reads.
	 */
	public void setupLocationAfterPropertiesSet() {
		// Each location's code goes into exactly one of area, zone or country when its type is
		// "A", "Z" or "N"; any other type, including empty or null, sets all three to empty
		// strings. For example, type "Z" with code "210" gives zone "210" and empty area and
		// country.
		location1AreaCode = "A".equals(location1Type) ? location1 : "";
		location1ZoneCode = "Z".equals(location1Type) ? location1 : "";
		location1CountryCode = "N".equals(location1Type) ? location1 : "";
		// Location 2 follows the same rule independently, so the two locations can resolve to
		// different kinds of code.
		location2AreaCode = "A".equals(location2Type) ? location2 : "";
		location2ZoneCode = "Z".equals(location2Type) ? location2 : "";
		location2CountryCode = "N".equals(location2Type) ? location2 : "";
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getRuleTariffNumber() {
		return ruleTariffNumber;
	}

	/**
	 * A second accessor, under a different spelling, that reads the same ruleTariffNumber field as
	 * getRuleTariffNumber, so both return the same int.
	 */
	public int getRuleTarriffNumber() {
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

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public String getFareType() {
		return fareType;
	}

	public void setFareType(String fareType) {
		this.fareType = fareType;
	}

	public String getOneWayOrRoundTripIndicator() {
		return oneWayOrRoundTripIndicator;
	}

	public void setOneWayOrRoundTripIndicator(String oneWayOrRoundTripIndicator) {
		this.oneWayOrRoundTripIndicator = oneWayOrRoundTripIndicator;
	}

	public String getDirectionIndicator() {
		return directionIndicator;
	}

	public void setDirectionIndicator(String directionIndicator) {
		this.directionIndicator = directionIndicator;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getLocation1Type() {
		return location1Type;
	}

	public void setLocation1Type(String location1Type) {
		this.location1Type = location1Type;
	}

	public String getLocation1() {
		return location1;
	}

	public void setLocation1(String location1) {
		this.location1 = location1;
	}

	public String getLocation2Type() {
		return location2Type;
	}

	public void setLocation2Type(String location2Type) {
		this.location2Type = location2Type;
	}

	public String getLocation2() {
		return location2;
	}

	public void setLocation2(String location2) {
		this.location2 = location2;
	}

	public String getLocation1AreaCode() {
		return location1AreaCode;
	}

	/**
	 * A value set through this setter or the other derived-code setters is overwritten by the next
	 * setupLocationAfterPropertiesSet call.
	 */
	public void setLocation1AreaCode(String location1AreaCode) {
		this.location1AreaCode = location1AreaCode;
	}

	public String getLocation1ZoneCode() {
		return location1ZoneCode;
	}

	public void setLocation1ZoneCode(String location1ZoneCode) {
		this.location1ZoneCode = location1ZoneCode;
	}

	public String getLocation1CountryCode() {
		return location1CountryCode;
	}

	public void setLocation1CountryCode(String location1CountryCode) {
		this.location1CountryCode = location1CountryCode;
	}

	public String getLocation2AreaCode() {
		return location2AreaCode;
	}

	public void setLocation2AreaCode(String location2AreaCode) {
		this.location2AreaCode = location2AreaCode;
	}

	public String getLocation2ZoneCode() {
		return location2ZoneCode;
	}

	public void setLocation2ZoneCode(String location2ZoneCode) {
		this.location2ZoneCode = location2ZoneCode;
	}

	public String getLocation2CountryCode() {
		return location2CountryCode;
	}

	public void setLocation2CountryCode(String location2CountryCode) {
		this.location2CountryCode = location2CountryCode;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getFootnoteCode() {
		return footnoteCode;
	}

	public void setFootnoteCode(String footnoteCode) {
		this.footnoteCode = footnoteCode;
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

	public String getFareLookupString() {
		return fareLookupString;
	}

	public void setFareLookupString(String fareLookupString) {
		this.fareLookupString = fareLookupString;
	}

	@Override
	public String toString() {
		// Writes seventeen columns of raw fields in declared order, action first; the six derived
		// codes and fareLookupString are not written, so two records that differ only in those
		// fields print the same.
		return String.join(",", String.valueOf(action), String.valueOf(ruleTariffNumber), carrierCode, ruleNumber,
				fareClassCode, fareType, oneWayOrRoundTripIndicator, directionIndicator, sequenceNumber, location1Type,
				location1, location2Type, location2, routingNumber, footnoteCode, effectiveDate, discontinueDate);
	}
}
