package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A market fare display entry: for a market and the first letter of a fare class, the lowest fare that
 * qualifies for each number of days between purchase and travel.
 */
public class DummyMFD implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fareClass;
	private String market;
	private Map<Integer, PublishedFare> qualifyingFares;

	public void setFareClass(char fareClass) {
		this.fareClass = String.valueOf(fareClass);
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public void setQualifyingFares(Map<Integer, PublishedFare> qualifyingFares) {
		this.qualifyingFares = qualifyingFares;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(market + "," + fareClass);
		new TreeMap<>(qualifyingFares).forEach((days, fare) -> sb.append(",").append(days).append(":")
				.append(fare.getFareClassCode()).append("/").append(fare.getFareAmount()));
		return sb.toString();
	}
}
