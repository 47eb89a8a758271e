/*
 * Extends Fare with international fields such as the countries, footnote, routing, indicators,
 * fare type and sequence number, and replaces Fare's toString with a wider comma-separated layout.
 * Inherited fields are read through Fare's getters because they are private there. It declares its
 * own serialVersionUID, separate from Fare's.
 */
package com.aa.rpt.faresAndRules;

/**
 * An international (ATPCO "PIT") fare, one line of the fares file: a Fare with the international fields.
 */
public class PublishedFare extends Fare {

	private static final long serialVersionUID = 1L;

	/**
	 * The space id has no initial value, so it is null until set; toString does not write it.
	 */
	private String spaceId;
	private String originCountry = "";
	private String destinationCountry = "";
	private String footnoteCode = "";
	private String routingNumber = "";
	private String oneWayOrRoundTripIndicator = "";
	private String directionIndicator = "";
	private String fareType = "";
	/**
	 * The maintenance control number and change code tag default to empty strings and are also
	 * left out of toString.
	 */
	private String maintenanceControlNumber = "";
	private String sequenceNumber = "";
	private String changeCodeTag = "";
	/**
	 * These four strings have no initial value, stay null until set, and are not written by
	 * toString.
	 */
	private String fareSubscriptionDate;
	private String fareSubscriptionTime;
	private String record2Key;
	private String key;

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getOriginCountry() {
		return originCountry;
	}

	public void setOriginCountry(String originCountry) {
		this.originCountry = originCountry;
	}

	public String getDestinationCountry() {
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry) {
		this.destinationCountry = destinationCountry;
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

	public String getMaintenanceControlNumber() {
		return maintenanceControlNumber;
	}

	public void setMaintenanceControlNumber(String maintenanceControlNumber) {
		this.maintenanceControlNumber = maintenanceControlNumber;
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
		// Writes nineteen columns: each country follows its city, the added indicator fields sit
		// between the fare class and the rule number, and the sequence number comes between the
		// link number and the rule tariff number at the end. Fare's record1Key and fareKey are not
		// written either.
		return String.join(",", String.valueOf(getTariffNumber()), getCarrierCode(), getOriginCity(), originCountry, getDestinationCity(),
				destinationCountry, getFareClassCode(), footnoteCode, routingNumber, oneWayOrRoundTripIndicator,
				directionIndicator, fareType, getRuleNumber(), getEffectiveDate(), getDiscontinueDate(),
				String.valueOf(getFareAmount()), getLinkNumber(), sequenceNumber, String.valueOf(getRuleTariffNumber()));
	}
}
