/*
 * Mutable holder that keeps one PublishedFare together with a list of Record1 objects and four key
 * values: rule tariff number, carrier code, rule number and fare class code. Each field has its
 * own getter and setter with no checks, so calls may come in any order, and unset fields stay
 * null, or zero for the tariff number.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;

import java.util.List;

public class InternationalFareAndRecord1Temp{
    /**
     * As a primitive int this reads as zero until set, so zero cannot be told apart from never
     * set.
     */
    private int ruleTariffNumber;
    private String carrierCode;
    private String ruleNumber;
    private String fareClassCode;
    private PublishedFare fare;
    /**
     * Having no access modifier, this can be read or replaced directly by other classes in this
     * package, bypassing the accessors.
     */
    List<Record1> record1List;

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

    public String getFareClassCode() {
        return fareClassCode;
    }

    public void setFareClassCode(String fareClassCode) {
        this.fareClassCode = fareClassCode;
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


    public List<Record1> getRecord1List() {
        return record1List;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getRecord1List.
     */
    public void setRecord1List(List<Record1> record1List) {
        this.record1List = record1List;
    }
}
