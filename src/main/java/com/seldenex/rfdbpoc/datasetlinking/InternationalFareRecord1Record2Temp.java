/*
 * Mutable holder that keeps one PublishedFare, a single Record1 and a list of Record2 objects,
 * alongside a rule tariff number, carrier code and rule number. Unlike
 * InternationalFareAndRecord1Temp it carries one Record1 rather than a list and has no fare class
 * code. Fields are plain getter and setter pairs with no validation, so unset references stay null
 * and the tariff number stays zero.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;

import java.util.List;

public class InternationalFareRecord1Record2Temp{
    private int ruleTariffNumber;
    private String carrierCode;
    private String ruleNumber;
    private PublishedFare fare;
    /**
     * Holds exactly one Record1, which is then paired with the whole Record2 list below.
     */
    private Record1 record1;
    private List<Record2> record2List;

    public String getCarrierCode() {
        return carrierCode;
    }

    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public int getRuleTariffNumber() {
        return ruleTariffNumber;
    }

    public void setRuleTariffNumber(int ruleTariffNumber) {
        this.ruleTariffNumber = ruleTariffNumber;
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

    public List<Record2> getRecord2List() {
        return record2List;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so both sides share and can modify the
     * same list.
     */
    public void setRecord2List(List<Record2> record2List) {
        this.record2List = record2List;
    }

}
