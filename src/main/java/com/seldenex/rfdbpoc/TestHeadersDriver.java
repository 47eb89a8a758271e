/*
 * Reads the fares and rules files named in the faresAndRules bundle into RDDs of lines through
 * SparkHelper. It parses the first line of each file to get header dates and times and logs them.
 * It then logs up to the first 1000 lines of each file. The static initializer first logs every
 * system property key and every bundle entry.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRulesPreLinking.InputFileHeaderDatesAndTimes;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.lang.invoke.MethodHandles;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestHeadersDriver {
	
	private static Logger logger   = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static ResourceBundle faresAndRulesProperties;
	private static LocalDateTime start;
	static {
		logger.info("Completed initializing logger");
		//output all properties
		logger.info("----------- System.properties -----------------");
		System.getProperties().keySet().stream().forEach(t->logger.info(String.format("key:%s", t.toString())));
		logger.info("----------- end System.properties -----------------");		
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		logger.info("----------- faresAndRulesProperties -----------------");
		faresAndRulesProperties.keySet().stream().forEach(t->logger.info(String.format("key:%s, value:%s", t, faresAndRulesProperties.getString(t))));
		logger.info("----------- end faresAndRulesProperties -----------------");
		start = LocalDateTime.now();
	}	
	public static void main(String argv[]) throws InterruptedException {
			String faresFilename = faresAndRulesProperties.getString("faresFilename");
			String rulesFilename = faresAndRulesProperties.getString("rulesFilename");			
			JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
			JavaRDD<String> rulesTextRdd = new SparkHelper().getRddOfStrings(rulesFilename);
			
			// the first line of each file is its header
			InputFileHeaderDatesAndTimes inputFileHeaderDatesAndTimes = 
					new InputFileHeaderDatesAndTimes(faresTextRdd.take(1).get(0), rulesTextRdd.take(1).get(0));
			logger.info("fare header date:" + inputFileHeaderDatesAndTimes.getFareFileHeaderDate());
			logger.info("fare header time:" + inputFileHeaderDatesAndTimes.getFareFileHeaderTime());
			logger.info("rule header date:" + inputFileHeaderDatesAndTimes.getInternationalRulesFileHeaderDate());
			logger.info("rule header time:" + inputFileHeaderDatesAndTimes.getInternationalRulesFileHeaderTime());
			// take(1000) returns fewer lines when a file is shorter, and the header line is logged
			// again here as the first entry.
			faresTextRdd.take(1000).forEach(line -> logger.info(line));
			rulesTextRdd.take(1000).forEach(line -> logger.info(line));
	}	
}
