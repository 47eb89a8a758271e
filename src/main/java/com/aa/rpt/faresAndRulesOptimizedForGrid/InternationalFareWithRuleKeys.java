/*
 * Holds a linked fare and the string keys of its Record 1, Record 2 and Record 2 footnote instead
 * of the rule objects themselves. It also carries the fare file header's date and time as unparsed
 * strings, and a spaceId that names the entry in the grid. Every field starts null. toString shows
 * only the fare and the three keys, so two entries that differ only in spaceId or header values
 * print alike.
 */
package com.aa.rpt.faresAndRulesOptimizedForGrid;

import com.aa.rpt.faresAndRules.PublishedFare;

import java.io.Serializable;

/**
 * A linked fare that names its rules by key instead of holding them, so that each unique rule is stored in the grid once.
 */
public class InternationalFareWithRuleKeys implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Written entries that share this id replace one another in the grid, so giving two fares the
	 * same id keeps only the one written last.
	 */
	private String spaceId;
	private PublishedFare fare;
	private String record1Key;
	private String record2Key;
	private String record2FootnoteKey;
	/**
	 * The header date and time are kept as raw strings; nothing here parses or checks them, and
	 * toString leaves them out.
	 */
	private String fareFileHeaderDate;
	private String fareFileHeaderTime;

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public PublishedFare getFare() {
		return fare;
	}

	public void setFare(PublishedFare fare) {
		this.fare = fare;
	}

	public String getRecord1Key() {
		return record1Key;
	}

	public void setRecord1Key(String record1Key) {
		this.record1Key = record1Key;
	}

	public String getRecord2Key() {
		return record2Key;
	}

	public void setRecord2Key(String record2Key) {
		this.record2Key = record2Key;
	}

	public String getRecord2FootnoteKey() {
		return record2FootnoteKey;
	}

	public void setRecord2FootnoteKey(String record2FootnoteKey) {
		this.record2FootnoteKey = record2FootnoteKey;
	}

	public String getFareFileHeaderDate() {
		return fareFileHeaderDate;
	}

	public void setFareFileHeaderDate(String fareFileHeaderDate) {
		this.fareFileHeaderDate = fareFileHeaderDate;
	}

	public String getFareFileHeaderTime() {
		return fareFileHeaderTime;
	}

	public void setFareFileHeaderTime(String fareFileHeaderTime) {
		this.fareFileHeaderTime = fareFileHeaderTime;
	}

	@Override
	public String toString() {
		return "fare=[" + fare + "] record1Key=" + record1Key + " record2Key=" + record2Key + " record2FootnoteKey="
				+ record2FootnoteKey;
	}
}
