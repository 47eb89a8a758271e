/*
 * Plain Serializable bean for six location codes, with a comma-separated toString.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A line of the location cross-reference file: a city with its airport, state, country, IATA area and zone.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every code starts as an empty string, so a missing code prints as an empty column rather
	 * than as null.
	 */
	private String cityCode = "";
	private String airportCode = "";
	private String stateCode = "";
	private String countryCode = "";
	private String area = "";
	private String zoneCode = "";

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAirportCode() {
		return airportCode;
	}

	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getZoneCode() {
		return zoneCode;
	}

	public void setZoneCode(String zoneCode) {
		this.zoneCode = zoneCode;
	}

	@Override
	public String toString() {
		// Columns follow the declared order (city, airport, state, country, area, zone); for
		// example, a location with only city "NYC" and country "US" set prints as "NYC,,,US,,".
		return String.join(",", cityCode, airportCode, stateCode, countryCode, area, zoneCode);
	}
}
