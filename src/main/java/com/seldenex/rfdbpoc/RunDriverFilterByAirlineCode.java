/*
 * Copies the fares file named in the faresAndRules bundle, spread over 50 partitions, to text
 * files under outputDir with "3" appended, then logs the elapsed time and stops Spark; no line is
 * filtered or changed.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RunDriverFilterByAirlineCode {

  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  static {
    logger.info("Completed initializing logger");
  }

  private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
  private static LocalDateTime start = LocalDateTime.now();
  private static SparkSession sparkSession;
  private static JavaSparkContext sparkContext;

  public static void main(String[] argv) {

    sparkSession = SparkObjects.sparkSession();
    sparkContext = SparkObjects.sparkContext();

    String faresFilename = faresAndRulesProperties.getString("faresFilename");
    // The "3" is joined with no separator, so "out/" becomes "out/3" and "out" becomes "out3".
    String outputDir = faresAndRulesProperties.getString("outputDir") + "3";

    JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
    faresTextRdd = faresTextRdd.repartition(50);
    faresTextRdd.saveAsTextFile(outputDir);

    // start is set at class initialization, so this duration includes class loading and Spark
    // setup.
    logger.info("runtime: " + Duration.between(start, LocalDateTime.now()).toString());
    sparkSession.stop();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    sparkSession.stop();
  }

}
