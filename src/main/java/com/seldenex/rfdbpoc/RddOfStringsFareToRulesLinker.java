/*
 * Links fixed-width fare text lines to rule records with Spark, and then ranks the linked fares by
 * advance-purchase rules over a list of day offsets. The constructor only stores the two input
 * RDDs, the indicator and the Spark handles; link runs doLink only for 'I'. doLink splits the rule
 * lines into three record kinds and joins fares with their grouped Record1 lines by a composite
 * text key. It then looks up Record2 lines and Record3 objects in maps that are collected to the
 * driver and broadcast. getRecord1Rdd, getRecord2Rdd and getRecord3Rdd read fields that only
 * doLink assigns, so they must run after link with 'I'.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class RddOfStringsFareToRulesLinker {

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Loaded once in the static block from the "faresAndRules" bundle; doLink reads its "cacheRdd"
	 * key three times, and getString throws MissingResourceException if that key is absent.
	 */
	private static ResourceBundle faresAndRulesProperties = null;
	static {
		logger.info("Completed initializing logger");
		faresAndRulesProperties= ResourceBundle.getBundle("faresAndRules");
	}
	

	private SparkSession sparkSession;
	private JavaSparkContext sparkContext;

	/**
	 * Only 'I' or 'D' can be stored, because the constructor rejects every other value before
	 * assigning it.
	 */
	private char internationalOrDomesticIndicator;

	private JavaRDD<String> rulesTextRdd;
	private JavaRDD<String> faresTextRdd;

	
	/**
	 * These stay null until doLink assigns them, and the getRecordNRdd methods map over them.
	 */
	private JavaRDD<String> record1TextRdd ;
	private JavaRDD<String> record2TextRdd ;
	private JavaRDD<String> record3TextRdd ;
	

	public RddOfStringsFareToRulesLinker(JavaRDD<String> faresTextRdd,
			JavaRDD<String> rulesTextRdd,
			char internationalOrDomesticIndicator, SparkSession sparkSession,
			JavaSparkContext sparkContext) throws RuntimeException {

		// Rejects the indicator before any field is assigned, so no half-built instance can exist.
		if (internationalOrDomesticIndicator != 'I'
				&& internationalOrDomesticIndicator != 'D') {
			throw new RuntimeException("4th param must be either D or I");
		}

		this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;

		this.sparkSession = sparkSession;
		this.sparkContext = sparkContext;

		this.rulesTextRdd = rulesTextRdd;

		this.faresTextRdd = faresTextRdd;

	}

	/**
	 * Builds a lazy pipeline, but the collect calls for the Record2 and Record3 broadcasts run
	 * Spark jobs right away on the driver.
	 */
	private JavaRDD<PublishedFareAndRules> doLink(JavaRDD<String> rulesRdd,
			JavaRDD<String> faresRdd, LocalDate linkAsOfDate) {

		LineMapper lm = new LineMapper();

		record1TextRdd = rulesRdd
				.filter(extractRecord1Data());
		// Boolean.valueOf is true only for the text "true" in any letter case, so any other
		// property value turns caching off.
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
			logger.info("caching record1TextRdd");
			record1TextRdd.cache();
		} else {
			logger.info("not caching record1TextRdd");
		}
		
		// Groups Record1 lines by the key from getRecord1Key and copies each group into a List,
		// giving the pair RDD that fares are joined against.
		JavaPairRDD<String, List<String>> record1PairRdd = record1TextRdd
				.groupBy(getRecord1Key()).mapToPair(convertIterableStringToRddPairOfListString());

		
		
		record2TextRdd = rulesRdd
				.filter(extractRecord2Data());
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
			logger.info("caching record2TextRdd");
			record2TextRdd.cache();
		} else {
			logger.info("not caching record2TextRdd");
		}
		
		// Collecting to the driver and broadcasting lets every task look up Record2 lines by key
		// without a shuffle; groupBy makes keys unique, so Collectors.toMap never meets a
		// duplicate.
		final Broadcast<Map<String, List<String>>> record2MapbroadcastVar =

				sparkContext
						.broadcast(record2TextRdd.groupBy(getRecord2Key())
								.map(convertIterableStringToMapOfListString2())
								.collect()
								.stream()
								.collect(
										Collectors.toMap(
												tupleStringListString -> tupleStringListString._1,
												tupleStringListString -> tupleStringListString._2)));

		
		
		record3TextRdd = rulesRdd
				.filter(extractRecord3Data());
		if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
			logger.info("caching record3TextRdd");
			record3TextRdd.cache();
		} else {
			logger.info("not caching record3TextRdd");
		}
		
		// Record3 lines are parsed before grouping because getRecord3Key reads fields of the
		// parsed object, not column positions.
		final Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar =

				sparkContext
						.broadcast(record3TextRdd
								.map((Function<String, Record3> & Serializable) input -> lm
										.mapRecord3(input))
								.groupBy(getRecord3Key())
								.map(convertIterableRecord3ToListRecord3())

								.collect()
								.stream()
								.collect(
										Collectors.toMap(
												tupleStringListRecord3 -> tupleStringListRecord3._1,
												tupleStringListRecord3 -> tupleStringListRecord3._2)));

		

		// The join is inner, so a fare whose Record1 key has no rule lines is dropped here; the
		// final filter also drops fares whose group held no Record1 that passed matching.
		return faresRdd
				.filter(filterOutFareHeader())
				.mapToPair(createJavaPairRDDofRecord1KeyWithFare())
				.join(record1PairRdd)
				.mapToPair(
						createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1())

				.map(linkFareToRecord1Record2Record3(linkAsOfDate, lm,
						record2MapbroadcastVar, record3MapbroadcastVar))
				.filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> {
					return fr.getRecord1() != null;
				});

	}

	private Function<String, Boolean> filterOutFareHeader() {
		return (Function<String, Boolean> & Serializable) line -> {
			// Fare lines that start with "PIT" are treated as header lines and excluded both here
			// and in getFareRdd.
			return !line.startsWith("PIT");
		};
	}

	
	private Function<Tuple2<String, Tuple2<String, List<String>>>, PublishedFareAndRules> linkFareToRecord1Record2Record3(
			LocalDate linkAsOfDate,
			LineMapper lm,
			Broadcast<Map<String, List<String>>> record2MapbroadcastVar,
			Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar) {
		return (Function<Tuple2<String, Tuple2<String, List<String>>>, PublishedFareAndRules> & Serializable) frs -> {
			// frs._2._1 is the raw fare line and frs._2._2 holds the Record1 lines that shared its
			// join key; frs._1, the Record2 key, is not read.
			PublishedFare fare = lm.mapInternationalFare(frs._2._1);
			// Among the Record1 lines that pass matching for the as-of date, the one with the
			// lowest sequence number wins, so sequence order sets priority.
			Optional<Record1> record1Optional = frs._2._2
					.stream()
					.map(r1s -> lm.mapRecord1(r1s))
					.filter(r1 -> Record1ToFareMatchingFunctions
							.performMatching(fare, r1, linkAsOfDate))
					.min(Comparator.comparing(Record1::getSequenceNumber));
					
			PublishedFareAndRules fr = new PublishedFareAndRules();
			fr.setFare(fare);
			if (record1Optional
					.isPresent()) {
				fr.setRecord1(record1Optional
						.get());
			}

			// The lookup key is rebuilt from the parsed fare and has to match getRecord2Key's
			// layout: carrier, then rule, then tariff number.
			String record2Key = fare
					.getCarrierCode()
					+ fare.getRuleNumber()
					+ fare.getRuleTariffNumber();
			
			List<String> r2List = (record2MapbroadcastVar
					.getValue()).get(record2Key);

			// Map.get returns null for an unknown key, so a fare with no Record2 group, or with no
			// matched Record1, keeps Record2 unset.
			if (r2List != null && r2List.size() > 0
					&& fr.getRecord1() != null) {
				Optional<Record2> record2Optional = r2List
						.stream()
						.map(line -> lm.mapRecord2(line))
						.filter(r2 -> Record2ToFareAndRecord1MatchingFunctions
								.performMatching(fr,
										r2, linkAsOfDate))
						.min(Comparator
								.comparing(Record2::getSequenceNumber));
				if (record2Optional.isPresent()) {
					Record2 rec2 = record2Optional.get();
					fr.setRecord2(rec2);

					// A null result leaves the Record2's Record3 list as LineMapper produced it.
					List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions
							.getMatchedRecord3List(
									rec2,
									record3MapbroadcastVar
											.getValue());
					if (rec3List != null) {
						rec2.setRecord3List(rec3List);
					}
				}
			}
			return fr;
		};
	}

	/**
	 * Re-keys each joined row from its raw fare columns: chars 3-6 trimmed, then 40-44 trimmed,
	 * then the tariff number; for example "XY", "1234" and 8 give "XY12348".
	 */
	private PairFunction<Tuple2<String, Tuple2<String, List<String>>>, String, Tuple2<String, List<String>>> createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1() {
		return (PairFunction<Tuple2<String, Tuple2<String, List<String>>>, String, Tuple2<String, List<String>>> & Serializable) frsp -> {
			
			String fareString = frsp._2._1;
			// Integer.valueOf throws NumberFormatException if the first three characters are not
			// digits after trimming, which fails the Spark task.
			int ruleTariffNumber = FareRuleNumberToRuleTariffNumberXRef
					.getRuleTariffNumber(Integer.valueOf(fareString.substring(0,
							3).trim()));
			String record2Key = (fareString.substring(3, 6).trim()
					+ fareString
							.substring(40, 44)
							.trim() + String
							.valueOf(ruleTariffNumber));
			return new Tuple2<String, Tuple2<String, List<String>>>(
					record2Key,
					new Tuple2<String, List<String>>(fareString,
							frsp._2._2));
		};
	}

	/**
	 * The key joins fare chars 3-6, 20-28 and 40-44 with the tariff number, in the same order that
	 * getRecord1Key builds from rule chars 5-8, 12-20 and 8-12 and the number in chars 2-5.
	 */
	private PairFunction<String, String, String> createJavaPairRDDofRecord1KeyWithFare() {
		return (PairFunction<String, String, String> & Serializable) f -> {
			int ruleTariffNumber = FareRuleNumberToRuleTariffNumberXRef
					.getRuleTariffNumber(Integer.valueOf(f.substring(0,
							3).trim()));
			return new Tuple2<String, String>(f.substring(3,
					6).trim()
					+ f.substring(20, 28).trim()
					+ f.substring(40, 44).trim()
					+ String.valueOf(ruleTariffNumber), f);
		};
	}

	/**
	 * Gives the keys of the broadcast Record3 map that getMatchedRecord3List receives.
	 */
	private Function<Record3, String> getRecord3Key() {
		return (Function<Record3, String> & Serializable) r3 -> {

			return r3.getCategoryNumber()
					+ r3.getTableNumber();
		};
	}

	private Function<String, Boolean> extractRecord3Data() {
		return  (Function<String, Boolean> & Serializable) line -> {
			// Keeps lines that start with '3' and carry "005" in chars 2-5; a '3' line shorter
			// than five characters makes substring throw.
			return line.startsWith("3") && line.substring(2, 5).equals("005");
		};
	}

	/**
	 * Copies the grouped Iterable into an ArrayList so that each map value is a plain List once it
	 * is collected and broadcast.
	 */
	private Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>> convertIterableRecord3ToListRecord3() {
		return (Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>> & Serializable) ir3 -> {
			List<Record3> r3List = new ArrayList<Record3>();
			(ir3._2).forEach((Consumer<Record3> & Serializable) r3 -> {
				r3List.add(
						r3);
			});
			return new Tuple2<String, List<Record3>>(
					ir3._1, r3List);
		};
	}

	private Function<String, String> getRecord2Key() {
		return  (Function<String, String> & Serializable) line -> {

			// Integer.valueOf drops leading zeros, so "008" in chars 2-5 becomes "8" and matches
			// String.valueOf of the tariff number in the fare-side key.
			return line.substring(5, 8)
					.trim()
					+ line.substring(8, 12)
							.trim()
					+ Integer.valueOf(line
							.substring(2, 5)
							.trim());
		};
	}

	private Function<String, Boolean> extractRecord2Data() {
		return (Function<String, Boolean> & Serializable) line -> {
			// Keeps lines that start with '2' and carry "005" in chars 12-15; those columns are
			// not checked on Record1 lines.
			return line.startsWith("2") && line.substring(12, 15).equals("005");
		};
	}

	/**
	 * Same copy as convertIterableStringToMapOfListString2 but returned as a PairFunction, because
	 * mapToPair needs that type to make a JavaPairRDD for the join.
	 */
	private PairFunction<Tuple2<String, Iterable<String>>, String, List<String>> convertIterableStringToRddPairOfListString() {
		return (PairFunction<Tuple2<String, Iterable<String>>, String, List<String>> & Serializable) t -> {
			List<String> strList = new ArrayList<String>();
			(t._2).forEach((Consumer<String> & Serializable) str -> {
				strList.add(str);
			});
			return new Tuple2<String, List<String>>(t._1, strList);
		};
	}

	private Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>> convertIterableStringToMapOfListString2() {
		return (Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>> & Serializable) irs -> {

			List<String> r2StrList = new ArrayList<String>();
			(irs._2).forEach((Consumer<String> & Serializable) r2str -> {
				r2StrList.add(
						r2str);
			});
			return new Tuple2<String, List<String>>(
					irs._1, r2StrList);
		};
	}

	private Function<String, String> getRecord1Key() {
		return  (Function<String, String>& Serializable) line -> {
			// Example: carrier "XY" in chars 5-8, "ABC" in chars 12-20, rule "1234" in chars 8-12
			// and "008" in chars 2-5 give "XYABC12348".
			return line.substring(5, 8)
					.trim()
					+ line.substring(12, 20)
							.trim()
					+ line.substring(8, 12)
							.trim()
					+ Integer.valueOf(line
							.substring(2, 5)
							.trim());
		};
	}

	private Function<String, Boolean> extractRecord1Data() {
		return (Function<String, Boolean> & Serializable) line -> {
			// Lines of 106 characters or fewer are skipped even when they start with '1'.
			return line.startsWith("1") && line.length() > 106;
		};
	}

	private JavaRDD<PublishedFareAndRules> linkInternational(
			LocalDate linkAsOfDate) {

		return doLink(rulesTextRdd, faresTextRdd, linkAsOfDate);
	}

	/**
	 * Returns null for 'D' after logging, so callers must handle a null RDD.
	 */
	public JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate) {
		JavaRDD<PublishedFareAndRules> internationalFandRsparkRdd = null;

		if (this.internationalOrDomesticIndicator == 'I') { // international
			internationalFandRsparkRdd = linkInternational(linkAsOfDate);
		} else if (this.internationalOrDomesticIndicator == 'D') {// domestic
			logger.info("not implemented yet");
		}
		return internationalFandRsparkRdd;
	}

	// listIntegers = days of advance
	public JavaPairRDD<Integer, PublishedFareAndRules> doAPLocationAndPerTravelDateRange(
			JavaRDD<PublishedFareAndRules> linkedRdd, List<Integer> listIntegers) {

		// Because cartesian and filter are lazy, the logged duration covers only building the
		// plan, not evaluating it.
		final LocalDateTime startAP = LocalDateTime.now();
		// Fixed on the driver and captured in the closure, so every task uses the same purchase
		// date.
		final LocalDate purchaseDate = LocalDate.now();
		// cartesian pairs every offset with every linked fare: 3 offsets and 1000 fares give 3000
		// candidate pairs before the filter.
		JavaPairRDD<Integer, PublishedFareAndRules> apData = sparkContext.parallelize(listIntegers)
				.cartesian(linkedRdd)
				.filter((Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> & Serializable) tfr -> {
					int days = tfr._1;
					LocalDate travelDate = purchaseDate.plusDays(days);
					return AdvancedPurchase
							.filterFareAndRulesByAdvancedPurchaseRules(tfr._2,
									purchaseDate, travelDate);
				});

		logger.info("AP runtime duration: "
				+ Duration.between(startAP, LocalDateTime.now()).toString());

		return apData;
	}
	
	
	/**
	 * Builds one DummyMFD per market and fare-class letter, mapping each day offset to the
	 * cheapest qualifying fare.
	 */
	public JavaRDD<DummyMFD> produceAdvancedPurchaseMFD(
			JavaRDD<PublishedFareAndRules> linkedRdd,
			List<Integer> listIntegers, JavaRDD<String> changedfaresTextRdd) {

		final LocalDate purchaseDate = LocalDate.now();
		
		
		// Market keys are chars 6-11 plus chars 13-18 of each changed fare line, both trimmed, and
		// must use the same format as origin city plus destination city on PublishedFare.
		Broadcast<Map<String, List<String>>> marketList =

				sparkContext
						.broadcast(changedfaresTextRdd.groupBy(
								(Function<String, String> & Serializable) line -> {
									return line.substring(6, 11)
											.trim()
											+ line.substring(13, 18)
											.trim();}
											)
								.map(convertIterableStringToMapOfListString2())
								.collect()
								.stream()
								.collect(
										Collectors.toMap(
												tupleStringListString -> tupleStringListString._1,
												tupleStringListString -> tupleStringListString._2)));
		
		// Computed on the driver; zero means no changed fares, in which case the filter keeps
		// every linked fare.
		int marketListSize = marketList.getValue().size();
		
		JavaPairRDD<String, List<PublishedFareAndRules>> faresAndRulesByMarket =
				linkedRdd.filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> {
						return marketListSize == 0|| marketList.getValue()
								.get(fr.getFare().getOriginCity()+fr.getFare().getDestinationCity()) != null;
					})
				.groupBy(
						(Function<PublishedFareAndRules, String> & Serializable) fr -> {
							// Group key is origin + destination + first letter of the fare class;
							// an empty fare class code makes charAt throw.
							return fr.getFare()
									.getOriginCity()
									+ fr.getFare()
											.getDestinationCity()
									+ fr
											.getFare()
											.getFareClassCode()
											.charAt(
													0);
						}).mapToPair(
									(PairFunction<Tuple2<String, Iterable<PublishedFareAndRules>>, String, List<PublishedFareAndRules>> & Serializable) frt -> {
										List<PublishedFareAndRules> listFR = StreamSupport
												.stream(frt._2
														.spliterator(),
														false)
												.collect(Collectors
														.toList());
										return new Tuple2<String, List<PublishedFareAndRules>>(
												frt._1,
												listFR);
									});
						
	
		
		return faresAndRulesByMarket.map(
					(Function<Tuple2<String, List<PublishedFareAndRules>>, DummyMFD> & Serializable) frByMarket -> {
						List<PublishedFareAndRules> listFaresAndRules = frByMarket._2;
						DummyMFD mfd = new DummyMFD();
						// Splits the group key back apart: for "ABCDEFY" the class is 'Y' and the
						// market is "ABCDEF".
						mfd.setFareClass(frByMarket._1
								.charAt(frByMarket._1
										.length() -1));
						mfd.setMarket(frByMarket._1
								.substring(0, frByMarket._1
										.length() -1));
						// Duplicate offsets in listIntegers make Collectors.toMap throw
						// IllegalStateException.
						Map<Integer, PublishedFare> intsWithminFare = listIntegers
								.stream()
								.map(i -> {
									List<PublishedFareAndRules> apFR = listFaresAndRules
											.stream()
											.filter(fr -> {
												// The travel date uses the executor's current date,
												// whereas purchaseDate was fixed on the driver.
												LocalDate travelDate = LocalDate
														.now()
														.plusDays(i);
												 return AdvancedPurchase
														 .filterFareAndRulesByAdvancedPurchaseRules(
																 fr,
																purchaseDate,
																travelDate);
											}).collect(Collectors
														.toList());

									// cheapest advance purchase fare, or the
									// cheapest fare overall if none qualifies
									PublishedFare minFare;
									if (apFR
											.size() == 0) {
										// groupBy yields no empty groups, so min always finds a
										// value here and get does not throw.
										minFare = listFaresAndRules
												.stream()
												.min(Comparator
														.comparing(fr -> fr
																.getFare()
																.getFareAmount()))
												.get()
												.getFare();
									} else {
										minFare = apFR
												.stream()
												.min(Comparator
														.comparing(fr -> fr
																.getFare()
																.getFareAmount()))
												.get()
												.getFare();
									}
									return new Tuple2<Integer, PublishedFare>(
											i, minFare);
								})
								.collect(
										Collectors
												.toMap(tf -> tf._1,
														tf -> tf._2));
						mfd.setQualifyingFares(intsWithminFare);
						return mfd;
					});

	}
	

	
	
	
	/**
	 * A fare that qualifies for several offsets is written once per offset, because the offset is
	 * dropped after filtering.
	 */
	public void doAPLocationAndPerTravelDateRange(
			JavaRDD<PublishedFareAndRules> linkedRdd,
			List<Integer> listIntegers,
			String outputCSVDirectory) {

		final LocalDateTime startAP = LocalDateTime.now();
		final LocalDate purchaseDate = LocalDate.now();

		// saveAsTextFile is an action, so unlike the pair-returning overload the logged duration
		// includes the full computation; each line is the element's toString.
		sparkContext.parallelize(listIntegers)
				.cartesian(linkedRdd)
				.filter((Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> & Serializable) tfr -> {
					int days = tfr._1;
					LocalDate travelDate = purchaseDate.plusDays(days);
					return AdvancedPurchase
							.filterFareAndRulesByAdvancedPurchaseRules(tfr._2,
									purchaseDate, travelDate); 
				})
				.map((Function<Tuple2<Integer, PublishedFareAndRules>, PublishedFareAndRules> & Serializable) tfr -> {
					return tfr._2;
				})
				.saveAsTextFile(outputCSVDirectory);
		logger.info("AP runtime duration: "
				+ Duration.between(startAP, LocalDateTime.now()).toString());
	}


	/**
	 * Writes the raw fare lines, header lines included, with no parsing.
	 */
	public void saveInputFaresToFileSystem(String faresInputSaveDir) {

		faresTextRdd.saveAsTextFile(faresInputSaveDir);

	}

	public void saveInputRulesToFileSystem(String rulesInputSaveDir) {

		rulesTextRdd.saveAsTextFile(rulesInputSaveDir);
	}

	/**
	 * LineMapper is created on the driver and carried into the task closure.
	 */
	public JavaRDD<Record1> getRecord1Rdd() {
		LineMapper lm = new LineMapper();

		return record1TextRdd
				.map((Function<String, Record1> & Serializable) input -> {
					return lm.mapRecord1(input);
				});
	}

	public JavaRDD<Record2> getRecord2Rdd() {
		LineMapper lm = new LineMapper();

		return record2TextRdd
				.map((Function<String, Record2> & Serializable) input -> {
					return lm.mapRecord2(input);
				});
	}

	public JavaRDD<Record3> getRecord3Rdd() {
		LineMapper lm = new LineMapper();

		return record3TextRdd
				.map((Function<String, Record3> & Serializable) input -> {
					return lm.mapRecord3(input);
				});
	}

	/**
	 * Reads the constructor input directly, so it works without calling link first.
	 */
	public JavaRDD<PublishedFare> getFareRdd() {
		LineMapper lm = new LineMapper();

		return faresTextRdd
				.filter(filterOutFareHeader())
				.map((Function<String, PublishedFare> & Serializable) input -> {
					return lm.mapInternationalFare(input);
				});
	}

}
