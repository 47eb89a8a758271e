/*
 * Shared fixed values for the linking package: expected record lengths, record-type and action
 * codes stored as strings, and the leading characters of header identifiers.
 */
package com.aa.rpt.faresAndRulesLinking;

public class Constants {
	public static final int DOMESTIC_FARE_LENGTH = 90;
	public static final int INTERNATIONAL_FARE_LENGTH = 254;
	public static final int RECORD3_LENGTH = 62;
	public static final int RECORD2_LENGTH = 100;
	public static final String RECORD2_TYPE = "2";
	public static final String RECORD3_TYPE = "3";
	/**
	 * Stored as a String rather than an int, so it is read as text.
	 */
	public static final String numberOfExcutors = "4";
	public static final String AddAction = "2";
	public static final String CancelAction = "1";
	public static final int SEGMENT_LENGTH = 14;
	/**
	 * A negative sentinel, so it cannot clash with any non-negative length.
	 */
	public static final int INVALID_VALUE = -1;
	public static final String fareHeaderInternationalFirstChars = "PIT";
	public static final String fareHeaderDomesticFirstChars = "PLF";
	public static final String internationalRuleHeaderSubscriptionIDFirst5Chars = "PARIR";
}
