/*
 * Links published fares to their rule records in stages on Spark. Record1 and Record2 rows are
 * grouped into per-key lists and joined to fares through temporary SQL views. Each fare keeps the
 * lowest-sequence Record1 that passes the matching check, then the lowest-sequence Record2 that
 * passes its check against that fare and Record1. Record3 rows are collected to the driver, keyed
 * by category and table number, and broadcast so the Record2 stage can attach matching Record3
 * lists. Apart from that Record3 collection, which runs a Spark job at once, doLink builds a lazy
 * Dataset.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.InternationalFareWrapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record1GroupByKey;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2GroupedByKey;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3GroupedByKey;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;
import com.aa.rpt.faresAndRulesPreLinking.ScalaSequenceHelper;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Seq;

/**
 * Holds the four input Datasets given at construction. The temp view names used by doLink are
 * fixed, so a second doLink in the same session replaces the views of the first.
 */
public class DatasetOfPojosFareToRulesLinker {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static {
        logger.info("Completed initializing logger");
    }

    /**
     * Static, so each new instance overwrites the session and context seen by every instance;
     * doLink reads them through these fields.
     */
    private static JavaSparkContext sparkContext;
    private static SparkSession sparkSession;

    private final Dataset<Record1> record1Dataset;
    private final Dataset<Record2> record2Dataset;
    private final Dataset<Record3> record3Dataset;
    private final Dataset<PublishedFare> fareDataset;

    public DatasetOfPojosFareToRulesLinker(SparkSession sparkSession, JavaSparkContext sparkContext, Dataset<Record1> record1Dataset,
                                           Dataset<Record2> record2Dataset, Dataset<Record3> record3Dataset,
                                           Dataset<PublishedFare> fareDataset) {
        DatasetOfPojosFareToRulesLinker.sparkContext = sparkContext;
        DatasetOfPojosFareToRulesLinker.sparkSession = sparkSession;

        this.record1Dataset = record1Dataset;
        this.record2Dataset = record2Dataset;
        this.record3Dataset = record3Dataset;
        this.fareDataset = fareDataset;
    }


    /**
     * Links every fare as of linkAsOfDate, the date handed to both matching functions. The joins
     * are inner joins, so a fare is dropped if it shares no carrier, fare class, rule and rule
     * tariff key with a Record1 group, or no carrier, rule and rule tariff key with a Record2
     * group. A fare that joins but matches no record keeps a null record1 or record2.
     */
    public Dataset<PublishedFareAndRules> doLink(LocalDate linkAsOfDate) {
        Encoder<Record1GroupByKey> record1GroupedByKeyEncoder = Encoders.bean(Record1GroupByKey.class);
        // Key columns come from Record1GroupByKey's properties, with record1List, the alias the
        // aggregate is given below, passed in the array; the grouped rows then decode into
        // Record1GroupByKey beans.
        Seq<Column> record1keyColumnsSeq =
                ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record1GroupByKey.class,
                        new String[] {"record1List"});
        Seq<Column> record1AllColumnsSeq =
                ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record1.class, new String[] {});
        // Each output row is one key plus record1List, holding the full Record1 rows with that key
        // as structs, so the join sees one row per key rather than one per record.
        Dataset<Record1GroupByKey> record1GroupedByKeyDataset = record1Dataset.groupBy(record1keyColumnsSeq).
                agg(functions.collect_list(functions.struct(record1AllColumnsSeq)).as("record1List")).as(record1GroupedByKeyEncoder);


        // The query below reads carrierCode, fareClassCode, ruleNumber and ruleTariffNumber as
        // top-level columns of this wrapper view, alongside the wrapped fare column.
        Dataset<InternationalFareWrapper> internationalFareWrapperDataset =
                fareDataset.map(
                        (MapFunction<PublishedFare, InternationalFareWrapper> & Serializable)fare -> {
                            InternationalFareWrapper internationalFareWrapper =
                                    new InternationalFareWrapper();
                            internationalFareWrapper.setFare(fare);
                            return internationalFareWrapper;
                        }, Encoders.bean((InternationalFareWrapper.class)));

        record1GroupedByKeyDataset.createOrReplaceTempView("record1GroupedByKey");
        internationalFareWrapperDataset.createOrReplaceTempView("fare");
        Encoder<InternationalFareAndRecord1Temp> internationalFareAndRulesTempEncoder =
                Encoders.bean(InternationalFareAndRecord1Temp.class);
        Encoder<PublishedFareAndRules> internationalFareAndRulesEncoder =
                Encoders.bean(PublishedFareAndRules.class);

        // Joins fares to Record1 groups on the four key columns and maps each joined row to a
        // PublishedFareAndRules. The result is repartitioned into 50 partitions before it is
        // registered for the Record2 join.
        Dataset<PublishedFareAndRules> faresAndRulesDataSet =
                sparkSession.sql("select fare.fare, record1GroupedByKey.record1List, fare.ruleNumber, fare"
                                + ".ruleTariffNumber, fare.fareClassCode, fare.carrierCode from fare, record1GroupedByKey "
                                + "where fare.carrierCode = record1GroupedByKey.carrierCode and fare" +
                                ".fareClassCode = record1GroupedByKey.fareClassCode and fare" +
                                ".ruleNumber = record1GroupedByKey.ruleNumber and fare.ruleTariffNumber = " +
                                "record1GroupedByKey.ruleTariffNumber").
                        as(internationalFareAndRulesTempEncoder)
                        .map(
                        (MapFunction<InternationalFareAndRecord1Temp, PublishedFareAndRules> & Serializable)
                                                                                         fr -> {
                            PublishedFareAndRules fareAndRules =
                                    new PublishedFareAndRules();
                            fareAndRules.setFare(fr.getFare());
                            // Keeps only the Record1 entries that pass performMatching for this
                            // fare on linkAsOfDate, then picks the smallest sequence number. For
                            // example, if the passing entries are numbered 300 and 100, the one
                            // numbered 100 is chosen.
                            Optional<Record1> optionalRecord1 =
                                    fr.getRecord1List().stream().filter(r1 -> {
                                        return
                                                Record1ToFareMatchingFunctions.performMatching(fr.getFare(),
                                                        r1,
                                                        linkAsOfDate);
                                    }).min(Comparator.comparing(Record1::getSequenceNumber));
                            // With no passing entry, record1 stays unset and the fare still goes
                            // on to the Record2 stage.
                            if (optionalRecord1.isPresent()) {
                                Record1 record1 = optionalRecord1.get();
                                fareAndRules.setRecord1(record1);
                            }
                            return fareAndRules;
                        }, internationalFareAndRulesEncoder).repartition(50);

        // In this view the fare column is the nested PublishedFare, so fare.carrierCode in the
        // next query is a field of that struct.
        faresAndRulesDataSet.createOrReplaceTempView("fares_and_rules");

        Seq<Column> record2keyColumnsSeq =
                ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2GroupedByKey.class,
                        new String[] {"record2List"});
        Seq<Column> record2AllColumnsSeq =
                ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2.class, new String[] {});

        Encoder<Record2GroupedByKey> record2GroupedByKeyEncoder = Encoders.bean(Record2GroupedByKey.class);

        Dataset<Record2GroupedByKey> record2GroupedByKeyDataset = record2Dataset.groupBy(record2keyColumnsSeq).
                agg(functions.collect_list(functions.struct(record2AllColumnsSeq)).as("record2List")).as(record2GroupedByKeyEncoder);


        record2GroupedByKeyDataset.createOrReplaceTempView("record2GroupedByKey");


        Seq<Column> record3AllColumnsSeq =
                ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record3.class, new String[] {});

        // Grouped only by categoryNumber and tableNumber, so each list holds every Record3 row of
        // one category and table.
        Dataset<Record3GroupedByKey> record3GroupedByKeyDataset =
                record3Dataset.groupBy("categoryNumber", "tableNumber").agg(functions.collect_list(functions.struct(record3AllColumnsSeq)).
                        as("record3List")).as(Encoders.bean(Record3GroupedByKey.class)).repartition(50);

        // Record3 lists keyed by category number + table number, broadcast to the executors
        final Map<String, List<Record3>> record3Map = new HashMap<>();

        // collectAsList runs a job here and pulls every Record3 group into driver memory. The map
        // must be filled before it is broadcast, because executors see only the broadcast copy.
        record3GroupedByKeyDataset.collectAsList().forEach(key -> {
            record3Map.put(key.getCategoryNumber() + key.getTableNumber(), key.getRecord3List());
        });
        Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = sparkContext.broadcast(record3Map);

        Encoder<InternationalFareRecord1Record2Temp> internationalFareRecord1Record2TempEncoder =
                Encoders.bean(InternationalFareRecord1Record2Temp.class);
        // This join leaves fareClassCode out of the key, so it matches on carrier, rule and rule
        // tariff only. Each joined row carries the fare, the Record1 chosen earlier (possibly
        // null) and one group's record2List.
        return
                sparkSession.sql("select fare, record1, record2GroupedByKey" +
                        ".record2List, fare.ruleNumber, fare.ruleTariffNumber, fare.carrierCode from fares_and_rules,"
                                + " record2GroupedByKey where " +
                        "fare.carrierCode = record2GroupedByKey.carrierCode and " +
                        "fare.ruleNumber = record2GroupedByKey.ruleNumber and fare.ruleTariffNumber = " +
                        "record2GroupedByKey" +
                        ".ruleTariffNumber").
                        as(internationalFareRecord1Record2TempEncoder).map(
                        (MapFunction<InternationalFareRecord1Record2Temp, PublishedFareAndRules> &
                                Serializable) fr -> {
                            // Fare and record1 are set before matching because performMatching
                            // receives this partly built object, not the raw row.
                            PublishedFareAndRules fareAndRules =
                                    new PublishedFareAndRules();
                            fareAndRules.setFare(fr.getFare());
                            fareAndRules.setRecord1(fr.getRecord1());

                            // Guards against a null or empty list, in which case the fare is
                            // returned with record2 unset.
                            if (fr.getRecord2List() != null && fr.getRecord2List().size() > 0) {
                                Optional<Record2> record2Optional =
                                        fr.getRecord2List().stream().
                                                filter(r2 -> {
                                                    return
                                                            Record2ToFareAndRecord1MatchingFunctions.
                                                                    performMatching(fareAndRules, r2,
                                                                            linkAsOfDate);
                                                }).
                                                min(Comparator.comparing(Record2::getSequenceNumber));
                                if (record2Optional.isPresent()) {
                                    fareAndRules.setRecord2(record2Optional.get());
                                    // setRecord2 must come first, since the lookup reads the
                                    // chosen Record2 back from fareAndRules. Each task reads its
                                    // executor's broadcast copy of the map.
                                    List<Record3> rec3List =
                                            Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(fareAndRules.getRecord2(),
                                                    record3MapbroadcastVar.getValue());
                                    // A null lookup leaves the chosen Record2's own record3 list
                                    // unchanged.
                                    if (rec3List != null) {
                                        fareAndRules.getRecord2().setRecord3List(rec3List);

                                    }
                                }
                            }
                            return fareAndRules;
                        }, internationalFareAndRulesEncoder);
    }
}
