package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.Record3Cat14;

import java.util.List;

/**
 * Category 14 Record 3s grouped by table number, for picking the one to keep.
 */
public class Record3Cat14GroupedByKey {

	private String tableNumber;
	private List<Record3Cat14> record3Cat14List;

	public String getTableNumber() {
		return tableNumber;
	}

	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}

	public List<Record3Cat14> getRecord3Cat14List() {
		return record3Cat14List;
	}

	public void setRecord3Cat14List(List<Record3Cat14> record3Cat14List) {
		this.record3Cat14List = record3Cat14List;
	}
}
