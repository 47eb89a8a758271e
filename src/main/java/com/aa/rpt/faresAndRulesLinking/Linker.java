package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;

import java.time.LocalDate;

import org.apache.spark.api.java.JavaRDD;

/**
 * Links fares to one category of rules.
 */
public interface Linker {

	JavaRDD<PublishedFareAndRules> getLinkedFaresAndRules();

	JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate);
}
