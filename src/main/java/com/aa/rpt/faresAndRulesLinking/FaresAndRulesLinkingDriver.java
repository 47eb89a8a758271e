/*
 * Reads fares and rules text files named in the "faresAndRules" properties bundle, optionally
 * merges them with previously saved records read from the grid or from object files, links fares
 * to rules with FareToRulesLinker and to footnotes with FareToFootnoteLinker, and joins the two
 * results. The static block loads the properties and records the start time, and main reads the
 * two text files and the optional as-of date before calling run. The private executeLinking stores
 * both linkers in static fields, and run reads those fields afterwards, so run must link before
 * any export branch. Each output of run (text, serialized files, grid saves, advanced purchase
 * output, pricing delta) is switched on by its own boolean property. performPricingDelta keeps
 * only current linked fares whose key is new or whose price fields differ from the previous set.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;
import com.aa.rpt.faresAndRulesPostLinking.FareAndRulesModelOptimizedForGrid;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.GridRddHelper;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;
import com.seldenex.rfdbpoc.GridRddSaveToGridTransactional;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

/**
 * Links current fares and rules text input, optionally merged with previous data read from
 * the grid or from serialized object files, and produces serialized object files, text output
 * or grid data depending on the configured properties.
 *
 */
public class FaresAndRulesLinkingDriver {

	private static Logger logger = LoggerFactory
			.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Defaults to the date the class was loaded; main replaces it when a date argument is given,
	 * and both linkers receive it in executeLinking.
	 */
	private static LocalDate linkAsOfDate = LocalDate.now();
	/**
	 * Loaded once in the static block; every getString call throws MissingResourceException when
	 * the key is absent, so each flag read in run and executeLinking must exist in the bundle even
	 * when unused.
	 */
	private static  ResourceBundle faresAndRulesProperties;
	/**
	 * Used as a plain string prefix with no separator added, so an outputDir of "out/" gives
	 * "out/record1" while "out" gives "outrecord1".
	 */
	private static String outputDir;
	/**
	 * Set at class load, so every elapsed time logged by run measures time since class
	 * initialization, not since run was called.
	 */
	private static  LocalDateTime start;
	/**
	 * Assigned by the private executeLinking and null until then; run uses it for the advanced
	 * purchase, input export, optimized model and pricing delta branches.
	 */
	private static FareToRulesLinker cat5linker;
	private static FareToFootnoteLinker cat14linker;
	/**
	 * Set by main from the first line of each text RDD and passed to the input creator; they stay
	 * null if run is called without going through main.
	 */
	private static String fareHeaderLine;
	private static String rulesHeaderLine; 

	static {
		logger.info("Completed initializing logger");
		logger.info("----------- System.properties -----------------");
		// Logs only the system property names, not their values.
		System.getProperties().keySet().stream().forEach(t -> logger.info(String.format("key:%s", t.toString())));
		logger.info("----------- end System.properties -----------------");
		// Must come before outputDir is read below; if the bundle is not on the classpath the
		// class fails to initialize.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		logger.info("----------- faresAndRulesProperties -----------------");
		faresAndRulesProperties.keySet().stream().forEach(t -> logger.info(String.format("key:%s, value:%s", t,faresAndRulesProperties.getString(t) )));			
		logger.info("----------- end faresAndRulesProperties -----------------");
		outputDir = faresAndRulesProperties.getString("outputDir");
		start = LocalDateTime.now();
	}



	public static void main(String[] argv) throws InterruptedException{
		String faresFilename = faresAndRulesProperties.getString("faresFilename");
		String rulesFilename = faresAndRulesProperties.getString("rulesFilename");
		// The first argument, when present, must be eight digits in year, month, day order; any
		// other text throws DateTimeParseException before any data is read.
		if (argv.length > 0) {
			DateTimeFormatter yyyyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			linkAsOfDate = LocalDate.parse(argv[0], yyyyMMddFormatter);					
		}//if
		logger.info("linking as of date:" + linkAsOfDate);
		LocalDateTime readDatastart = LocalDateTime.now();
		JavaRDD<String> faresTextRdd =(new SparkHelper()).getRddOfStrings(faresFilename);	
		JavaRDD<String> rulesTextRdd = (new SparkHelper()).getRddOfStrings(rulesFilename);	
		// take(1).get(0) throws IndexOutOfBoundsException when a file is empty, so both inputs
		// need at least one line.
		fareHeaderLine = faresTextRdd.take(1).get(0);	
		rulesHeaderLine = rulesTextRdd.take(1).get(0);	
		LocalDateTime readDataEnd = LocalDateTime.now();
		logger.info("done reading datafile using s3a: " +  Duration.between(readDatastart, readDataEnd).toString());

		run(faresTextRdd, rulesTextRdd);
		// Blocks the driver for sixty seconds after run finishes, before the Spark session is
		// stopped.
		Thread.sleep(60000);
		SparkObjects.sparkSession().stop();
	}


	/**
	 * Runs linking, then performs each export whose property is "true" in a fixed order, and
	 * returns the joined result.
	 */
	public static JavaRDD<PublishedFareAndRules> run(JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd) {

		// Must be first: it sets cat5linker and cat14linker, which the later branches dereference.
		JavaRDD<PublishedFareAndRules> linkingResult = executeLinking(currentFaresTextRdd,currentRulesTextRdd);

		// Boolean.valueOf yields true only for "true" in any letter case, so any other value,
		// including a typo, disables the step; each CSV flag maps every linked record through its
		// formatter and writes text under outputDir.
		if (Boolean.valueOf(faresAndRulesProperties.getString("outputToCSVFareRecord1"))) {
			logger.info("done linking, starting outputToCSV: " + Duration.between(start, LocalDateTime.now()).toString());	

			linkingResult.map(PublishedFareAndRules::formatForTestFareRecord1).saveAsTextFile(faresAndRulesProperties.getString("outputDir"));
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("outputToCSVFareRule"))) {
			logger.info("done linking, starting outputToCSV: " + Duration.between(start, LocalDateTime.now()).toString());	

			linkingResult.map(PublishedFareAndRules::formatForTestFareRule).saveAsTextFile(faresAndRulesProperties.getString("outputDir"));
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("outputToCSVFareRecord2Footnote"))) {
			logger.info("done linking, starting outputToCSV: " + Duration.between(start, LocalDateTime.now()).toString());	

			linkingResult.map(PublishedFareAndRules::formatForTestFareRecord2Footnote).saveAsTextFile(faresAndRulesProperties.getString("outputDir"));
		}


		if (Boolean.valueOf(faresAndRulesProperties.getString("doAPMFD"))) {
			logger.info("done linking, starting APMFD: " + Duration.between(start, LocalDateTime.now()).toString());	
			// The list runs from 1 to the configured count inclusive, so a value of 3 gives [1, 2,
			// 3] and 0 gives an empty list.
			int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
			List<Integer> listIntegers = IntStream.rangeClosed(1, numberOfDays).collect(ArrayList::new, ArrayList::add, ArrayList::addAll );	
			// Uses the cat5linker output and its fare RDD, not the joined linkingResult.
			JavaRDD<DummyMFD> mfds = cat5linker.produceAdvancedPurchaseMFD(cat5linker.getLinkedFaresAndRules(), listIntegers, cat5linker.getFareRdd());
			mfds.saveAsTextFile(outputDir);
			logger.info("done APMFD: " + Duration.between(start, LocalDateTime.now()).toString());
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkedDataToGrid"))) {
			logger.info("About to save to Grid PublishedFareAndRules: " + Duration.between(start, LocalDateTime.now()).toString());
			// The transactional path builds a Spring context from applicationContext.xml, fetches
			// the saver bean by name, saves, and closes the context; otherwise GridRddHelper saves
			// directly.
			if (Boolean.valueOf(faresAndRulesProperties.getString("useGridRddSaveToGridTransactional"))) {
				ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
				GridRddSaveToGridTransactional gh = (GridRddSaveToGridTransactional) context.getBean("GridRddSaveToGridTransactional");
				gh.saveToGridTransactional(linkingResult, GridRddHelper.getClassTag(PublishedFareAndRules.class));
				context.close();
			}
			else {
				GridRddHelper.saveToGrid(linkingResult, GridRddHelper.getClassTag(PublishedFareAndRules.class));
			}
			logger.info("Done saving to Grid PublishedFareAndRules: " + Duration.between(start, LocalDateTime.now()).toString());
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveInputDataToGrid"))) {
			logger.info("about to input data to grid: " + Duration.between(start, LocalDateTime.now()).toString());	
			// Saves the merged input records held by both linkers, each under its own class tag,
			// so a later run with readPreviousPojosFromGrid can read them back.
			GridRddHelper.saveToGrid(cat5linker.getRecord1Rdd(),GridRddHelper.getClassTag(Record1.class));
			GridRddHelper.saveToGrid(cat5linker.getRecord2Rdd(),GridRddHelper.getClassTag(Record2.class));
			GridRddHelper.saveToGrid(cat5linker.getRecord3Rdd(),GridRddHelper.getClassTag(Record3.class));
			GridRddHelper.saveToGrid(cat5linker.getFareRdd(),GridRddHelper.getClassTag(PublishedFare.class));

			GridRddHelper.saveToGrid(cat14linker.getFootnoteRdd(), GridRddHelper.getClassTag(Record2Footnote.class));
			GridRddHelper.saveToGrid(cat14linker.getRecord3Cat14Rdd(),GridRddHelper.getClassTag(Record3Cat14.class));
			logger.info("done saving unlinked pojos to grid: " + Duration.between(start, LocalDateTime.now()).toString());	
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkedDataSerializedToFileSystem"))) {
			logger.info("about to save InternatinalFareAndRules serialized to file system: " + Duration.between(start, LocalDateTime.now()).toString());	
			linkingResult.saveAsObjectFile(outputDir + "linkedObjects");
			logger.info("done save to file system serialized PublishedFareAndRules: " + Duration.between(start, LocalDateTime.now()).toString());	
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveInputDataSerializedToFileSystem"))) {
			logger.info("about to save input data to file system serialized : " + Duration.between(start, LocalDateTime.now()).toString());	
			// These suffixes pair with the literal paths read when readPreviousData is set, which
			// match only if this run's outputDir was "previousData/outputDir".
			cat5linker.getRecord1Rdd().saveAsObjectFile(outputDir + "record1");
			cat5linker.getRecord2Rdd().saveAsObjectFile(outputDir + "record2");
			cat5linker.getRecord3Rdd().saveAsObjectFile(outputDir + "record3");
			cat5linker.getFareRdd().saveAsObjectFile(outputDir + "fares");

			cat14linker.getFootnoteRdd().saveAsObjectFile(outputDir + "record2footnote");
			cat14linker.getRecord3Cat14Rdd().saveAsObjectFile(outputDir + "record3cat14");
			logger.info("done saving input data to file system serialized : " + Duration.between(start, LocalDateTime.now()).toString());	
		}

		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkOptimizedDataToGrid"))) {
			logger.info("about to start creating link optimized RDDs: " + Duration.between(start, LocalDateTime.now()).toString());	
			// The grid and file system branches each build their own model from the cat5linker
			// linked fares rather than from the joined result.
			FareAndRulesModelOptimizedForGrid om = new FareAndRulesModelOptimizedForGrid(cat5linker.getLinkedFaresAndRules());
			logger.info("done creating link optimized RDDs, now about to save them to Grid: " + Duration.between(start, LocalDateTime.now()).toString());	

			GridRddHelper.saveToGrid(om.getUniqueRecord1s(),GridRddHelper.getClassTag(Record1.class));
			GridRddHelper.saveToGrid(om.getUniqueRecord2s(),GridRddHelper.getClassTag(Record2.class));
			GridRddHelper.saveToGrid(om.getLinkedFaresWithRuleKeys(),GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class));		
			logger.info("done save to Grid Optimized For Grid Linked Fares and Rules objects: " + Duration.between(start, LocalDateTime.now()).toString());	
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("saveLinkOptimizedDataToFileSystem"))) {
			logger.info("about to start creating link optimized RDDs: " + Duration.between(start, LocalDateTime.now()).toString());	
			FareAndRulesModelOptimizedForGrid om = new FareAndRulesModelOptimizedForGrid(cat5linker.getLinkedFaresAndRules());
			logger.info("done creating link optimized RDDs, now about to save them to FileSystem: " + Duration.between(start, LocalDateTime.now()).toString());	
			// Writes to the same "linkedObjects", "record1" and "record2" suffixes used by the
			// serialized branches above.
			om.getLinkedFaresWithRuleKeys().saveAsObjectFile(outputDir + "linkedObjects");	
			om.getUniqueRecord1s().saveAsObjectFile(outputDir + "record1");	
			om.getUniqueRecord2s().saveAsObjectFile(outputDir + "record2");	
			logger.info("done save to File System Optimized For Grid Linked Fares and Rules objects: " + Duration.between(start, LocalDateTime.now()).toString());	
		}

		if (Boolean.valueOf(faresAndRulesProperties.getString("doPricingDeltaAppend"))) {
			// The previous set is whatever PublishedFareAndRules data the grid holds, and only the
			// new or changed cat5linker results are appended back.
			JavaRDD<PublishedFareAndRules> previousFR = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(PublishedFareAndRules.class));
			JavaRDD<PublishedFareAndRules> neworChangedFR = performPricingDelta(previousFR,cat5linker.getLinkedFaresAndRules());
			GridRddHelper.saveToGrid(neworChangedFR,GridRddHelper.getClassTag(PublishedFareAndRules.class));
		}
		logger.info("total runtime: " + Duration.between(start, LocalDateTime.now()).toString());	

		return linkingResult;
	}

	public static JavaRDD<PublishedFareAndRules> executeLinking(
			JavaRDD<String> currentFaresTextRdd,
			JavaRDD<String> currentRulesTextRdd) {
		// These stay null when neither previous-data flag is set, and are passed on as null to the
		// input creator.
		JavaRDD<PublishedFare> previousFaresRdd = null;
		JavaRDD<Record1> previousRecord1Rdd = null;
		JavaRDD<Record2> previousRecord2Rdd = null;
		JavaRDD<Record3> previousRecord3Rdd = null;	

		JavaRDD<Record2Footnote> previousRecord2FootnoteRdd = null;
		JavaRDD<Record3Cat14> previousRecord3Cat14Rdd = null;

		// Reading from the grid takes precedence: the object file branch below runs only when this
		// flag is false.
		if (Boolean.valueOf(faresAndRulesProperties.getString("readPreviousPojosFromGrid"))) {
			logger.info("about to start reading input from grid: " +  Duration.between(start, LocalDateTime.now()).toString());	
			previousFaresRdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(PublishedFare.class));
			previousRecord1Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record1.class));
			previousRecord2Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record2.class));
			previousRecord3Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3.class));

			previousRecord2FootnoteRdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record2Footnote.class));
			previousRecord3Cat14Rdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(Record3Cat14.class));
		}
		if (Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")) && ! Boolean.valueOf(faresAndRulesProperties.getString("readPreviousPojosFromGrid"))) {
			// Relative, fixed paths; they are not derived from outputDir.
			previousFaresRdd = SparkObjects.sparkContext().objectFile("previousData/outputDirfares");
			previousRecord1Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord1");
			previousRecord2Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord2");
			previousRecord3Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord3");	
			previousRecord2FootnoteRdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord2footnote");
			previousRecord3Cat14Rdd = SparkObjects.sparkContext().objectFile("previousData/outputDirrecord3cat14");
		}
		// The private overload takes footnotes before Record3, so the argument order differs from
		// the local declaration order.
		return executeLinking(previousFaresRdd, previousRecord1Rdd, previousRecord2Rdd, previousRecord2FootnoteRdd, previousRecord3Rdd, previousRecord3Cat14Rdd, currentFaresTextRdd, currentRulesTextRdd);
	}

	/**
	 * Builds a key from seven fare fields and a value from five price fields for both sets, keeps
	 * keys seen once per set, and returns current records whose key is new, gone from the previous
	 * set, or priced differently.
	 */
	public static JavaRDD<PublishedFareAndRules> performPricingDelta(JavaRDD<PublishedFareAndRules> previousFR, JavaRDD<PublishedFareAndRules> currentFR) {

		/*
	  if the sum of current fares and previous fares is of length 2 
	  and
	 if not all the prices in the list are identical, 
	 or
	  if there is only 1 pricing entry for the key, 
	  then we need to
      ignore all the 2-item lists in which all the prices are identical
		 */
		// hash the fares accordingly, with the key being the fare key and the value being the price
		// if the list of fares is of length 1, then this can contain no duplicates. 
		JavaPairRDD<String, String>  currentFareKeys = currentFR.mapToPair(fr -> {
			// Fields are concatenated with no separator, so distinct field values can produce the
			// same key; the value combines amount, footnote code, routing number, effective and
			// discontinue dates.
			return (new Tuple2<String,String>(fr.getFare().getCarrierCode()
					+ fr.getFare().getOriginCity()
					+ fr.getFare().getDestinationCity()
					+ fr.getFare().getFareClassCode()
					+ fr.getFare().getTariffNumber()
					+ fr.getFare().getRuleNumber()
					+ fr.getFare().getLinkNumber(),String.valueOf(fr.getFare().getFareAmount())+fr.getFare().getFootnoteCode()+String.valueOf(fr.getFare().getRoutingNumber())+fr.getFare().getEffectiveDate()+fr.getFare().getDiscontinueDate()));

		})				 
				.groupByKey()
				.mapToPair(t -> {				
					// Materializes each key's values so the next filter can count them; keys with
					// two or more rows inside the same set are dropped entirely and can never be
					// reported as new or changed.
					List<String> listVals = StreamSupport.stream(t._2.spliterator(), false).collect(Collectors.toList()); 					
					return new Tuple2<String, List<String>>(t._1,listVals);
				})
				.filter( t -> t._2().size()==1)
				.mapToPair(t -> new Tuple2<String,String>(t._1, t._2.get(0))
						);


		// Same key and value construction as for the current set, so keys from both sides compare
		// equal when the seven fields match.
		JavaPairRDD<String, String>  previousFareKeys = previousFR.mapToPair(fr -> {
			return (new Tuple2<String,String>(fr.getFare().getCarrierCode()
					+ fr.getFare().getOriginCity()
					+ fr.getFare().getDestinationCity()
					+ fr.getFare().getFareClassCode()
					+ fr.getFare().getTariffNumber()
					+ fr.getFare().getRuleNumber()
					+ fr.getFare().getLinkNumber(),String.valueOf(fr.getFare().getFareAmount())+fr.getFare().getFootnoteCode()+String.valueOf(fr.getFare().getRoutingNumber())+fr.getFare().getEffectiveDate()+fr.getFare().getDiscontinueDate()));
		})				 
				// need to group by on the Tuple2._1 value, ie the key. 
				.groupByKey()
				.mapToPair(t -> {				
					List<String> listVals = StreamSupport.stream(t._2.spliterator(), false).collect(Collectors.toList()); 					
					return new Tuple2<String, List<String>>(t._1,listVals);
				})
				.filter( t -> t._2().size()==1)
				.mapToPair(t -> new Tuple2<String,String>(t._1, t._2.get(0))
						);


		// After the union each key has one or two entries, one per side, because duplicates were
		// removed from each side above.
		JavaRDD<String> newOrChangedFaresKeys =	currentFareKeys.union(previousFareKeys).groupBy( t -> t._1)
				.filter(t -> {					
					List<String> fareList = StreamSupport.stream(t._2.spliterator(),false).map(t2->t2._2).collect(Collectors.toList()); 
					// Example: a key in both sets with values "100..." and "120..." has two
					// unequal entries and is kept; identical values are dropped; a key in only one
					// set has one entry and is kept, but a previous-only key matches no current
					// record in the final filter.
					return  ((fareList.size() == 2  && !fareList.get(0).equals(fareList.get(1))) || fareList.size() == 1);					
				})
				.map(t -> t._1);

		// Collects all qualifying keys onto the driver and broadcasts them as a map whose values
		// are ignored; only containsKey is used.
		Broadcast<Map<String, String>> newOrChangedFareKeysMap = 	SparkObjects.sparkContext().broadcast(newOrChangedFaresKeys.collect().stream().collect(Collectors.toMap(key->key, key->"doesn't matter")));


		// Rebuilds the same seven-field key for each current record, so a record whose key was
		// duplicated within the current set is excluded here too.
		return currentFR.filter( fr -> { 						
			return   newOrChangedFareKeysMap.getValue().containsKey(fr.getFare().getCarrierCode()
					+ fr.getFare().getOriginCity()
					+ fr.getFare().getDestinationCity()
					+ fr.getFare().getFareClassCode()
					+ fr.getFare().getTariffNumber()
					+ fr.getFare().getRuleNumber()
					+ fr.getFare().getLinkNumber());			 
		});

	}

	/**
	 * Builds merged inputs from previous and current data, runs both linkers on them, and joins
	 * their outputs; it also stores the linkers in the static fields that run reads afterwards.
	 */
	private static JavaRDD<PublishedFareAndRules> executeLinking(
			JavaRDD<PublishedFare>  previousFaresRdd, 
			JavaRDD<Record1>  previousRecord1Rdd, 
			JavaRDD<Record2>  previousRecord2Rdd, 
			JavaRDD<Record2Footnote>  previousRecord2Footnote, 
			JavaRDD<Record3>  previousRecord3Rdd,
			JavaRDD<Record3Cat14>  previousRecord3Cat14,							
			JavaRDD<String> currentFaresTextRdd,
			JavaRDD<String> currentRulesTextRdd) {

		LocalDateTime startOfInputCreator = LocalDateTime.now();


		FaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new FaresAndRulesLinkingInputCreatorUsingPojo(previousFaresRdd, previousRecord1Rdd, previousRecord2Rdd, previousRecord2Footnote, previousRecord3Rdd, previousRecord3Cat14, currentFaresTextRdd, currentRulesTextRdd);

		// Fares are parsed with the fare file header line and every rules record type with the
		// rules file header line.
		JavaRDD<PublishedFare> mergedFaresRdd = inputCreator.createFaresInput(fareHeaderLine);
		JavaRDD<Record1> mergedRecord1Rdd = inputCreator.createRecord1Input(rulesHeaderLine);
		JavaRDD<Record2> mergedRecord2Rdd = inputCreator.createRecord2Input(rulesHeaderLine);
		JavaRDD<Record2Footnote> mergedRecord2FootnoteRdd = inputCreator.createRecord2FootnoteInput(rulesHeaderLine);
		JavaRDD<Record3> mergedRecord3Rdd = inputCreator.createRecord3Input(rulesHeaderLine);
		JavaRDD<Record3Cat14> mergedRecord3Cat14Rdd = inputCreator.createRecord3Cat14Input(rulesHeaderLine);

		LocalDateTime endOfInputCreator = LocalDateTime.now();
		logger.info("XXXXXXXXXXXXXXX done creating input rdds : " +  Duration.between(startOfInputCreator, endOfInputCreator).toString());		

		logger.info("Starting Cat5Linker..");

		LocalDateTime startOfCat5Linker = LocalDateTime.now();

		// Replaces any earlier linker, so calling run twice leaves the fields pointing at the
		// latest run's linkers.
		cat5linker = new FareToRulesLinker(mergedFaresRdd,mergedRecord1Rdd,mergedRecord2Rdd,mergedRecord3Rdd);
		JavaRDD<PublishedFareAndRules> faresAndRulesRddCat5 = cat5linker.link(linkAsOfDate);

		logger.info("Done with Cat5Linker..");
		LocalDateTime endOfCat5Linker = LocalDateTime.now();
		logger.info("XXXXXXXXXXXXXXX done Cat5Linker: " +  Duration.between(startOfCat5Linker, endOfCat5Linker).toString());	
		String locationFilename = faresAndRulesProperties.getString("locationFilename");
		// The location file named by locationFilename is read here and given only to the footnote
		// linker.
		JavaRDD<String> locationRdd =(new SparkHelper()).getRddOfStrings(locationFilename);	
		logger.info("Starting Cat14Linker..");
		LocalDateTime startOfCat14Linker = LocalDateTime.now();
		// Shares mergedFaresRdd with cat5linker, so both link results describe the same fare set
		// before they are joined.
		cat14linker = new FareToFootnoteLinker(mergedFaresRdd,mergedRecord2FootnoteRdd,mergedRecord3Cat14Rdd, locationRdd);
		JavaRDD<PublishedFareAndRules> faresAndRulesRddCat14= cat14linker.link(linkAsOfDate);
		LocalDateTime endOfCat14Linker = LocalDateTime.now();
		logger.info("XXXXXXXXXXXXXXX done Cat14Linker: " +  Duration.between(startOfCat14Linker, endOfCat14Linker).toString());


		Cat5Cat14Joiner cat5Cat14Joiner = new Cat5Cat14Joiner();
		// Combines the two linked results into the single RDD that run exports.
		return cat5Cat14Joiner.joinCat5andCat14(faresAndRulesRddCat5, faresAndRulesRddCat14);

	}

	/*
	 * links using any FareLinker implementation
	 */
	private void link(FareLinker linker) {
		// Links as of linkAsOfDate and discards the returned RDD.
		linker.link(linkAsOfDate);
	}

	/**
	 * Stops the shared Spark session when an instance of this class is finalized.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		SparkObjects.sparkSession().stop();
	}

}
