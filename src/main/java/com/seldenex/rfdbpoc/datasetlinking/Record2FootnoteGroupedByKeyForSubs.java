/*
 * Mutable holder for a list of Record2Footnote objects alongside a fare tariff number, carrier
 * code, footnote code and sequence number. Accessors store and return values as given, with no
 * validation or copying.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.Record2Footnote;

import java.util.List;

public class Record2FootnoteGroupedByKeyForSubs {
    /**
     * Primitive int, so it reads as zero until setFareTariffNumber is called.
     */
    private int fareTariffNumber;
    private String carrierCode;
    private String footNoteCode;
    /**
     * Held as a String, not a number, so any leading zeros or padding are kept as given.
     */
    private String sequenceNumber;
    /**
     * With no access modifier, classes in this package can reach this list directly, not only
     * through the accessors.
     */
    List<Record2Footnote> record2FootnoteList;

    public int getFareTariffNumber() {
        return fareTariffNumber;
    }

    public void setFareTariffNumber(int fareTariffNumber) {
        this.fareTariffNumber = fareTariffNumber;
    }

    public String getCarrierCode() {
        return carrierCode;
    }

    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public String getFootNoteCode() {
        return footNoteCode;
    }

    public void setFootNoteCode(String footNoteCode) {
        this.footNoteCode = footNoteCode;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public List<Record2Footnote> getRecord2FootnoteList() {
        return record2FootnoteList;
    }

    /**
     * Assigns the caller's list itself, so edits made through either reference are visible to
     * both.
     */
    public void setRecord2FootnoteList(List<Record2Footnote> record2FootnoteList) {
        this.record2FootnoteList = record2FootnoteList;
    }
}
