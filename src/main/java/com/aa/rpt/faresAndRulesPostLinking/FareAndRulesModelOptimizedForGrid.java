/*
 * Splits an RDD of linked fares and rules into deduplicated RDDs of Record1, Record2 and
 * Record2Footnote objects. It also builds a fare RDD that refers to those records by string key
 * instead of holding them. The keys built for each fare use the same concatenations that
 * UniqueRulesFinder groups by, so each fare key equals the key of one unique record; changing
 * either side alone breaks that link. All work is done in the constructor as Spark
 * transformations, and the getters only return the resulting RDDs.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FareAndRulesModelOptimizedForGrid  {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private JavaRDD<Record1> uniqueRecord1s;
    private JavaRDD<Record2> uniqueRecord2s;
    private JavaRDD<Record2Footnote> uniqueRecord2Footnotes;
    private JavaRDD<InternationalFareWithRuleKeys> linkedFaresWithRuleKeys;
    
    static {
        logger.info("Completed initializing logger");
    }
    
    public FareAndRulesModelOptimizedForGrid(JavaRDD<PublishedFareAndRules> linkedFaresAndRules) {
        
        // Every derived RDD below starts from this 200-partition copy of the input.
        linkedFaresAndRules = linkedFaresAndRules.repartition(200);
        
        // Filter the non-null, the map to rules
        JavaRDD<Record1> record1JavaRDD = linkedFaresAndRules.filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> fr.getRecord1() != null)
                .map((Function<PublishedFareAndRules, Record1> & Serializable) fr -> fr.getRecord1());
        
        // Null Record1s are dropped before this step, since the grouping key in UniqueRulesFinder
        // reads fields of each record.
        record1JavaRDD = record1JavaRDD.repartition(200);
        uniqueRecord1s = UniqueRulesFinder.getUniqueRecord1s(record1JavaRDD);
        
        
        // Record2s go through the same filter, repartition and deduplicate steps as Record1s, and
        // footnotes follow below.
        JavaRDD<Record2> record2JavaRDD = linkedFaresAndRules.filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> fr.getRecord2() != null)
                .map((Function<PublishedFareAndRules, Record2> & Serializable) fr -> fr.getRecord2());
        record2JavaRDD = record2JavaRDD.repartition(200);
        uniqueRecord2s = UniqueRulesFinder.getUniqueRecord2s(record2JavaRDD);
        
        
        JavaRDD<Record2Footnote> record2FootnoteJavaRDD = linkedFaresAndRules.filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> fr.getRecord2Footnote() != null)
                .map((Function<PublishedFareAndRules, Record2Footnote> & Serializable) fr -> fr.getRecord2Footnote());
        record2FootnoteJavaRDD = record2FootnoteJavaRDD.repartition(200);
        uniqueRecord2Footnotes = UniqueRulesFinder.getUniqueRecord2Footnotes(record2FootnoteJavaRDD);
        
        // Each output object carries the fare, the header date and time, and one key per rule
        // record present. When a record is null, its key setter is not called.
        linkedFaresWithRuleKeys = linkedFaresAndRules
                .map((Function<PublishedFareAndRules, InternationalFareWithRuleKeys> & Serializable) linkedFare -> {
                    InternationalFareWithRuleKeys newFrWithKey = new InternationalFareWithRuleKeys();
                    
                    newFrWithKey.setFare(linkedFare.getFare());
                    
                    if (linkedFare.getRecord1() != null) {
                        // Record1 and Record2 keys are the lookup string followed directly by the
                        // sequence number, with no separator.
                        newFrWithKey.setRecord1Key(linkedFare.getRecord1().getFareLookupString() +
                                                        linkedFare.getRecord1().getSequenceNumber());
                    }
                    if (linkedFare.getRecord2() != null) {
                        newFrWithKey.setRecord2Key(linkedFare.getRecord2().getFareLookUpString() +
                                                        linkedFare.getRecord2().getSequenceNumber());
                    }
                    if (linkedFare.getRecord2Footnote() != null) {
                        Record2Footnote fn = (linkedFare.getRecord2Footnote());
                        // Joins carrier code, tariff number, footnote code and sequence number in
                        // that order, matching the grouping key in
                        // UniqueRulesFinder.getUniqueRecord2Footnotes.
                        String footnoteKey = fn.getCarrierCode() + fn.getFareTarriffNumber() +
                                                     fn.getFootNoteCode() + fn.getSequenceNumber();
                        newFrWithKey.setRecord2FootnoteKey(footnoteKey);
                    }
                    newFrWithKey.setFareFileHeaderDate(linkedFare.getFareFileHeaderDate());
                    newFrWithKey.setFareFileHeaderTime(linkedFare.getFareFileHeaderTime());
                    return newFrWithKey;
                });
    }
    
    
    
    
    public JavaRDD<Record1> getUniqueRecord1s() {
        return uniqueRecord1s;
    }
    
    public JavaRDD<Record2> getUniqueRecord2s() {
        return uniqueRecord2s;
    }
    
    public JavaRDD<Record2Footnote> getUniqueRecord2Footnotes() {
        return uniqueRecord2Footnotes;
    }
    
    public JavaRDD<InternationalFareWithRuleKeys> getLinkedFaresWithRuleKeys() {
        return linkedFaresWithRuleKeys;
    }
}
