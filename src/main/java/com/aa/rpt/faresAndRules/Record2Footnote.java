/*
 * Serializable bean for one footnote rule record: tariff, carrier, footnote code, sequence, class,
 * typed origin and destination, indicator, routing and dates, plus the DataTableString segments it
 * lists and the Record3Cat14 objects linked to it. The two lists default to null and are stored by
 * reference. getFareTarriffNumber returns the tariff number as text alongside the int getter, and
 * toString flattens everything, lists included, into one comma-separated line.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.List;

/**
 * A category 14 footnote Record 2, a line of the rules file that starts with "2" and has "014" at 11-14.
 */
public class Record2Footnote implements Serializable {

	private static final long serialVersionUID = 1L;

	private int action;
	/**
	 * Stored as an int that defaults to 0; getFareTarriffNumber supplies the string form.
	 */
	private int fareTariffNumber;
	private String carrierCode = "";
	private String footNoteCode = "";
	private String sequenceNumber = "";
	private String fareClassCode = "";
	/**
	 * Origin and destination each have a location type plus separate city and country fields;
	 * unlike Record1, nothing here derives one field from the type.
	 */
	private String originLocationType = "";
	private String originCityCode = "";
	private String originCountryCode = "";
	private String destinationLocationType = "";
	private String destinationCityCode = "";
	private String destinationCountryCode = "";
	private String onewayRoundTripCode = "";
	private String routingNumber = "";
	private String effectiveDate = "";
	private String discontinuedDate = "";
	/**
	 * Both lists have no initial value, so they are null until set, and toString then writes
	 * "null" for them.
	 */
	private List<DataTableString> dataTableStrings;
	private List<Record3Cat14> record3List;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getFareTariffNumber() {
		return fareTariffNumber;
	}

	public void setFareTariffNumber(int fareTariffNumber) {
		this.fareTariffNumber = fareTariffNumber;
	}

	/**
	 * The fare tariff number as text, as the footnote look-up keys use it.
	 */
	public String getFareTarriffNumber() {
		// The int is printed in plain decimal without padding, so tariff 7 gives "7", not "007"; a
		// key built from this matches only text written in the same form.
		return String.valueOf(fareTariffNumber);
	}

	public String getCarrierCode() {
		return carrierCode;
	}

	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	public String getFootNoteCode() {
		return footNoteCode;
	}

	public void setFootNoteCode(String footNoteCode) {
		this.footNoteCode = footNoteCode;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getFareClassCode() {
		return fareClassCode;
	}

	public void setFareClassCode(String fareClassCode) {
		this.fareClassCode = fareClassCode;
	}

	public String getOriginLocationType() {
		return originLocationType;
	}

	public void setOriginLocationType(String originLocationType) {
		this.originLocationType = originLocationType;
	}

	public String getOriginCityCode() {
		return originCityCode;
	}

	public void setOriginCityCode(String originCityCode) {
		this.originCityCode = originCityCode;
	}

	public String getOriginCountryCode() {
		return originCountryCode;
	}

	public void setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
	}

	public String getDestinationLocationType() {
		return destinationLocationType;
	}

	public void setDestinationLocationType(String destinationLocationType) {
		this.destinationLocationType = destinationLocationType;
	}

	public String getDestinationCityCode() {
		return destinationCityCode;
	}

	public void setDestinationCityCode(String destinationCityCode) {
		this.destinationCityCode = destinationCityCode;
	}

	public String getDestinationCountryCode() {
		return destinationCountryCode;
	}

	public void setDestinationCountryCode(String destinationCountryCode) {
		this.destinationCountryCode = destinationCountryCode;
	}

	public String getOnewayRoundTripCode() {
		return onewayRoundTripCode;
	}

	public void setOnewayRoundTripCode(String onewayRoundTripCode) {
		this.onewayRoundTripCode = onewayRoundTripCode;
	}

	public String getRoutingNumber() {
		return routingNumber;
	}

	public void setRoutingNumber(String routingNumber) {
		this.routingNumber = routingNumber;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getDiscontinuedDate() {
		return discontinuedDate;
	}

	public void setDiscontinuedDate(String discontinuedDate) {
		this.discontinuedDate = discontinuedDate;
	}

	public List<DataTableString> getDataTableStrings() {
		return dataTableStrings;
	}

	public void setDataTableStrings(List<DataTableString> dataTableStrings) {
		// The list is stored as passed, so later changes to the caller's list also change this
		// record.
		this.dataTableStrings = dataTableStrings;
	}

	public List<Record3Cat14> getRecord3List() {
		return record3List;
	}

	public void setRecord3List(List<Record3Cat14> record3List) {
		this.record3List = record3List;
	}

	@Override
	public String toString() {
		// Writes eighteen items: the sixteen scalar fields in declared order, then each list
		// through String.valueOf, which uses the list's own toString and its elements' toString (a
		// data table segment shows as text like "123:4567"). Because the list text can contain
		// commas, only the first sixteen columns sit at fixed positions.
		return String.join(",", String.valueOf(action), String.valueOf(fareTariffNumber), carrierCode, footNoteCode,
				sequenceNumber, fareClassCode, originLocationType, originCityCode, originCountryCode,
				destinationLocationType, destinationCityCode, destinationCountryCode, onewayRoundTripCode, routingNumber,
				effectiveDate, discontinuedDate, String.valueOf(dataTableStrings), String.valueOf(record3List));
	}
}
