/*
 * Times a join of fare lines to Record1 lines that never parses them into objects: both keys are
 * cut from fixed character positions, and both sides are grouped before the join. Each joined
 * value therefore pairs all fare lines with all Record1 lines sharing one key. Counts after each
 * step force evaluation and log sizes, and the total duration covers all of them.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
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

public class DiscoverWhatEffectsPerformance2 {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static SparkSession sparkSession;
    static JavaSparkContext sparkContext;

    static
    {
        logger.info("Completed initializing logger");
        sparkSession = SparkSession.builder()
                .getOrCreate();
        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    }

    public static void main(String[] argv) throws IOException
    {
        new DiscoverWhatEffectsPerformance2();
    }

    public DiscoverWhatEffectsPerformance2() throws IOException{
        LocalDateTime start = LocalDateTime.now();
        JavaRDD<String> stringsOfFaresRdd = new SparkHelper()
                .getRddOfStrings("src/test/resources/AA_intfares.bz2")
                .filter(line -> !line.startsWith("PIT"));

        logger.info(String.format("number of AA fares loaded:%d",stringsOfFaresRdd.count()));

        // Key is characters 3–6, 20–28 and 40–44, trimmed, plus the rule tariff number looked up
        // from the integer in characters 0–3. A line shorter than 44 characters throws
        // StringIndexOutOfBoundsException, and non-numeric leading characters throw
        // NumberFormatException.
        JavaPairRDD<String,Iterable<String>> faresPairRDDofStrings = stringsOfFaresRdd.groupBy(fare -> {
            int ruleTariffNumber = FareRuleNumberToRuleTariffNumberXRef.getRuleTariffNumber(Integer.valueOf(fare.substring(0,3).trim()));
            return fare.substring(3,6).trim()
                    + fare.substring(20,28).trim()
                    + fare.substring(40,44).trim()
                    + String.valueOf(ruleTariffNumber);
        });

        logger.info(String.format("number of fares grouped by record1 key:%d",faresPairRDDofStrings.count()));

        JavaRDD<String> stringsOfRecord1Rdd = new SparkHelper()
                .getRddOfStrings("src/test/resources/AA_rec1,rec2,rec3-rules.bz2")
                .filter(line -> line.startsWith("1") && line.length() > 106);

        logger.info(String.format("number of AA record1 loaded:%d",stringsOfRecord1Rdd.count()));

        // Parts are taken in the order fields 5–8, 12–20, 8–12 so they line up with the fare key.
        // Integer.valueOf drops leading zeros, so "007" appends "7", matching String.valueOf(int)
        // on the fare side.
        JavaPairRDD<String, Iterable<String>> record1PairRDDofStrings = stringsOfRecord1Rdd
                .groupBy(line -> line.substring(5,8).trim()
                                + line.substring(12,20).trim()
                                + line.substring(8,12).trim()
                                + Integer.valueOf(line.substring(2,5).trim()));

        logger.info(String.format("number of record1s grouped by record1 key:%d",record1PairRDDofStrings.count()));

        // One result per key found on both sides, so this count is the number of shared keys, not
        // the number of fare–Record1 pairs.
        JavaPairRDD<String,Tuple2<Iterable<String>, Iterable<String>>> faresJoinedToRecord1 = faresPairRDDofStrings.join(record1PairRDDofStrings);

        logger.info(String.format("number of joined records:%d",faresJoinedToRecord1.count()));
        logger.info(String.format("total runtime duration with only joining String data grouped by record1 key: %s,",Duration.between(start, LocalDateTime.now()).toString()));

    }
}
