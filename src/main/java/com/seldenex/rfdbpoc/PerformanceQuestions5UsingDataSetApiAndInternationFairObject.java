/*
 * Runs a Spark job that parses fixed-width fare, Record1, tariff cross-reference and location text
 * files into beans, registers them as SQL views and writes query results to CSV. The
 * cross-reference is first collected to the driver and broadcast, so each fare can get a rule
 * tariff number and two composite keys before it becomes a DataFrame. The query text comes from
 * the faresAndRules bundle, so each view has to be registered under the name the query uses before
 * its sql call. Two fare inputs go through the same steps into views "fare" and "fare2", each with
 * its own query and output directory, and the elapsed time is logged at the end.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;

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

public class PerformanceQuestions5UsingDataSetApiAndInternationFairObject {

    /**
     * Created during class initialisation, and the mappers below are looked up from it, so
     * applicationContext.xml must define beans with exactly these names or loading the class
     * fails. Lambdas read these static fields instead of capturing them, so each JVM that runs a
     * lambda builds its own copy when it loads the class.
     */
    private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");

    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<PublishedFare> internationalFareLineMapper = springContext.getBean("internationalFareLineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<Record1> record1LineMapper = springContext.getBean("record1LineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = springContext.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);
    @SuppressWarnings("unchecked")
    private static DefaultLineMapper<Location> locationLineMapper = springContext.getBean("locationLineMapper", DefaultLineMapper.class);

    /**
     * Supplies every input path except the second fare file, plus the text of all three SQL
     * queries.
     */
    private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    static {
        logger.info("Completed initializing logger");
    }

    public static void main(String[] args) {
        // Spark work is lazy, so the span measured from here covers everything up to the CSV
        // writes.
        LocalDateTime start = LocalDateTime.now();

        String internationFaresFilename = faresAndRulesProperties.getString("internationFaresFilename");
        String internationalRecord1Filename = faresAndRulesProperties.getString("internationalRecord1Filename");
        String internationalFareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
        String locationFilename = faresAndRulesProperties.getString("locationFilename");

        // No master or other settings are set here, so getOrCreate takes them from the launch
        // configuration.
        sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();
        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());

        // Every row is passed line number 1, because RDD elements carry no position in the file.
        JavaRDD<FareToRuleCrossReference> internationalFareToRuleTariffXRefRdd = sparkSession.read().textFile(internationalFareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
                .map((Function<String, FareToRuleCrossReference>)line -> tariffCrossReferenceLineMapper.mapLine(line, 1));

        // collect the fare-to-rule tariff xref into a lookup map that is broadcast to the executors
        Map<Integer, Integer> internationalFareToRuleXRef = new HashMap<>();
        // collect() runs the first Spark job and brings the whole cross-reference to the driver,
        // so it must fit in driver memory. If a fare tariff number appears twice, the entry
        // collected last overwrites the earlier one.
        internationalFareToRuleTariffXRefRdd.collect().forEach(xref -> {
            internationalFareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());
        });

        // Broadcasting ships the map once per executor instead of serialising it into every task
        // closure.
        Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(internationalFareToRuleXRef);

        // Only lines starting with "1" are parsed as Record1, and all other lines are dropped
        // before mapping.
        JavaRDD<Record1> internatioanlRecord1Rdd = sparkSession.read().textFile(internationalRecord1Filename).javaRDD()
                .filter((Function<String, Boolean> & Serializable)line -> line.startsWith("1"))
                .map((Function<String, Record1> & Serializable)line -> record1LineMapper.mapLine(line, 1))
                .map((Function<Record1, Record1> & Serializable)r -> {
                    r.setupLocationAfterPropertiesSet();
                    return r;
                })
                .map((Function<Record1, Record1> & Serializable)r -> {
                    // The fare map step below joins the same four fields, in the same order, into
                    // each fare's record1Key.
                    r.setFareLookupString(r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber() + r.getRuleTarriffNumber());
                    return r;
                });

        // The columns are inferred from the bean's getters, so the SQL sees the lookup string set
        // above as a column.
        Dataset<Row> record1DF = sparkSession.createDataFrame(internatioanlRecord1Rdd, Record1.class);
        record1DF.createOrReplaceTempView("record1");

        JavaRDD<Location> locationRdd = sparkSession.read().textFile(locationFilename).javaRDD()
                .map((Function<String, Location>)line -> locationLineMapper.mapLine(line, 1));

        Dataset<Row> locationDF = sparkSession.createDataFrame(locationRdd, Location.class);
        locationDF.createOrReplaceTempView("location");

        // Keeps only lines exactly 284 characters long that don't start with "PIT". A
        // 283-character line, or any PIT line, is dropped before parsing.
        JavaRDD<PublishedFare> internationalFareRdd = sparkSession.read().textFile(internationFaresFilename).javaRDD()
                .filter((Function<String, Boolean> & Serializable)line -> ! line.startsWith("PIT")  && line.length() == 284)
                .map((Function<String, PublishedFare> & Serializable)line -> internationalFareLineMapper.mapLine(line, 1))
                .map((Function<PublishedFare, PublishedFare> & Serializable)f -> {
                    int ruleTariffNumber = 0;
                    // The containsKey guard stops a missing tariff from unboxing null into an int.
                    // For example, a fare whose tariff 12 is absent from the map keeps rule tariff
                    // number 0, and that 0 ends both keys built below.
                    if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber()))
                        ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
                    f.setRuleTariffNumber(ruleTariffNumber);
                    f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    // The key puts the origin and destination cities in front of the same four
                    // fields used for record1Key.
                    f.setKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    return f;
                });

        Dataset<Row> faresDF = sparkSession.createDataFrame(internationalFareRdd, PublishedFare.class);
        faresDF.createOrReplaceTempView("fare");
        Dataset<Row> queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("origins.and.destinations"));

        // Global temp views live in the global_temp database, so this doesn't replace the session
        // view "location" registered earlier. Queries reach it as global_temp.location.
        queryResultDataFrame.createOrReplaceGlobalTempView("location");


        // This reassignment drops the local reference to the previous result, which stays
        // reachable only through the global view.
        queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("internationalFaresThatMatchRecord1"));

        // The second fare input is read from a fixed relative path instead of the bundle, and it
        // goes through the same filter, parse and key steps as the first.
        internationalFareRdd = sparkSession.read().textFile("src/test/resources/QAA.PROD.S00AFPA.D180218.T013000.2nd.10000000").javaRDD()
                .filter((Function<String, Boolean> & Serializable)line -> ! line.startsWith("PIT")  && line.length() == 284)
                .map((Function<String, PublishedFare> & Serializable)line -> internationalFareLineMapper.mapLine(line, 1))
                .map((Function<PublishedFare, PublishedFare> & Serializable)f -> {
                    int ruleTariffNumber = 0;
                    if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber()))
                        ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
                    f.setRuleTariffNumber(ruleTariffNumber);
                    f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    f.setKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
                    return f;
                });

        faresDF =  sparkSession.createDataFrame(internationalFareRdd, PublishedFare.class);
        // A separate view name keeps the first "fare" view available alongside this one.
        faresDF.createOrReplaceTempView("fare2");
        Dataset<Row> queryResultDataFrame2 = sparkSession.sql(faresAndRulesProperties.getString("internationalFaresThatMatchRecord1.2nd"));

        // Each write triggers its own job and creates a directory of part files. With the default
        // save mode, the run fails if that directory already exists.
        queryResultDataFrame.toDF().write().option("header", true).csv("internationaloutput");
        queryResultDataFrame2.toDF().write().option("header", true).csv("internationaloutput2");

        logger.info( "runtime duration: " + Duration.between(start, LocalDateTime.now()).toString() );

        sparkSession.stop();

    }
}
