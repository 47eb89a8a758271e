package com.aa.rpt.faresAndRulesUtils;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * The one Spark session of the program and its Java context, created when first asked for, and again when a
 * program has stopped it. The master comes from spark.master (spark-submit --master, or -Dspark.master=local[*]).
 */
public class SparkObjects {

	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;

	public static synchronized SparkSession sparkSession() {
		if (sparkSession == null || sparkSession.sparkContext().isStopped()) {
			sparkSession = SparkSession.builder().appName("faresAndRules").getOrCreate();
		}
		return sparkSession;
	}

	public static synchronized JavaSparkContext sparkContext() {
		if (sparkContext == null || sparkContext.sc().isStopped()) {
			sparkContext = JavaSparkContext.fromSparkContext(sparkSession().sparkContext());
		}
		return sparkContext;
	}
}
