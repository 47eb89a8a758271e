/*
 * Holds one category 5 Record 3 data table as plain mutable fields. Every field but action is a
 * String that starts empty rather than null, so getters return "" until a setter runs. toString
 * flattens the record into one comma-separated line in field order. The category and table numbers
 * identify which table the record belongs to, and Record3GroupedByKey groups records by that same
 * pair.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A category 5 (advance purchase) Record 3 data table, a line of the rules file that starts with "3" and has "005" at 2-5.
 */
public class Record3 implements Serializable {

	/**
	 * Fixed at 1 so that serialized copies still deserialize after compatible changes to the
	 * class; changing it makes copies written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An int, unlike the String action of Record3Cat14, so an unset record has action 0 and
	 * toString prints it as a number.
	 */
	private int action;
	/**
	 * Record 2 data table strings find Record 3s in a map keyed by category number followed
	 * directly by table number, with no separator, e.g. "005" and "12345" give "00512345".
	 */
	private String categoryNumber = "";
	private String tableNumber = "";
	/**
	 * Each period field is followed by its units field, and both stay unparsed strings, so an
	 * empty value means blank or never set, not zero.
	 */
	private String advancePurchaseLastPeriod = "";
	private String advancePurchaseLastPeriodUnits = "";
	private String advanceTicketingTimePeriodBeforeDeparture = "";
	private String advanceTicketingTimePeriodBeforeDepartureUnits = "";
	private String advanceTicketingTimePeriodException = "";
	private String advanceTicketingTimePeriodExceptionUnits = "";
	private String advanceTicketingTimeIndicator = "";

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getCategoryNumber() {
		return categoryNumber;
	}

	public void setCategoryNumber(String categoryNumber) {
		this.categoryNumber = categoryNumber;
	}

	public String getTableNumber() {
		return tableNumber;
	}

	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}

	public String getAdvancePurchaseLastPeriod() {
		return advancePurchaseLastPeriod;
	}

	public void setAdvancePurchaseLastPeriod(String advancePurchaseLastPeriod) {
		this.advancePurchaseLastPeriod = advancePurchaseLastPeriod;
	}

	public String getAdvancePurchaseLastPeriodUnits() {
		return advancePurchaseLastPeriodUnits;
	}

	public void setAdvancePurchaseLastPeriodUnits(String advancePurchaseLastPeriodUnits) {
		this.advancePurchaseLastPeriodUnits = advancePurchaseLastPeriodUnits;
	}

	public String getAdvanceTicketingTimePeriodBeforeDeparture() {
		return advanceTicketingTimePeriodBeforeDeparture;
	}

	public void setAdvanceTicketingTimePeriodBeforeDeparture(String advanceTicketingTimePeriodBeforeDeparture) {
		this.advanceTicketingTimePeriodBeforeDeparture = advanceTicketingTimePeriodBeforeDeparture;
	}

	public String getAdvanceTicketingTimePeriodBeforeDepartureUnits() {
		return advanceTicketingTimePeriodBeforeDepartureUnits;
	}

	public void setAdvanceTicketingTimePeriodBeforeDepartureUnits(String advanceTicketingTimePeriodBeforeDepartureUnits) {
		this.advanceTicketingTimePeriodBeforeDepartureUnits = advanceTicketingTimePeriodBeforeDepartureUnits;
	}

	public String getAdvanceTicketingTimePeriodException() {
		return advanceTicketingTimePeriodException;
	}

	public void setAdvanceTicketingTimePeriodException(String advanceTicketingTimePeriodException) {
		this.advanceTicketingTimePeriodException = advanceTicketingTimePeriodException;
	}

	public String getAdvanceTicketingTimePeriodExceptionUnits() {
		return advanceTicketingTimePeriodExceptionUnits;
	}

	public void setAdvanceTicketingTimePeriodExceptionUnits(String advanceTicketingTimePeriodExceptionUnits) {
		this.advanceTicketingTimePeriodExceptionUnits = advanceTicketingTimePeriodExceptionUnits;
	}

	public String getAdvanceTicketingTimeIndicator() {
		return advanceTicketingTimeIndicator;
	}

	public void setAdvanceTicketingTimeIndicator(String advanceTicketingTimeIndicator) {
		this.advanceTicketingTimeIndicator = advanceTicketingTimeIndicator;
	}

	@Override
	public String toString() {
		// Joins the ten values without quoting, so a comma inside a value shifts the later
		// columns, and a null passed to a setter prints as "null". A record with nothing set
		// prints "0,,,,,,,,,".
		return String.join(",", String.valueOf(action), categoryNumber, tableNumber, advancePurchaseLastPeriod,
				advancePurchaseLastPeriodUnits, advanceTicketingTimePeriodBeforeDeparture,
				advanceTicketingTimePeriodBeforeDepartureUnits, advanceTicketingTimePeriodException,
				advanceTicketingTimePeriodExceptionUnits, advanceTicketingTimeIndicator);
	}
}
