/*
 * Contract for combining several linkers' fare results into a single RDD of fares.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;

import java.util.List;

import org.apache.spark.api.java.JavaRDD;

public interface CategoryJoiner {
	
	public JavaRDD<PublishedFareAndRules> joinCategories(List<FareLinker> categoryLinkers);
	
}
