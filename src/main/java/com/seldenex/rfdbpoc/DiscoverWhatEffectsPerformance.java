/*
 * Times a Spark pipeline that parses fare lines and Record1 lines into objects, keys both sides
 * and joins each fare to the group of Record1s sharing its key. The static block creates the
 * session before main runs the constructor. Each count() is an action, so every step logs its
 * size. No RDD here is cached, so each count reruns the filter and map steps feeding it.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class DiscoverWhatEffectsPerformance {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static SparkSession sparkSession;
    static JavaSparkContext sparkContext;

    static
    {
        logger.info("Completed initializing logger");
        // No master or app name is set here, so these must come from the launch configuration.
        sparkSession = SparkSession.builder()
                .getOrCreate();
        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    }

    public static void main(String[] argv) throws IOException
    {
        new DiscoverWhatEffectsPerformance();
    }

    public DiscoverWhatEffectsPerformance() throws IOException{
        // lm is captured by closures that Spark ships to executors, so it must be serializable.
        LineMapper lm = new LineMapper();
        LocalDateTime start = LocalDateTime.now();
        JavaRDD<PublishedFare> faresRdd = new SparkHelper()
                .getRddOfStrings("src/test/resources/AA_intfares.bz2")
                .filter(line -> !line.startsWith("PIT"))
                .map(line ->
                {
                    PublishedFare fare = lm.mapInternationalFare(line);
                    fare.setRuleTariffNumber(FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(fare.getTariffNumber()));
                    // The parts are joined with no separator, so the key must match
                    // getFareLookupString character for character for the join to pair them.
                    fare.setRecord1Key(fare.getCarrierCode()
                            + fare.getFareClassCode()
                            + fare.getRuleNumber()
                            + fare.getRuleTariffNumber());
                    return fare;
                });
        logger.info(String.format("number of AA fares loaded:%d",faresRdd.count()));

        // mapToPair is one-to-one and does no grouping, so several fares with the same key stay
        // separate pairs, and this count equals the fare count.
        JavaPairRDD<String,PublishedFare> faresPairRdd = faresRdd.mapToPair(fare -> new Tuple2(fare.getRecord1Key(), fare));
        logger.info(String.format("number of fares grouped by record1 key:%d",faresPairRdd.count()));

        JavaRDD<Record1> record1Rdd = new SparkHelper()
                .getRddOfStrings("src/test/resources/AA_rec1,rec2,rec3-rules.bz2")
                .filter(line -> line.startsWith("1") && line.length() > 106)
                .map(line -> lm.mapRecord1(line));
        logger.info(String.format("number of AA record1 loaded:%d",record1Rdd.count()));

        // groupBy shuffles every Record1 so that all Record1s for one lookup string end up in a
        // single Iterable.
        JavaPairRDD<String, Iterable<Record1>> record1PairRdd = record1Rdd
                .groupBy(r1 -> r1.getFareLookupString());
        logger.info(String.format("number of record1s grouped by record1 key:%d",record1PairRdd.count()));

        // Inner join: each fare is paired with the whole Record1 group for its key, and fares or
        // groups without a matching key are dropped.
        JavaPairRDD<String, Tuple2<PublishedFare, Iterable<Record1>>> faresJoinedToRecord1 = faresPairRdd.join(record1PairRdd);
        logger.info(String.format("number of joined records:%d",faresJoinedToRecord1.count()));
        logger.info(String.format("total runtime duration with only joining String data grouped by record1 key: %s,",Duration.between(start, LocalDateTime.now()).toString()));

        // Sleeps 10,000,000 ms, about 2.8 hours, keeping the driver and its SparkContext alive
        // after timing; an interruption is only logged.
        try{Thread.sleep(10000000);}catch(InterruptedException e){
            logger.info(e.toString());
        }
    }
}
