/*
 * Merges fares linked to rules with fares linked to footnotes. Each linker's RDD is picked out by
 * its type, and the footnote fares are collected into a broadcast map keyed by a concatenated fare
 * key. Each rules-linked fare that finds its key in that map takes that fare's footnote. Footnote
 * fares whose key also occurs among the rules-linked fares are then dropped, and the rest are
 * unioned with all rules-linked fares.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class Cat5Cat14Joiner implements CategoryJoiner{
	
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	static{
		logger.info("Completed initializing logger"); 
	}
	
	/**
	 * The last linker of each type in the list wins; a type absent from the list leaves its RDD
	 * null, which the join handles below.
	 */
	@Override
	public JavaRDD<PublishedFareAndRules> joinCategories(List<FareLinker> linkerTasks) {
		JavaRDD<PublishedFareAndRules> cat5LinkedRdd = null;
		JavaRDD<PublishedFareAndRules> cat14LinkedRdd = null;
		for(FareLinker fareLinker: linkerTasks){
			if(fareLinker instanceof FareToRulesLinker){
				cat5LinkedRdd = fareLinker.getLinkedFaresAndRules();
			}
			if(fareLinker instanceof FareToFootnoteLinker){
				cat14LinkedRdd =  fareLinker.getLinkedFaresAndRules();
			}
		}
		return joinCat5andCat14(cat5LinkedRdd, cat14LinkedRdd);
	}
	
	/**
	 * Copies the footnote of a matching cat14 fare (same carrier, tariff, fare class and link number) onto the cat5 fare
	 * and returns the cat5 fares together with the cat14 fares whose key was not recorded as matched.
	 */
	public JavaRDD<PublishedFareAndRules> joinCat5andCat14(JavaRDD<PublishedFareAndRules> cat5LinkedRdd, JavaRDD<PublishedFareAndRules> cat14LinkedRdd) {

		// Both null throws; one null returns the other RDD unchanged, with no footnotes copied.
		if(cat5LinkedRdd == null && cat14LinkedRdd == null){
			logger.error("Both Categories cannot be nulls to perform join operation.");
			throw new IllegalArgumentException("Both Categories cannot be nulls to perform join operation.");
		}
		if (cat14LinkedRdd == null) {
			return cat5LinkedRdd;
		}
		if (cat5LinkedRdd == null) {
			return cat14LinkedRdd;
		}
		
		JavaPairRDD<String, PublishedFareAndRules> cat14PairRDD = cat14LinkedRdd.mapToPair(getPairFunctionForCat14());
		
		// collectAsMap keeps one fare per key, so duplicate footnote keys yield a single
		// candidate; the whole footnote set is pulled to the driver.
		Broadcast<Map<String, PublishedFareAndRules>> cat14List = SparkObjects.sparkContext().broadcast(cat14PairRDD.collectAsMap());
		
		// Keys of rules-linked fares that also exist among the footnote fares; these decide which
		// footnote fares are dropped below.
		List<String> cat14MatchKeys = new ArrayList<>(cat5LinkedRdd.mapToPair(getPairFunctionForCat14()).keys()
				.filter((Function<String, Boolean> & Serializable) key -> cat14List.value().containsKey(key)).collect());
		
		JavaRDD<PublishedFareAndRules> cat5RDD = cat5LinkedRdd.map((Function<PublishedFareAndRules, PublishedFareAndRules>&Serializable) (cat5Data)->{
			
			PublishedFareAndRules cat14Data  = cat14List.value().get(cat5Data.getFare().getCarrierCode().trim() + cat5Data.getFare().getTariffNumber() + cat5Data.getFare().getFareClassCode().trim() + cat5Data.getFare().getLinkNumber());
			
			if(cat14Data  != null){
				// The rules-linked fare object is updated in place and returned.
				cat5Data.setRecord2Footnote(cat14Data.getRecord2Footnote());
				cat14MatchKeys.add(cat14Data.getFare().getCarrierCode().trim() + cat14Data.getFare().getTariffNumber() + cat14Data.getFare().getFareClassCode().trim() + cat14Data.getFare().getLinkNumber());
			}
			
			return cat5Data;
		});
		
		JavaRDD<PublishedFareAndRules> cat14RDD = cat14LinkedRdd.map((Function<PublishedFareAndRules, PublishedFareAndRules>&Serializable)(cat14Data)->{
			// Matched footnote fares become null here and are removed by the next filter, since
			// map must return one element per input.
			if( cat14MatchKeys.contains(cat14Data.getFare().getCarrierCode().trim() + cat14Data.getFare().getTariffNumber() + cat14Data.getFare().getFareClassCode().trim() + cat14Data.getFare().getLinkNumber()))
				cat14Data = null;
			return cat14Data;
		});
		
		JavaRDD<PublishedFareAndRules> filteredCat14RDD = cat14RDD.filter((Function<PublishedFareAndRules,  Boolean> & Serializable) (linkedFareAndRule) -> linkedFareAndRule != null);
		
		// union does not deduplicate; footnote fares come first.
		return filteredCat14RDD.union(cat5RDD);
		
	}
	
	
	/**
	 * Builds the join key from the trimmed carrier, tariff number, trimmed fare class and link
	 * number, joined with no separator; e.g. carrier "AA ", tariff 4, class "Y1", link 7 gives
	 * "AA4Y17".
	 */
	private static PairFunction<PublishedFareAndRules, String, PublishedFareAndRules> getPairFunctionForCat14() {
		return (PairFunction<PublishedFareAndRules, String, PublishedFareAndRules> & Serializable) fareAndRules -> 
			new Tuple2(fareAndRules.getFare().getCarrierCode().trim() + fareAndRules.getFare().getTariffNumber() + fareAndRules.getFare().getFareClassCode().trim() + fareAndRules.getFare().getLinkNumber(),fareAndRules);
	}
	
}
