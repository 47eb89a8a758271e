package com.aa.rpt.faresAndRulesUtils;

import org.apache.spark.api.java.JavaRDD;

/**
 * Reads text files into RDDs of lines.
 */
public class SparkHelper {

	/**
	 * The lines of the file in their order (the header first); reads compressed files such as .bz2,
	 * and takes a comma as part of the file name.
	 */
	public JavaRDD<String> getRddOfStrings(String path) {
		return SparkObjects.sparkSession().read().textFile(path).javaRDD();
	}
}
