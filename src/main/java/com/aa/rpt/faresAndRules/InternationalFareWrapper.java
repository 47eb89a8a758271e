package com.aa.rpt.faresAndRules;

/**
 * A fare with the columns that it joins its Record 1s on, for Spark SQL.
 */
public class InternationalFareWrapper {

	private PublishedFare fare;

	public PublishedFare getFare() {
		return fare;
	}

	public void setFare(PublishedFare fare) {
		this.fare = fare;
	}

	public String getCarrierCode() {
		return fare.getCarrierCode();
	}

	public String getFareClassCode() {
		return fare.getFareClassCode();
	}

	public String getRuleNumber() {
		return fare.getRuleNumber();
	}

	public int getRuleTariffNumber() {
		return fare.getRuleTariffNumber();
	}
}
