/*
 * Holds the five text parts of one data table segment behind plain getters and setters, and
 * toString joins them back into one compact string. It is Serializable, so it can be stored inside
 * the Serializable footnote records that list it.
 */
package com.aa.rpt.faresAndRules;

import java.io.Serializable;

/**
 * One 14-character data table string segment of a Record 2, pointing at a Record 3 by category and table number.
 */
public class DataTableString implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every part starts as an empty string, so an unset part adds nothing to toString instead of
	 * printing null.
	 */
	private String relationalIndicator = "";
	private String categoryNumber = "";
	private String tableNumber = "";
	private String directionalIndicator = "";
	private String inboundOutboundIndicator = "";

	public String getRelationalIndicator() {
		return relationalIndicator;
	}

	public void setRelationalIndicator(String relationalIndicator) {
		this.relationalIndicator = relationalIndicator;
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

	public String getDirectionalIndicator() {
		return directionalIndicator;
	}

	public void setDirectionalIndicator(String directionalIndicator) {
		this.directionalIndicator = directionalIndicator;
	}

	public String getInboundOutboundIndicator() {
		return inboundOutboundIndicator;
	}

	public void setInboundOutboundIndicator(String inboundOutboundIndicator) {
		this.inboundOutboundIndicator = inboundOutboundIndicator;
	}

	@Override
	public String toString() {
		// The parts are joined with no separators except one colon between the category and table
		// numbers; for example, category "123", table "4567" and the other parts empty give
		// "123:4567".
		return relationalIndicator + categoryNumber + ":" + tableNumber + directionalIndicator + inboundOutboundIndicator;
	}
}
