/*
 * Reads a rules text file and a fares text file into Spark, maps the qualifying lines to Record1
 * and PublishedFare beans, inner-joins the two DataFrames on four key columns and writes the
 * joined rows out as text. The static initializer runs first. It loads the faresAndRules bundle,
 * logs every system property key and every bundle entry, and records the start time. main then
 * chooses where its Spark session comes from, builds both datasets, joins them, saves the result
 * to outputDir and logs the time elapsed since class load. The input paths, the output directory
 * and the session choice all come from that bundle.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class RunDriverUseGridWithDataSet {
	
	private static Logger logger   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static ResourceBundle faresAndRulesProperties;
	private static String outputDir;
	/**
	 * Set when the class is loaded, so the runtime logged at the end includes bundle loading and
	 * property logging, not just the Spark work.
	 */
	private static LocalDateTime start;	
	static {
		logger.info("Completed initializing logger");
		//output all properties
		logger.info("----------- System.properties -----------------");
		System.getProperties().keySet().stream().forEach(t->logger.info(String.format("key:%s", t.toString())));
		logger.info("----------- end System.properties -----------------");		
		// getBundle throws MissingResourceException when no faresAndRules bundle is on the
		// classpath, and because this runs in a static initializer the class then fails to
		// initialize.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		logger.info("----------- faresAndRulesProperties -----------------");
		faresAndRulesProperties.keySet().stream().forEach(t->logger.info(String.format("key:%s, value:%s", t, faresAndRulesProperties.getString(t))));
		logger.info("----------- end faresAndRulesProperties -----------------");
		
		outputDir = faresAndRulesProperties.getString("outputDir");
		start = LocalDateTime.now();
	}	
	private static SparkSession sparkSession;	
	private static JavaSparkContext sparkContext;	
	public static void main(String argv[]) {
			// Boolean.valueOf is true only for "true", ignoring case, so any other value such as
			// "yes" or "1" selects the session built in the else branch; a missing key makes
			// getString throw.
			if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {	
				sparkSession = SparkObjects.sparkSession();
				sparkContext = SparkObjects.sparkContext();
			}
			else {
				sparkSession = SparkSession
						.builder()
						.appName(MethodHandles.lookup().lookupClass().getName())
						.getOrCreate();
				sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
			}
			String faresFilename = faresAndRulesProperties.getString("faresFilename");
			String rulesFilename = faresAndRulesProperties.getString("rulesFilename");			
			logger.info("starting creating record1 list");
			LineMapper lm = new LineMapper();
			Dataset<Row> record1DataSet = sparkSession
					.createDataFrame(
					sparkSession
					.read()
					.textFile(rulesFilename)
					.javaRDD()
					.repartition(50)
					.filter((Function<String, Boolean> & Serializable) t -> t.startsWith("1") && t.length() > 106)
					.map((Function<String, Record1> & Serializable) t -> lm.mapRecord1(t)),
					Record1.class);
			logger.info("starting creating fare list");			
			Dataset<Row> internationalFareDataSet = sparkSession
					.createDataFrame(					
							sparkSession
							.read()
							.textFile(faresFilename)
							.javaRDD()
							.repartition(50)
							.filter((Function<String, Boolean> & Serializable) t -> !t.startsWith("PIT"))
							.map((Function<String, PublishedFare> & Serializable) t -> lm.mapInternationalFare(t)),
							PublishedFare.class);

			logger.info("now starting join");
			// join on the shared key columns, then drop the fare-side duplicates
			Seq<String> joinColumns = JavaConversions.asScalaBuffer(
														Arrays.asList("carrierCode",
																	  "fareClassCode",
																	  "ruleNumber",
																	  "ruleTariffNumber")
									 ).toSeq();
			Dataset<Row> joined = record1DataSet.join(internationalFareDataSet, joinColumns)
											.drop(internationalFareDataSet.col("carrierCode"))
											.drop(internationalFareDataSet.col("fareClassCode"))
											.drop(internationalFareDataSet.col("ruleNumber"))
											.drop(internationalFareDataSet.col("ruleTariffNumber"))
											.drop(internationalFareDataSet.col("routingNumber"))
											.drop(internationalFareDataSet.col("fareType"))
											.drop(internationalFareDataSet.col("effectiveDate"))
											.drop(internationalFareDataSet.col("directionIndicator"))
											.drop(internationalFareDataSet.col("sequenceNumber"))
											.drop(internationalFareDataSet.col("oneWayOrRoundTripIndicator"))
											.drop(internationalFareDataSet.col("spaceId"))
											.drop(internationalFareDataSet.col("maintenanceControlNumber"))
											.drop(internationalFareDataSet.col("discontinueDate"))
											;

			// Writes 40 part files under outputDir, each line being a Row's toString form; Hadoop
			// output refuses a directory that already exists, so a rerun needs it removed first.
			joined.toJavaRDD().repartition(40).saveAsTextFile(outputDir);
			logger.info("total runtine: " + Duration.between(start, LocalDateTime.now()).toString());
			sparkSession.stop();
	}
	@Override
	protected void finalize() throws Throwable {	    	
		// Stops the shared static session when an instance of this class is finalized.
		super.finalize();
		sparkSession.stop();
	}	
}
