/*
 * Pairs a category number and table number with a list of Record 3s; all three fields start null,
 * and nothing here checks that the listed records carry those same two numbers.
 */
package com.aa.rpt.faresAndRules;

import java.util.List;

/**
 * Record 3s grouped by category and table number.
 */
public class Record3GroupedByKey {

	private String categoryNumber;
	private String tableNumber;
	private List<Record3> record3List;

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

	public List<Record3> getRecord3List() {
		return record3List;
	}

	public void setRecord3List(List<Record3> record3List) {
		this.record3List = record3List;
	}
}
