/*
 * Holds one category 14 Record 3 data table as six String fields, each starting empty instead of
 * null, with getters, setters and a comma-joined toString in field order.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * A category 14 (travel restrictions) Record 3 data table, a line of the rules file that starts with "3" and has "014" at 2-5.
 */
public class Record3Cat14 implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A String here, unlike the int action of Record3, so an unset action is "" rather than 0.
	 */
	private String action = "";
	private String categoryNumber = "";
	private String tableNumber = "";
	private String commenceDate = "";
	private String lastCompletedDate = "";
	private String expiredDate = "";

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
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

	public String getCommenceDate() {
		return commenceDate;
	}

	public void setCommenceDate(String commenceDate) {
		this.commenceDate = commenceDate;
	}

	public String getLastCompletedDate() {
		return lastCompletedDate;
	}

	public void setLastCompletedDate(String lastCompletedDate) {
		this.lastCompletedDate = lastCompletedDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	@Override
	public String toString() {
		// Joins the values without quoting or escaping, so a record with nothing set prints as
		// five commas, ",,,,,".
		return String.join(",", action, categoryNumber, tableNumber, commenceDate, lastCompletedDate, expiredDate);
	}
}
