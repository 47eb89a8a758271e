package com.aa.rpt.faresAndRules;

/**
 * A domestic (US and Canada, "PLF" file) fare as the Spring Batch line mapper reads it.
 */
public class USandCanadaFare extends Fare {

	private static final long serialVersionUID = 1L;
}
