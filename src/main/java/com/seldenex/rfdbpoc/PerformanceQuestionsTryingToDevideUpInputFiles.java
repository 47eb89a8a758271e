/*
 * Reads the configured fares text file through Spark, keeps lines longer than 250 characters that
 * don't start with "PIT", and splits them into two RDDs by their fifth character. Each RDD is
 * counted and logged, then the session is stopped and the total elapsed time is logged.
 */
package com.seldenex.rfdbpoc;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceQuestionsTryingToDevideUpInputFiles {

	/**
	 * Loaded at class initialization, so a missing faresAndRules bundle fails before main runs.
	 */
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	
	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;
	
	public static void main (String [] args) {
		
		LocalDateTime start = LocalDateTime.now();
		
		String faresFilename = faresAndRulesProperties.getString("faresFilename");

		// getOrCreate reuses an already active session if one exists.
		sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();  		
		sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());		
  		
  		// split the fare lines by the character at position 4: 0-9/A-H go to rdd1, I-Z/space go to rdd2
  		JavaRDD<String> rdd1 = sparkSession.read().textFile(faresFilename).javaRDD().filter(value -> !value.startsWith("PIT") && value.length() > 250 && value.substring(4, 5).matches("[0-9A-H]")).map(v->v);
		// Lines whose fifth character matches neither pattern (for example lowercase) fall into
		// neither RDD.
		JavaRDD<String> rdd2 = sparkSession.read().textFile(faresFilename).javaRDD().filter(value -> !value.startsWith("PIT") && value.length() > 250 && value.substring(4, 5).matches("[I-Z ]")).map(v->v);

		
		// Each count triggers its own read of the file.
		logger.info("count of rdd1:" + rdd1.count());
		logger.info("count of rdd2:" + rdd2.count());

		sparkSession.stop();
		// Measured after stop, so shutdown time is included.
		logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());

	}
}
