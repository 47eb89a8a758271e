/*
 * Spark job that builds a fare-to-rule tariff map on the driver from a cross-reference file. It
 * parses every fares line not starting with PIT into a PublishedFare, fills in the rule tariff
 * from the map, and saves the fares as a Spark object file. It then reads the file back, counts
 * it, and logs how long the save and the load each took. The SparkSession is created in the static
 * block, so loading the class starts Spark before main runs.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateFareRdd {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;
    static Map<Integer, Integer> fareToRuleXRef;
    private static LocalDateTime start;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    static
    {
        logger.info("Completed initializing logger");
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
        // This first value is replaced at the start of main, so only main's timings are logged.
        start = LocalDateTime.now();
        sparkSession = SparkSession.builder()
                .appName(MethodHandles.lookup().lookupClass().getName())
                .getOrCreate();
        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    }

    public static void main(String[] argv)
    {
        start = LocalDateTime.now();
        String faresFilename = faresAndRulesProperties.getString("faresFilename");
        JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
        LineMapper lm = new LineMapper();
        JavaRDD<String> fareXrefRdd = new SparkHelper().getRddOfStrings(
                faresAndRulesProperties.getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename"));

        // collect pulls every cross-reference row to the driver. On a duplicate fare tariff the
        // merge keeps the later row, so the last one in partition order wins.
        fareToRuleXRef = fareXrefRdd.map(line -> lm.mapFareToRuleCrossReference(line))
                .collect().stream()
                .collect(Collectors.toMap(xref -> xref.getFareTariffNumber(),xref -> xref.getRuleTariffNumber(), (earlier, later) -> later));
        // The lambda below captures this local, so Spark serializes the map into the task. A
        // static field is not shipped with the closure.
        Map<Integer, Integer> xrefMap = fareToRuleXRef;

        faresTextRdd.filter(line -> !line.startsWith("PIT"))
                .map(line -> {
                    PublishedFare fare = lm.mapInternationalFare(line);
                    fare.setRuleTariffNumber(getRuleTariffNumber(fare.getTariffNumber(), xrefMap));
                    return fare;
                })
                .saveAsObjectFile("fareRddObjects");

        logger.info("farerdd object file save duration: " + Duration.between(start, LocalDateTime.now()).toString());

        start = LocalDateTime.now();

        // objectFile reads the saved partitions back, and count forces the job. The logged load
        // time covers both reading and counting.
        logger.info("count after load:" + sparkContext.objectFile("fareRddObjects").count());

        logger.info("load duration: " + Duration.between(start, LocalDateTime.now()).toString());
    }

    /**
     * Returns 0 for any tariff not in the map. For example, with map {12→34}, tariff 12 gives 34
     * and tariff 99 gives 0.
     */
    static int getRuleTariffNumber(int tariffNumber, Map<Integer, Integer> fareToRuleXRef) {
        int ruleTariffNumber = 0;
        if (fareToRuleXRef.containsKey(tariffNumber)) {
            ruleTariffNumber = fareToRuleXRef.get(tariffNumber);
        }
        return ruleTariffNumber;
    }
}
