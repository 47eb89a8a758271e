/*
 * Holds eight key columns and the list of PublishedFare objects that share them, behind plain
 * getters and setters. Unlike the fare classes, it is not Serializable and has no toString, and
 * nothing here checks that the listed fares actually carry the key values.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * International fares grouped by their merge key, for picking the one to keep.
 */
public class InternationalFareGroupedByKey {

	/**
	 * The key columns are tariff, carrier, origin city and country, destination city and country,
	 * fare class and link number; the strings have no initial value, so they are null until set.
	 */
	private int tariffNumber;
	private String carrierCode;
	private String originCity;
	private String originCountry;
	private String destinationCity;
	private String destinationCountry;
	private String fareClassCode;
	private String linkNumber;
	/**
	 * The list reference is stored and returned as given, so changes a caller makes to that list
	 * show up in this group.
	 */
	private List<PublishedFare> fareList;

	public int getTariffNumber() {
		return tariffNumber;
	}

	public void setTariffNumber(int tariffNumber) {
		this.tariffNumber = tariffNumber;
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

	public String getLinkNumber() {
		return linkNumber;
	}

	public void setLinkNumber(String linkNumber) {
		this.linkNumber = linkNumber;
	}

	public List<PublishedFare> getFareList() {
		return fareList;
	}

	public void setFareList(List<PublishedFare> fareList) {
		this.fareList = fareList;
	}
}
