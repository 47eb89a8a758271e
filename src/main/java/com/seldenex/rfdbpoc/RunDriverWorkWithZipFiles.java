/*
 * Gets the Spark session and context from SparkObjects, logs how long has passed since the class
 * was loaded, and then stops the session. The faresAndRules bundle is loaded at class load, before
 * main runs.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunDriverWorkWithZipFiles {
	private static Logger logger   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static ResourceBundle faresAndRulesProperties;
	private static LocalDateTime start;

	static {
		logger.info("Completed initializing logger");
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		// Recorded at class load, so the runtime logged in main mainly measures how long
		// SparkObjects takes to provide the session and context.
		start = LocalDateTime.now();
	}
	private static SparkSession sparkSession;	
	private static JavaSparkContext sparkContext;	
	public static void main(String argv[]) {
			sparkSession = SparkObjects.sparkSession();
			sparkContext = SparkObjects.sparkContext();
			String faresFilename = "src/test/resources/QAA.PROD.S00AFPA.D180218.T013000.zip";
			logger.info("runtime: " + Duration.between(start, LocalDateTime.now()).toString());
			sparkSession.stop();
	}
	@Override
	protected void finalize() throws Throwable {
		// Stops the shared static session when an instance of this class is finalized.
		super.finalize();
		sparkSession.stop();
	}	
}
