/*
 * Runs the same pipeline as the CSV version on a Spark session fixed to the local master with app
 * name hello. The cross reference is read from the bundle's files, collected and broadcast, and
 * then fares, record 1 rules and locations are parsed into the views fare, record1 and location.
 * The query from faresThatMatchRecord1 is then executed. Instead of writing files, it collects
 * every result row to the driver and logs each column twice: first one column at a time, then as
 * one line per row.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.Fare;
import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.Record1;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.spark.SparkConf;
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

/*
 * Runs the fares and record 1 query on a local Spark master and logs every column of the result rows
 */
public class PerformanceQuestions4UsingDataSetApiAndInternationFairObject {

	/**
	 * Static fields initialize in textual order, so the context exists before the mapper lookups
	 * below; a missing bean or XML file fails class initialization.
	 */
	private static ClassPathXmlApplicationContext springContext = 
			new ClassPathXmlApplicationContext("applicationContext.xml");

	private static DefaultLineMapper<Fare> fareLineMapper = springContext.getBean("fareLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<Record1> record1LineMapper = springContext.getBean("record1LineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper = springContext.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<Location> locationLineMapper = springContext.getBean("locationLineMapper", DefaultLineMapper.class);

	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;
	static {
		logger.info("Completed initializing logger");
	}

	public static void main(String[] args) {

		//Config Setup
		final LocalDateTime start = LocalDateTime.now();
		// A key absent from the bundle makes getString throw MissingResourceException.
		String faresFilename =  faresAndRulesProperties.getString("faresFilename");
		String record1Filename =  faresAndRulesProperties.getString("record1Filename");
		String fareTariffNumberToRuleTariffNumberXrefFilename =  faresAndRulesProperties.getString("fareTariffNumberToRuleTariffNumberXrefFilename");
		String locationFilename =  faresAndRulesProperties.getString("locationFilename");

		// setup spark context
		SparkConf sparkConf = new SparkConf().setAppName("hello").setMaster("local");
		// setMaster("local") runs the driver and a single worker thread in this JVM, so the static
		// mappers are already initialized when the lambdas run.
		sparkSession = SparkSession.builder()
				.config(sparkConf)
				.getOrCreate();

		sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
		
		
		JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd =  
				sparkSession.read().textFile(fareTariffNumberToRuleTariffNumberXrefFilename).javaRDD()
				  .map((Function<String, FareToRuleCrossReference> & Serializable) value -> {
							// The Serializable cast lets Spark accept the lambda. mapLine always
							// receives line number 1.
							return tariffCrossReferenceLineMapper.mapLine(value, 1);
						}
					);
		
		// collect the cross reference on the driver and broadcast it to the executors
		Map<Integer, Integer> fareToRuleXRef = new HashMap<>();
		// All cross-reference rows come to the driver. A repeated fare tariff number keeps the
		// value from the last row in collect order.
		fareToRuleTariffXRefRdd.collect().forEach(
				xref -> { fareToRuleXRef.put(xref.getFareTariffNumber(), xref.getRuleTariffNumber());}
				);
		Broadcast<Map<Integer, Integer>> fareToRuleXrefbroadcastVar = sparkContext.broadcast(fareToRuleXRef); 

		//build the RDD object but do not do the .collect() .  That will pull all the data back on the driver leaving us no benefit for using hadoop or spark
		JavaRDD<Fare> fareRdd =  sparkSession.read()
				.textFile(faresFilename)
				.javaRDD()
				.filter((Function<String, Boolean> & Serializable) value -> {
					return !value.startsWith("PIT") && value.length() > 250;
				})
				.map((Function<String, Fare> & Serializable) value -> {
					return fareLineMapper.mapLine(value, 1);
				})
				.map((Function<Fare, Fare> & Serializable) f -> {
					int ruleTariffNumber = 0; // fares without a cross reference entry get rule tariff number 0
					// Example: a tariff mapped to 20 yields 20, and an unmapped tariff leaves 0.
					if (fareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())) {
						ruleTariffNumber = fareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
					}

					f.setRuleTariffNumber(ruleTariffNumber);
					// Depends on setRuleTariffNumber having run first, since both keys read
					// getRuleTariffNumber. The parts are joined with no separator.
					f.setRecord1Key(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
					f.setFareKey(f.getOriginCity() + f.getDestinationCity() + f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber());
					return f;
				});
		
		JavaRDD<Record1> record1Rdd =  sparkSession.read()
				.textFile(record1Filename)
				.javaRDD()
				.filter((Function<String, Boolean> & Serializable) line -> line.startsWith("1"))
				.map((Function<String, Record1> & Serializable) line -> record1LineMapper.mapLine(line, 1))
				.map((Function<Record1, Record1> & Serializable) r -> {
					// Runs after mapLine has populated the record, and before the lookup string
					// below is built.
					r.setupLocationAfterPropertiesSet();
					return r;
				})
				.map((Function<Record1, Record1> & Serializable) r -> {
					// Same four fields in the same order as a fare's record1Key, so matching
					// values produce the same string.
					r.setFareLookupString(r.getCarrierCode()+r.getFareClassCode()+r.getRuleNumber()+r.getRuleTarriffNumber());
					return r;
				});

		JavaRDD<Location> locationRdd =  sparkSession.read()
				.textFile(locationFilename)
				.javaRDD()
				.map((Function<String, Location> & Serializable) line -> locationLineMapper.mapLine(line, 1));
		
		//Stuff to make SQL work
		Location emptyLocation = new Location(); 
		emptyLocation.setAirportCode("dummy");
		List<Location> dummyList = new ArrayList<Location>();
		dummyList.add(emptyLocation);
		JavaRDD<Location> dummyRdd = sparkContext.parallelize(dummyList);
		// The one-row union guarantees that the location view is not empty even when the file has
		// no lines.
		locationRdd = locationRdd.union(dummyRdd);

		//getting the data into the DataFrames (a data store that can be used with regular SQL)
		Dataset<Row> faresDF = sparkSession.createDataFrame(fareRdd, Fare.class);
		// Schemas come from the bean getters of Record1 and Location, and the SQL text must use
		// those column names.
		Dataset<Row> record1DF = sparkSession.createDataFrame(record1Rdd, Record1.class);
		Dataset<Row> locationDF = sparkSession.createDataFrame(locationRdd, Location.class);

		// Naming the tables so the SQL query can reference them
		faresDF.createOrReplaceTempView("fare");
		record1DF.createOrReplaceTempView("record1");
		locationDF.createOrReplaceTempView("location");

		// run some queries
		Dataset<Row> queryResultDataFrame =
				sparkSession.sql(faresAndRulesProperties.getString("faresThatMatchRecord1"));
		
		
		// Taken from the result's schema, so position i in columnNames names field i of every row.
		List<String> columnNames = Arrays.asList(queryResultDataFrame.schema().fieldNames());
		StringBuilder sb = new StringBuilder();
		// collectAsList is the action that runs every lazy pipeline, and it pulls the whole result
		// into driver memory. The builder is reused, and setLength(0) clears the previous row's
		// text.
		queryResultDataFrame.collectAsList().forEach(t -> {
			sb.setLength(0);
			for (int i=0; i<t.size(); i++) {
				// A null column is passed as null, which String.format prints as "null". Example:
				// a column named fareKey holding null logs "fareKey: null, ".
				logger.info(String.format("stuff 4: %s: %s, ", columnNames.get(i).toString(), t.get(i) != null ? t.get(i).toString() : t.get(i)));
				sb.append(String.format("%s: %s, ", columnNames.get(i).toString(), t.get(i) != null ? t.get(i).toString() : t.get(i)));				
			}
			// The joined line keeps a trailing ", " after the last column.
			logger.info("stuff5: " + sb.toString());
		});
		// Covers everything from start, including session startup and the collect and logging;
		// Duration.toString prints ISO-8601 text such as PT40S.
		logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());
		sparkSession.stop();
	}
}
