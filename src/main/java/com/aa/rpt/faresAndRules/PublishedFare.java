package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * An international (ATPCO "PIT") fare, one line of the fares file.
 */
public class PublishedFare implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spaceId;
	private int tariffNumber;
	private int ruleTariffNumber;
	private String carrierCode = "";
	private String originCity = "";
	private String originCountry = "";
	private String destinationCity = "";
	private String destinationCountry = "";
	private String fareClassCode = "";
	private String footnoteCode = "";
	private String routingNumber = "";
	private String oneWayOrRoundTripIndicator = "";
	private String directionIndicator = "";
	private String fareType = "";
	private String ruleNumber = "";
	private String effectiveDate = "";
	private String discontinueDate = "";
	private long fareAmount;
	private String maintenanceControlNumber = "";
	private String linkNumber = "";
	private String sequenceNumber = "";
	private String changeCodeTag = "";
	private String fareSubscriptionDate;
	private String fareSubscriptionTime;
	private String record1Key;
	private String record2Key;
	private String key;

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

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

	public String getOriginCountry() {
		return originCountry;
	}

	public void setOriginCountry(String originCountry) {
		this.originCountry = originCountry;
	}

	public String getDestinationCity() {
		return destinationCity;
	}

	public void setDestinationCity(String destinationCity) {
		this.destinationCity = destinationCity;
	}

	public String getDestinationCountry() {
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry) {
		this.destinationCountry = destinationCountry;
	}

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public String getFootnoteCode() {
		return footnoteCode;
	}

	public void setFootnoteCode(String footnoteCode) {
		this.footnoteCode = footnoteCode;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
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

	public String getFareType() {
		return fareType;
	}

	public void setFareType(String fareType) {
		this.fareType = fareType;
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

	public String getMaintenanceControlNumber() {
		return maintenanceControlNumber;
	}

	public void setMaintenanceControlNumber(String maintenanceControlNumber) {
		this.maintenanceControlNumber = maintenanceControlNumber;
	}

	public String getLinkNumber() {
		return linkNumber;
	}

	public void setLinkNumber(String linkNumber) {
		this.linkNumber = linkNumber;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getChangeCodeTag() {
		return changeCodeTag;
	}

	public void setChangeCodeTag(String changeCodeTag) {
		this.changeCodeTag = changeCodeTag;
	}

	public String getFareSubscriptionDate() {
		return fareSubscriptionDate;
	}

	public void setFareSubscriptionDate(String fareSubscriptionDate) {
		this.fareSubscriptionDate = fareSubscriptionDate;
	}

	public String getFareSubscriptionTime() {
		return fareSubscriptionTime;
	}

	public void setFareSubscriptionTime(String fareSubscriptionTime) {
		this.fareSubscriptionTime = fareSubscriptionTime;
	}

	public String getRecord1Key() {
		return record1Key;
	}

	public void setRecord1Key(String record1Key) {
		this.record1Key = record1Key;
	}

	public String getRecord2Key() {
		return record2Key;
	}

	public void setRecord2Key(String record2Key) {
		this.record2Key = record2Key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return String.join(",", String.valueOf(tariffNumber), carrierCode, originCity, originCountry, destinationCity,
				destinationCountry, fareClassCode, footnoteCode, routingNumber, oneWayOrRoundTripIndicator,
				directionIndicator, fareType, ruleNumber, effectiveDate, discontinueDate, String.valueOf(fareAmount),
				linkNumber, sequenceNumber, String.valueOf(ruleTariffNumber));
	}
}
