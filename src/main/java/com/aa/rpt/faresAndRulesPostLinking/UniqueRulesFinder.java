/*
 * Removes duplicate rule records from an RDD by grouping on a composite string key and keeping one
 * record per key. The keys must stay identical to the ones FareAndRulesModelOptimizedForGrid
 * writes onto fares, so that fare keys find these records.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;

import java.io.Serializable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;

import scala.Tuple2;

public class UniqueRulesFinder {
    
    public static JavaRDD<Record1> getUniqueRecord1s(JavaRDD<Record1> record1RddWithDuplicates) {
        // groupBy shuffles every record and gathers each key's group. A group always has at least
        // one member, so get(0) never fails. Which duplicate is kept depends on group order, which
        // groupBy does not fix.
        return record1RddWithDuplicates.groupBy((Function<Record1, String> & Serializable) r1 -> r1.getFareLookupString() + r1.getSequenceNumber())
                .map((Function<Tuple2<String, Iterable<Record1>>, Record1> & Serializable) t -> StreamSupport.stream(t._2.spliterator(), false).collect(Collectors.toList()).get(0));
    }
    
    public static JavaRDD<Record2> getUniqueRecord2s(JavaRDD<Record2> record2RddWithDuplicates) {
        return record2RddWithDuplicates.groupBy((Function<Record2, String> & Serializable) r2 -> r2.getFareLookUpString() + r2.getSequenceNumber())
                .map((Function<Tuple2<String, Iterable<Record2>>, Record2> & Serializable) t -> StreamSupport.stream(t._2.spliterator(), false).collect(Collectors.toList()).get(0));
    }
    
    public static JavaRDD<Record2Footnote> getUniqueRecord2Footnotes(JavaRDD<Record2Footnote> record2FootnoteRddWithDuplicates) {
        return record2FootnoteRddWithDuplicates
                .groupBy((Function<Record2Footnote, String> & Serializable) r2fn -> r2fn.getCarrierCode() + r2fn.getFareTarriffNumber() + r2fn.getFootNoteCode() + r2fn.getSequenceNumber())
                .map((Function<Tuple2<String, Iterable<Record2Footnote>>, Record2Footnote> & Serializable) t -> StreamSupport.stream(t._2.spliterator(), false).collect(Collectors.toList()).get(0));
    }
}
