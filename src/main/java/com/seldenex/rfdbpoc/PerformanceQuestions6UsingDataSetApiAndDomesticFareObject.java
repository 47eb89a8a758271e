/*
 * Runs a Spark job that parses fixed-width US and Canada fares, Record1 rules, a tariff
 * cross-reference and locations into beans, registers them as SQL views and writes one query
 * result to CSV. The cross-reference is collected to the driver and broadcast, so each fare can
 * get a rule tariff number and two composite keys. All views are registered before any query runs,
 * and the query text comes from the faresAndRules bundle, so the view names must match the names
 * used there.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.USandCanadaFare;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PerformanceQuestions6UsingDataSetApiAndDomesticFareObject {

    /**
     * Created during class initialisation. Lambdas read the static mappers instead of capturing
     * them, so each JVM that runs one builds its own context when it loads the class.
     */
    private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");

    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<PublishedFare> internationalFareLineMapper = springContext.getBean("internationalFareLineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<USandCanadaFare> usAndCanadaFareLineMapper = springContext.getBean("usAndCanadaFareLineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<Record1> record1LineMapper = springContext.getBean("record1LineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<FareToRuleCrossReference> domFareTariffNumberToRuleTariffNumberXrefLineMapper = springContext.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<Location> locationLineMapper = springContext.getBean("locationLineMapper", DefaultLineMapper.class);

    private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    static {
        logger.info("Completed initializing logger");
    }

    public static void main(String[] args) {
        LocalDateTime start = LocalDateTime.now();

        String domesticFaresFilename = faresAndRulesProperties.getString("domesticFaresFilename");
        String record1Filename = faresAndRulesProperties.getString("domesticRecord1Filename");
        String domesticFareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("domesticFareTariffNumberToRuleTariffNumberXrefFilename");
        String locationFilename = faresAndRulesProperties.getString("locationFilename");

        sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();
        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());

        // Each row is passed line number 1, since RDD elements carry no position in the file.
        JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = sparkSession.read().textFile(domesticFareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
                .map((Function<String, FareToRuleCrossReference> & Serializable)line -> domFareTariffNumberToRuleTariffNumberXrefLineMapper.mapLine(line, 1));

        // collect the fare-to-rule tariff xref into a lookup map that is broadcast to the executors
        Map<Integer, Integer> fareToRuleXRef = new HashMap<>();
        // The whole cross-reference has to fit in driver memory. A repeated fare tariff number
        // keeps the rule tariff number collected last.
        fareToRuleTariffXRefRdd.collect().forEach(xref -> {
            fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
        });

        // The map is shipped once per executor instead of being serialised into every task.
        Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef);

        // Keeps only lines exactly 138 characters long that don't start with "PLF". A
        // 139-character line is dropped before parsing.
        JavaRDD<USandCanadaFare> fareRdd = sparkSession.read().textFile(domesticFaresFilename).javaRDD()
                .filter((Function<String, Boolean> & Serializable)line -> ! line.startsWith("PLF") && line.length() == 138)
                .map((Function<String, USandCanadaFare> & Serializable)line -> usAndCanadaFareLineMapper.mapLine(line, 1))
                .map((Function<USandCanadaFare, USandCanadaFare> & Serializable)f -> {
                    int ruleTariffNumber = 0;
                    // Guarding with containsKey avoids unboxing null into an int, so fares whose
                    // tariff is missing from the map keep rule tariff number 0.
                    if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber()))
                        ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
                    f.setRuleTariffNumber(ruleTariffNumber);
                    // These are the same four fields, in the same order, that the Record1 step
                    // joins into fareLookupString.
                    f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    // The fare key puts the origin and destination cities in front of the
                    // record1Key fields.
                    f.setFareKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    return f;
                });

        // Lines not starting with "1" are dropped before Record1 parsing.
        JavaRDD<Record1> record1Rdd = sparkSession.read().textFile(record1Filename).javaRDD()
                .filter((Function<String, Boolean> & Serializable)line -> line.startsWith("1"))
                .map((Function<String, Record1> & Serializable)line -> record1LineMapper.mapLine(line, 1))
                .map((Function<Record1, Record1> & Serializable)r -> {
                    r.setupLocationAfterPropertiesSet();
                    return r;
                })
                .map((Function<Record1, Record1> & Serializable)r -> {
                    r.setFareLookupString(r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber() + r.getRuleTarriffNumber());
                    return r;
                });

        JavaRDD<Location> locationRdd = sparkSession.read().textFile(locationFilename).javaRDD()
                .map((Function<String, Location>)line -> locationLineMapper.mapLine(line, 1));

        // Columns are inferred from each bean's getters. Apart from the collect above, nothing has
        // run yet.
        Dataset<Row> faresDF = sparkSession.createDataFrame(fareRdd, USandCanadaFare.class);
        Dataset<Row> record1DF = sparkSession.createDataFrame(record1Rdd, Record1.class);
        Dataset<Row> locationDF = sparkSession.createDataFrame(locationRdd, Location.class);

        faresDF.createOrReplaceTempView("fare");
        record1DF.createOrReplaceTempView("record1");
        locationDF.createOrReplaceTempView("location");

        // Only plans the query, which runs when its result is needed.
        Dataset<Row> queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("origins.and.destinations"));

        // This lands in the global_temp database, so the session view "location" stays in place,
        // and queries reach this result as global_temp.location.
        queryResultDataFrame.createOrReplaceGlobalTempView("location");

        // After this reassignment, the origins and destinations result is reachable only through
        // the global view.
        queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("domesticFaresThatMatchRecord1"));

        // Triggers the main job. With the default save mode, the write fails if the domesticoutput
        // directory already exists.
        queryResultDataFrame.toDF().write().option("header", true).csv("domesticoutput");

        // Because of lazy evaluation, this duration covers all the Spark work, ending with the CSV
        // write.
        logger.info( "runtime duration: " + Duration.between(start, LocalDateTime.now()).toString() );

        sparkSession.stop();
    }
}
