package com.aa.rpt.faresAndRules;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A fare with the rules it is linked to: a Record 1, a Record 2 with its Record 3s (category 5), and/or a footnote
 * Record 2 with its Record 3s (category 14).
 */
public class PublishedFareAndRules implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spaceId;
	private PublishedFare fare;
	private Record1 record1;
	private Record2 record2;
	private Record2Footnote record2Footnote;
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

	public Record1 getRecord1() {
		return record1;
	}

	public void setRecord1(Record1 record1) {
		this.record1 = record1;
	}

	public Record2 getRecord2() {
		return record2;
	}

	public void setRecord2(Record2 record2) {
		this.record2 = record2;
	}

	public Record2Footnote getRecord2Footnote() {
		return record2Footnote;
	}

	public void setRecord2Footnote(Record2Footnote record2Footnote) {
		this.record2Footnote = record2Footnote;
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

	private String fareKey() {
		return String.join(",", String.valueOf(fare.getTariffNumber()), fare.getCarrierCode(), fare.getOriginCity(),
				fare.getDestinationCity(), fare.getFareClassCode(), fare.getRuleNumber(), fare.getFootnoteCode(),
				fare.getLinkNumber(), fare.getSequenceNumber(), String.valueOf(fare.getFareAmount()));
	}

	private String record1Key() {
		return record1 == null ? "" : record1.getFareLookupString() + record1.getSequenceNumber();
	}

	private String record2Key() {
		if (record2 == null) {
			return ",";
		}
		List<Record3> record3List = record2.getRecord3List();
		return record2.getFareLookUpString() + record2.getSequenceNumber() + "," + (record3List == null ? ""
				: record3List.stream().map(r3 -> r3.getCategoryNumber() + r3.getTableNumber()).collect(Collectors.joining(" ")));
	}

	private String record2FootnoteKey() {
		if (record2Footnote == null) {
			return ",";
		}
		List<Record3Cat14> record3List = record2Footnote.getRecord3List();
		return record2Footnote.getCarrierCode() + record2Footnote.getFareTarriffNumber() + record2Footnote.getFootNoteCode()
				+ record2Footnote.getSequenceNumber() + "," + (record3List == null ? ""
				: record3List.stream().map(r3 -> r3.getCategoryNumber() + r3.getTableNumber()).collect(Collectors.joining(" ")));
	}

	/**
	 * The fare's key fields and the keys of every rule it is linked to, comma separated.
	 */
	public String formatForTest() {
		return String.join(",", fareKey(), record1Key(), record2Key(), record2FootnoteKey());
	}

	/**
	 * The fare's key fields and the key of its Record 1.
	 */
	public String formatForTestFareRecord1() {
		return String.join(",", fareKey(), record1Key());
	}

	/**
	 * The fare's key fields and the keys of its Record 1, Record 2 and Record 3s.
	 */
	public String formatForTestFareRule() {
		return String.join(",", fareKey(), record1Key(), record2Key());
	}

	/**
	 * The fare's key fields and the keys of its footnote Record 2 and category 14 Record 3s.
	 */
	public String formatForTestFareRecord2Footnote() {
		return String.join(",", fareKey(), record2FootnoteKey());
	}

	@Override
	public String toString() {
		return "fare=[" + fare + "] record1=[" + record1 + "] record2=[" + record2 + "] record2Footnote=["
				+ record2Footnote + "] header=" + fareFileHeaderDate + fareFileHeaderTime;
	}
}
