/*
 * Loads fare and Record1 text samples through Spring Batch line mappers and registers them as the
 * temp views "fare" and "record1". It then runs two SQL queries taken from the faresAndRules
 * bundle. Every row of the first query is logged with its column names, and each row of the second
 * is converted to a Fare and written to a GigaSpace. The mappers and the GigaSpace bean are pulled
 * from applicationContext.xml into static fields at class load, so that file and the bundle must
 * be on the classpath before main runs.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.Record1;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoder;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.openspaces.core.GigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SparkCreateRDDFromFareUsingSpringBatchLineMapperExample {
	/**
	 * Static fields initialize in textual order, so the Spring context must be declared before the
	 * three fields that call getBean on it.
	 */
	private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");
	private static DefaultLineMapper<Fare> fareLineMapper = (DefaultLineMapper<Fare>)springContext.getBean("fareLineMapper");
	private static DefaultLineMapper<Record1> record1LineMapper = (DefaultLineMapper<Record1>)springContext.getBean("record1LineMapper");
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	private static GigaSpace gigaSpace = (GigaSpace)springContext.getBean("gigaSpace");
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
		logger.info("query: " + faresAndRulesProperties.getString("record1LinkRules"));		
	}
	public static void main(String[] args) {
		String internationalFaresSample2018_02_01 = "src/test/resources/QAA.PROD.S01AFPC.D180201.T1300.txt.jdoe";
		String record1Sample2018_02_01 = "src/test/resources/QAA.PROD.S01IREC.D180201.T1300.txt.jdoe";		
		SparkSession spark = SparkSession
				.builder()
				.appName("SparkCreateRDDFromFareUsingSpringBatchLineMapperExample")
				.getOrCreate();
		JavaRDD<Fare> internationalFare2018_02_01_RDD =  spark
				.read()
				.textFile(internationalFaresSample2018_02_01)
				.javaRDD()
				.filter((Function<String, Boolean> & Serializable) t -> !t.startsWith("PIT"))
				.map((Function<String, Fare> & Serializable)  t -> fareLineMapper.mapLine(t, 1));
		JavaRDD<Record1> record12018_02_01_RDD =  spark
				.read()
				.textFile(record1Sample2018_02_01)
				.javaRDD()
				.filter((Function<String, Boolean> & Serializable) t -> t.startsWith("1"))
				.map((Function<String, Record1> & Serializable)  t -> record1LineMapper.mapLine(t, 1));
		// Neither RDD is cached, so each count rereads and remaps its file, and later actions read
		// it again.
		logger.info("count: " + internationalFare2018_02_01_RDD.count());
		logger.info("count: " + record12018_02_01_RDD.count());
		Dataset<Row> faresDF = spark.createDataFrame(internationalFare2018_02_01_RDD, Fare.class);			
		Dataset<Row> record1DF = spark.createDataFrame(record12018_02_01_RDD, Record1.class);
		logger.info("count: " + faresDF.count());
		logger.info("count: " + record1DF.count());		
		faresDF.createOrReplaceTempView("fare");
		record1DF.createOrReplaceTempView("record1");
		// The query text from record1LinkRules can refer to the views "fare" and "record1", which
		// are registered just above.
		Dataset<Row> queryResultDataFrame = spark.sql(faresAndRulesProperties.getString("record1LinkRules"));		
		// The order of fieldNames matches the positions in each Row, so index i in the loop below
		// pairs each value with its own column name.
		List<String> columnNames = Arrays.asList(queryResultDataFrame.schema().fieldNames());
		// collectAsList brings every result row to the driver, and it is called again on the next
		// line, so the query runs twice.
		logger.info("stuff3, result set size:" + queryResultDataFrame.collectAsList().size());
		queryResultDataFrame.collectAsList().forEach( t -> {StringBuilder sb = new StringBuilder();
			for (int i = 0; i < t.size(); i++) {
				// Each row is logged as "name: value, " pairs; for example, columns a and b
				// holding 1 and 2 give "a: 1, b: 2, ".
				sb.append(String.format("%s: %s, ", columnNames.get(i).toString(), t.get(i)));
			};logger.info("stuff5: " + sb.toString());});	    
		queryResultDataFrame = spark.sql(faresAndRulesProperties.getString("faresThatMatchRecord1"));
	    Encoder<Fare> fareEncoder = Encoders.bean(Fare.class);
	    // Encoders.bean matches the query's columns to Fare properties by name, so the
	    // faresThatMatchRecord1 query must produce columns that Fare can bind.
	    Dataset<Fare> resultFaresDF = queryResultDataFrame.as(fareEncoder);
		// foreach is the action that actually runs the second query; each resulting Fare is passed
		// to gigaSpace.write.
		resultFaresDF.foreach((ForeachFunction<Fare> & Serializable)t -> gigaSpace.write(t));
		logger.info("gigaspace: " + gigaSpace);
		spark.stop();
	}
}
