package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.USandCanadaFare;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.mapping.DefaultLineMapper;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 
 * <p>This program reads in Domestic fare, International fares, Record 1, Tariff cross reference, and Location
 * files.</p>
 *
 */
public class PerformanceQuestions7UsingDataSetApiAndDomesticAndInternationalFareObject {

	/**
	 * The line mappers below are static, so the Spark lambdas reach them through the class instead
	 * of capturing them. Each JVM that runs those lambdas loads the class and builds this context
	 * itself, so applicationContext.xml must be on that JVM's classpath.
	 */
	private static ClassPathXmlApplicationContext springContext = new ClassPathXmlApplicationContext("applicationContext.xml");
	private static DefaultLineMapper<PublishedFare> internationalFareLineMapper =  springContext.getBean("internationalFareLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<USandCanadaFare> usAndCanadaFareLineMapper =  springContext.getBean("usAndCanadaFareLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<Record1> record1LineMapper =  springContext.getBean("record1LineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<FareToRuleCrossReference> tariffCrossReferenceLineMapper =  springContext.getBean("tariffCrossReferenceLineMapper", DefaultLineMapper.class);
	private static DefaultLineMapper<Location> locationLineMapper =  springContext.getBean("locationLineMapper", DefaultLineMapper.class);
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	static {
		logger.info("Completed initializing logger");
	}
	
	private static SparkSession sparkSession;
	private static JavaSparkContext sparkContext;
	
	public static void main (String [] args) {
		
		LocalDateTime start = LocalDateTime.now();
		
		String domesticFaresFilename = faresAndRulesProperties.getString("domesticFaresFilename");
		String internationalFaresFilename = faresAndRulesProperties.getString("internationFaresFilename");

		String record1Filename = faresAndRulesProperties.getString("record1Filename");
		String domesticFareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("domesticFareTariffNumberToRuleTariffNumberXrefFilename");
		String internationalFareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
		String locationFilename = faresAndRulesProperties.getString("locationFilename");

		sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();  		
		sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());		
	    
  		//read cross reference file as rdd of string
  		JavaRDD<String> domesticFareToRuleXRefRdd = sparkSession.read().textFile(domesticFareTariffNumberToRuleTariffNumberXrefFilename).javaRDD();
  		
  		//map is a transformation that can be lazy
  		//each line from the file is mapped to an instance of type FareToRuleCrossReference
  		JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd = domesticFareToRuleXRefRdd.map(value -> tariffCrossReferenceLineMapper.mapLine(value, 1));
  
  		//create a map that we'll use a broadcast variable that we can use in other mapping functions referenced in the above rdd
  		Map<Integer,Integer> domesticFareToRuleXRef = new HashMap<Integer,Integer>();
  		// collect pulls the whole cross reference into the driver. If a fare tariff number
  		// repeats, the later put overwrites the earlier one, so the last occurrence in collect
  		// order wins.
  		fareToRuleTariffXRefRdd.collect().forEach(xref -> {  //using forEach to represent an action
  	  		domesticFareToRuleXRef.put(xref.getFareTariffNumber(),xref.getRuleTariffNumber());   			
  		});
  		
  		// The map is fully built before it is broadcast. Executors get this snapshot, so later
  		// changes to the map would not reach them.
  		Broadcast<Map<Integer, Integer>> domesticFareToRuleXrefbroadcastVar = sparkContext.broadcast(domesticFareToRuleXRef);
  		
  		JavaRDD<String> domesticFareRddString = sparkSession.read().textFile(domesticFaresFilename).javaRDD();
  		// Only lines of exactly 138 characters that do not start with "PLF" are mapped. Any other
  		// line is dropped without a log entry.
  		JavaRDD<String> filteredDomesticFareRDD = domesticFareRddString.filter(value -> !value.startsWith("PLF") && value.length() == 138);

   		//Process fares lines as USandCanada fares
    	JavaRDD<USandCanadaFare> domesticFareRdd = filteredDomesticFareRDD
    	    .map(value -> usAndCanadaFareLineMapper.mapLine(value, 1))
    	    .map(f -> {
    	    	// A fare tariff missing from the cross reference keeps 0 here, so its keys end in
    	    	// "0" rather than failing.
    	    	int ruleTariffNumber = 0;
    	    	//find the rule tariff number in the broadcast variable representing the cross reference file
    	    	if (domesticFareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())) {
    	    		ruleTariffNumber = domesticFareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
    	    	}
    	    	f.setRuleTariffNumber(ruleTariffNumber);
    	    	// This key must be built from the same fields, in the same order, as the Record1
    	    	// fareLookupString further down. Otherwise the matching SQL finds no rows.
    	    	f.setRecord1Key(f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());   	
    	    	
    	    	//for lookup of domestic fares
    	    	f.setFareKey(f.getOriginCity()+f.getDestinationCity()+f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
    	    	
    			return f;
    	    });
    	    
			
		//process Record 1 lines, and after mapping to the object, setupLocationAfterPropertiesSet is called on each record
	    //Step 1: filter the rdd to only include lines starting with 1 (i.e., record 1)
	    JavaRDD<String> filteredRecord1RddString = sparkSession.read().textFile(record1Filename).javaRDD()
	    	.filter(value -> value.startsWith("1"));
		
	    //now map the record1 lines (strings) to the corresponding Record1 object (mapping the lines to objects is a one-to-one mapping)
	    //then setup the fare lookup string in Record1
	    JavaRDD<Record1> record1Rdd = filteredRecord1RddString
	    		.map(value -> record1LineMapper.mapLine(value, 1))
	    		.map(r -> {
	    			// This runs after mapLine has set the fields, and before the lookup string is
	    			// built in the next step.
	    			r.setupLocationAfterPropertiesSet();
	    			return r;
	    		})
	            .map(r -> {
	    			//the field fareLookupString is what we'll use to look up fares in the fare table  			
	    			r.setFareLookupString( r.getCarrierCode() + r.getFareClassCode() + r.getRuleNumber() + r.getRuleTarriffNumber());   			    		
	    			return r;
	    		});  
   	    
	    
	    //now we'll load the Location objects
	    JavaRDD<Location> locationRdd = sparkSession.read().textFile(locationFilename).javaRDD()
	    	    .map(value -> locationLineMapper.mapLine(value, 1));
	    
	    //Next we're going to turn the rdds of Java bean POJOs into table like dataframes 
	    String faresTableName = "fare";
	    String record1TableName = "record1";
	    String locationTableName = "location";
	    
	    // Column names come from the bean getters of each class. The SQL held in the properties
	    // file must use those names and the view names above.
	    Dataset<Row> fareDF = sparkSession.createDataFrame(domesticFareRdd, USandCanadaFare.class);  
	    Dataset<Row> record1DF = sparkSession.createDataFrame(record1Rdd, Record1.class);   
	    Dataset<Row> locationDF = sparkSession.createDataFrame(locationRdd, Location.class);
	    
	    //Creates a temporary view using the DataFrame. The lifetime of this temporary view is tied to the SparkSession that was used to create this Dataset
	    //so in the SQL query we refer to the dataframes as "fare", "record1" and "location" respectively
	    fareDF.createOrReplaceTempView(faresTableName);
	    record1DF.createOrReplaceTempView(record1TableName);
	    locationDF.createOrReplaceTempView(locationTableName);
	    
	    //run the origins and destinations query and expose its result as a global view
	    Dataset<Row> queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("origins.and.destinations"));
	    // A global temp view is registered in the global_temp database, so it does not replace the
	    // session view "location". A query sees it only as global_temp.location.
	    queryResultDataFrame.createOrReplaceGlobalTempView("location");
	    
	    queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("domesticFaresThatMatchRecord1"));
	    // Nothing is computed until this write runs. The write uses Spark's default save mode, so
	    // it fails if the domesticoutput directory already exists.
	    queryResultDataFrame.toDF().write().option("header", true).csv("domesticoutput");
	    	    
  		// The duration runs from the start of main, so it includes reading the files, building the
  		// broadcast and the lazy work done by the write.
  		logger.info("runtime duration domestic: " + Duration.between(start, LocalDateTime.now()).toString());
	    
  		
  		
  		//read cross reference file as rdd of string
  		JavaRDD<String> internationalFareToRuleXRefRdd = sparkSession.read().textFile(internationalFareTariffNumberToRuleTariffNumberXrefFilename).javaRDD();
  		
  		//map is a transformation that can be lazy
  		//each line from the file is mapped to an instance of type FareToRuleCrossReference
  		JavaRDD<FareToRuleCrossReference> fareToRuleTariffXRefRdd2 = internationalFareToRuleXRefRdd.map(value -> tariffCrossReferenceLineMapper.mapLine(value, 1));
   		
  
  		//create a map that we'll use a broadcast variable that we can use in other mapping functions referenced in the above rdd
  		Map<Integer,Integer> internationalFareToRuleXRef = new HashMap<Integer,Integer>();
  		// Same rule as the domestic cross reference: the map is held in the driver, and for a
  		// repeated fare tariff number the last one wins.
  		fareToRuleTariffXRefRdd2.collect().forEach(xref -> {  //using forEach to represent an action
  	  		internationalFareToRuleXRef.put(xref.getFareTariffNumber(),xref.getRuleTariffNumber());   			
  		});
  		
  		Broadcast<Map<Integer, Integer>> internationalFareToRuleXrefbroadcastVar = sparkContext.broadcast(internationalFareToRuleXRef);
  		
	    //Process fares lines as international fares
    	JavaRDD<String> filteredInternationalFareRdd = sparkSession.read().textFile(internationalFaresFilename).javaRDD()
    			.filter(value -> !value.startsWith("PIT") && value.length() == 284);

	    JavaRDD<PublishedFare> internationalFareRdd = filteredInternationalFareRdd
    		    .map(value -> internationalFareLineMapper.mapLine(value, 1))
    		    .map(f -> {
    		    	// An unmatched tariff again defaults to 0.
    		    	int ruleTariffNumber = 0;
    		    	//find the rule tariff number in the broadcast variable representing the cross reference file
    		    	if (internationalFareToRuleXrefbroadcastVar.getValue().containsKey(f.getTariffNumber())) {
    		    		ruleTariffNumber = internationalFareToRuleXrefbroadcastVar.getValue().get(f.getTariffNumber());
    		    	}
    		    	f.setRuleTariffNumber(ruleTariffNumber);
    		    	// This key must follow the field order of the Record1 fareLookupString.
    		    	f.setRecord1Key(f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());    
    		    	
    		    	//for lookup of international fares to get them to match the lookup string in record 1
        	    	f.setKey(f.getOriginCity()+f.getDestinationCity()+f.getCarrierCode()+f.getFareClassCode()+f.getRuleNumber()+f.getRuleTariffNumber());
        	    	    		    	
    		    	return f;
    		    }); 
    		    
    	    
  		    /* the second time through here we're going to overwrite the fares table */  		
		    fareDF = sparkSession.createDataFrame(internationalFareRdd, PublishedFare.class);
		    
		    //now fareDF contains the international fares
		    fareDF.createOrReplaceTempView(faresTableName);		 
		    
 		    // The "fare" view now points at the international fares. The "record1" and "location"
 		    // views registered earlier are reused unchanged.
 		    queryResultDataFrame = sparkSession.sql(faresAndRulesProperties.getString("internationalFaresThatMatchRecord1"));
		    // The write fails if internationaloutput already exists.
		    queryResultDataFrame.toDF().write().option("header", true).csv(
		      "internationaloutput");

	    	// This total includes the domestic run, because start is never reset.
	    	logger.info("runtime duration domestic+international: " + Duration.between(start, LocalDateTime.now()).toString());
			// Stopping the session drops the temp views registered by this run.
			sparkSession.stop();

	}

}
