/*
 * Builds Spark RDDs of fares and rule records from fixed-width text lines, optionally merging in
 * previously stored records so that only one version of each keyed record survives. Each create
 * method picks raw lines by a record-type marker at fixed columns and, for most types, by the
 * configured carrier, then maps them to objects through LineMapper. When a previous RDD is present
 * and previous data is enabled, current and previous records are unioned, grouped by a business
 * key and reduced to one winner per key. Winners with action code 1, or fares whose change tag
 * holds X, are then dropped. The carrier, the property bundle and the action-code map are static
 * and shared by every instance.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class FaresAndRulesLinkingInputCreatorUsingPojo
{

	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	/**
	 * Loaded once from the faresAndRules bundle; readPreviousData and repartitionSize are looked
	 * up on each create call, and ResourceBundle.getString throws MissingResourceException if a
	 * key is absent.
	 */
	private static ResourceBundle faresAndRulesProperties;
	
	/**
	 * Assigned only by createFaresInput or createFaresInputFullMerge, never by the constructor, so
	 * it stays null until one of them runs.
	 */
	private JavaRDD<PublishedFare> previousFaresRdd;
	private JavaRDD<PublishedFare> currentFaresRdd;
	private JavaRDD<Record1> previousRecord1Rdd;
	private JavaRDD<Record2> previousRecord2Rdd;
	private JavaRDD<Record2Footnote> previousRecord2FootnoteRdd;
	private JavaRDD<Record3> previousRecord3Rdd;
	private JavaRDD<Record3Cat14> previousRecord3Cat14Rdd;
	private JavaRDD<String> currentFaresTextRdd;
	private JavaRDD<String> currentRulesTextRdd;
	/**
	 * Static, so the Spark lambdas do not capture it; they read it from the JVM that runs them,
	 * where it holds whatever that JVM's static initializer or setCarrier left there.
	 */
	private static String carrier;
	/**
	 * When true, createFaresInput takes the merge branch even if readPreviousData is false.
	 */
	public static boolean testPreviousDataMode;



	static
	{
		logger.info("Completed initializing logger");
		
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

		// A blank value trims to an empty string, which turns every carrier filter off.
		if(faresAndRulesProperties.getString("carrierToLink")!=null)
		{
			carrier= faresAndRulesProperties.getString("carrierToLink").trim();
			logger.info("carrierToLink:"+carrier);
		}
		else
			carrier="";
		
		// Merging then depends only on the readPreviousData property until a caller sets this
		// flag.
		testPreviousDataMode= false;
	
	}



	/**
	 * Stores the inputs only; no Spark work runs until a create method is called. A null previous
	 * RDD makes the matching create method skip its merge, except that testPreviousDataMode forces
	 * the fares merge.
	 */
	public FaresAndRulesLinkingInputCreatorUsingPojo(JavaRDD<PublishedFare> previousFaresRdd,JavaRDD<Record1> previousRecord1Rdd, JavaRDD<Record2> previousRecord2Rdd,
	        JavaRDD<Record2Footnote> previousRecord2FootnoteRdd, JavaRDD<Record3> previousRecord3Rdd,
	        JavaRDD<Record3Cat14> previousRecord3Cat14Rdd, JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd)
	{

		this.previousFaresRdd = previousFaresRdd;
		this.previousRecord1Rdd = previousRecord1Rdd;
		this.previousRecord2Rdd = previousRecord2Rdd;
		this.previousRecord3Rdd = previousRecord3Rdd;
		this.previousRecord2FootnoteRdd = previousRecord2FootnoteRdd;
		this.previousRecord3Cat14Rdd = previousRecord3Cat14Rdd;
		this.currentFaresTextRdd = currentFaresTextRdd;
		this.currentRulesTextRdd = currentRulesTextRdd;
	}

	/**
	 * Parses current fare lines with the given header, stores the result in currentFaresRdd and,
	 * when previous data is used, replaces it with the merged set.
	 */
	public JavaRDD<PublishedFare> createFaresInput(String fareHeaderLine)
	{
		LineMapper lm = new LineMapper();
		logger.info("fare header line:"+fareHeaderLine);
		
		//check on fareHeaderLine
		if(fareHeaderLine==null || fareHeaderLine.length()==0)
		{
			throw new RuntimeException("header info not properly initialized, exiting");
		}

			// Fare lines carry the carrier in columns 3-6, so lines must be at least six
			// characters long or substring throws. A line passes when its trimmed code sorts at or
			// before the configured one: with carrier AA, AA and A pass while AB is dropped.
			currentFaresRdd = currentFaresTextRdd.filter(filterOutFareHeader()).filter(( Function<String, Boolean> & Serializable)line -> {
				return ((carrier.length()==0) || line.substring(3,6).trim().compareTo(carrier) <= 0);
			}).map(( Function<String, PublishedFare> & Serializable)line -> {
				// lm is captured by the lambda and shipped to the executors together with it, so
				// LineMapper has to be serializable.
				return lm.mapFare(line,fareHeaderLine);  
				});

			// Boolean.valueOf yields true only for the text true, ignoring case; any other value
			// disables the merge unless test mode is on.
			if ((previousFaresRdd != null && Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData"))) || testPreviousDataMode)
			{
				// The merge reads the freshly parsed currentFaresRdd, and the merged result then
				// takes its place, so getCurrentFaresRdd returns the merged fares.
				return currentFaresRdd = mergePreviousFaresWithNewFares();
			}
			else
			{
				logger.info("No data in previousFaresRdd, so input will be taken only from current input fare files.");
				return currentFaresRdd;
			}
	}

	/**
	 * Fare header lines are recognised only by their PIT or PLF prefix; any other line goes on to
	 * the carrier filter and mapFare.
	 */
	private Function<String, Boolean> filterOutFareHeader()
	{
		return (Function<String, Boolean> & Serializable)	
				line -> {
					return !(line.startsWith("PIT")||line.startsWith("PLF"));					
				};
	}

	/**
	 * Parses current record 1 lines and, when previous data is enabled, merges them with
	 * previousRecord1Rdd so that one record per key is returned.
	 */
	public JavaRDD<Record1> createRecord1Input(String rulesHeaderLine)
	{
		LineMapper lm = new LineMapper();
		// Rule lines carry the carrier in columns 5-8, unlike the 3-6 of fare lines; the same
		// sort-at-or-before test applies.
		JavaRDD<Record1> currentRecord1Rdd = currentRulesTextRdd.filter(filterInRecord1s()).filter(( Function<String, Boolean> & Serializable)line -> {
			return(carrier.length()==0) || line.substring(5,8).trim().compareTo(carrier)<=0;
		}).map(( Function<String, Record1 > & Serializable)line -> {
			return lm.mapRecord1(line,rulesHeaderLine);
			});
		if (previousRecord1Rdd != null && Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")))
		{
			// Both sides are repartitioned to repartitionSize before the union, which this record
			// type does and createRecord2Input does not.
			currentRecord1Rdd = currentRecord1Rdd.repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
			previousRecord1Rdd = previousRecord1Rdd.repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
			// The key is the plain concatenation of tariff, carrier, rule number, fare class and
			// sequence, with no separators between them.
			return currentRecord1Rdd.union(previousRecord1Rdd).groupBy((Function<Record1,String> & Serializable) r1 ->{
			return r1.getRuleTariffNumber() + r1.getCarrierCode() + r1.getRuleNumber() + r1.getFareClassCode()+r1.getSequenceNumber();
				}).map((Function<Tuple2<String,Iterable<Record1>>,Optional<Record1>> & Serializable) t -> {
				// keep the record with the highest action letter, then the latest discontinue date
				return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> new String []{ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction())),rt.getDiscontinueDate()}, (sa1, sa2) -> {
					// Letters come from the action map, so action 3 (U) beats 1 (C), which beats 2
					// (A). For example, a previous record with action 2 and a current one with
					// action 3 leave the action 3 record. Equal letters fall back to comparing
					// discontinue dates as plain strings.
					if(!sa1[0].equals(sa2[0]))
						return sa1[0].compareTo(sa2[0]);
						else
					 return sa1[1].compareTo(sa2[1]);				 
				}	));
			}).filter(Optional::isPresent).map((Function<Optional<Record1>,Record1> & Serializable) t -> {
				// Groups from groupBy are never empty, so max yields a value for each key and get
				// does not throw here.
				return t.get();
			}).filter((Function<Record1,Boolean> & Serializable ) r1-> {
				// Filtering after the selection means a key whose winning record has action 1
				// vanishes from the output rather than falling back to an older record.
				return r1.getAction() != 1;
			});
		}
		else
		{
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			return currentRecord1Rdd;
		}
	}
	
	/**
	 * Same flow as createRecord1Input for lines that start with 2 and read 005 in columns 12-15.
	 * The key is tariff, carrier, rule and sequence, and neither side is repartitioned before the
	 * union.
	 */
	public JavaRDD<Record2> createRecord2Input(String rulesHeaderLine)
	{
		LineMapper lm = new LineMapper();
		JavaRDD<Record2> currentRecord2Rdd =currentRulesTextRdd.
			      filter(( Function<String, Boolean> & Serializable)line -> {
			return line.startsWith("2") && line.substring(12,15).equals("005");
			    }).
			filter(( Function<String, Boolean> & Serializable)line -> {
			    	return(carrier.length()==0) || line.substring(5,8).trim().compareTo(carrier)<=0;
			}).
			map(( Function<String, Record2 > & Serializable)line -> {
		    				return lm.mapRecord2(line,rulesHeaderLine);
		    			});
	
		
		if(previousRecord2Rdd != null && Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")))
		{
			
			return currentRecord2Rdd.union(previousRecord2Rdd).
				groupBy((Function<Record2,String> & Serializable) r2 ->{
					return r2.getRuleTariffNumber() + r2.getCarrierCode() + r2.getRuleNumber() + r2.getSequenceNumber();
				}).
				map((Function<Tuple2<String,Iterable<Record2>>,Optional<Record2>> & Serializable) t -> {
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> new String []{ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction())),rt.getDiscontinueDate()}, (sa1, sa2) -> {
						if(!sa1[0].equals(sa2[0]))
							return sa1[0].compareTo(sa2[0]);
							else
						 return sa1[1].compareTo(sa2[1]);				 
					}	));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<Record2>,Record2> & Serializable) t -> {
					return t.get();
				}).
			    filter((Function<Record2,Boolean> & Serializable ) r2-> {
						return r2.getAction() != 1;
				});
		}
		else
		{
			logger.info("previousRecord2Dataset.count is 0, so input will be taken only from current input files");
			return currentRecord2Rdd;
		}

	}
	
	/**
	 * Variant of createRecord2Input that maps through mapRecord2AlternativeRule. Its merge partner
	 * is the same previousRecord2Rdd that createRecord2Input uses.
	 */
	public JavaRDD<Record2> createRecord2AlternativeRuleInput(String rulesHeaderLine)
	{
		LineMapper lm = new LineMapper();
		JavaRDD<Record2> currentRecord2Rdd =currentRulesTextRdd.
			      filter(( Function<String, Boolean> & Serializable)line -> {
			return line.startsWith("2") && line.substring(12,15).equals("005");
			    }).
			filter(( Function<String, Boolean> & Serializable)line -> {
			    	return(carrier.length()==0) || line.substring(5,8).trim().compareTo(carrier)<=0;
			}).
			map(( Function<String, Record2 > & Serializable)line -> {
		    				return lm.mapRecord2AlternativeRule(line,rulesHeaderLine);
		    			}).
			filter(( Function<Record2, Boolean > & Serializable)r2 -> {
				// A record is removed only when both conditions hold: tariff -1 with an empty rule
				// number is dropped, while tariff -1 with rule number 0100 stays.
				return !(r2.getRuleTariffNumber() == -1 && r2.getRuleNumber().isEmpty());
				});
	
		if(previousRecord2Rdd != null && Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")))
		{		
			return currentRecord2Rdd.union(previousRecord2Rdd).
				groupBy((Function<Record2,String> & Serializable) r2 ->{
					return r2.getRuleTariffNumber() + r2.getCarrierCode() + r2.getRuleNumber() + r2.getSequenceNumber();
				}).
				map((Function<Tuple2<String,Iterable<Record2>>,Optional<Record2>> & Serializable) t -> {
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> new String []{ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction())),rt.getDiscontinueDate()}, (sa1, sa2) -> {
						if(!sa1[0].equals(sa2[0]))
							return sa1[0].compareTo(sa2[0]);
							else
						 return sa1[1].compareTo(sa2[1]);				 
					}	));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<Record2>,Record2> & Serializable) t -> {
					return t.get();
				}).
			    filter((Function<Record2,Boolean> & Serializable ) r2-> {
						return r2.getAction() != 1;
				});
			}
			else
			{
				logger.info("previousRecord2Dataset.count is 0, so input will be taken only from current input files");
				return currentRecord2Rdd;
			}

	}
	
	/**
	 * Record 3 lines start with 3 and read 005 in columns 2-5, and no carrier filter applies.
	 * Merged records are keyed by table number alone.
	 */
	public JavaRDD<Record3> createRecord3Input(String rulesHeaderLine)
	{
		LineMapper lm = new LineMapper();
		
		JavaRDD<Record3> currentRecord3Rdd =currentRulesTextRdd.
			      filter(( Function<String, Boolean> & Serializable)line -> {
			return line.startsWith("3") && line.substring(2,5).equals("005");
			    }).
			map(( Function<String, Record3 > & Serializable)line -> {
		    				return lm.mapRecord3(line,rulesHeaderLine);
		    			});
		    				
		
		if(Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")) && previousRecord3Rdd != null)
		{
			return currentRecord3Rdd.union(previousRecord3Rdd).
				groupBy((Function<Record3,String> & Serializable) r3 ->{
					return r3.getTableNumber();
				}).
				map((Function<Tuple2<String,Iterable<Record3>>,Optional<Record3>> & Serializable) t -> {
					// Only the action letter is compared, with no date tiebreak; on equal letters
					// Stream.max keeps the record met first in the group.
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<Record3>,Record3> & Serializable) t -> {
					return t.get();
				}).
			    filter((Function<Record3,Boolean> & Serializable ) r3-> {
						return r3.getAction() != 1;
				});
		}
		else
		{
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			return currentRecord3Rdd;
		}

	}
	
	/**
	 * Footnote lines start with 2, read 014 in columns 11-14 and must be longer than 100
	 * characters. Merged footnotes are keyed by fare tariff, carrier, footnote code and sequence.
	 */
	public JavaRDD<Record2Footnote> createRecord2FootnoteInput(String rulesHeaderLine)
	{
		LineMapper lm = new LineMapper();
		
		JavaRDD<Record2Footnote> currentRecord2Rdd =currentRulesTextRdd.
			      filter(( Function<String, Boolean> & Serializable)line -> {
			return line.startsWith("2") && line.substring(11,14).equals("014");
			    }).
			filter(( Function<String, Boolean> & Serializable)line -> {
			    	// Lines of 100 characters or fewer are discarded before the carrier test and
			    	// before mapRecord2Footnote sees them.
			    	return line.length() > 100;}).
			filter(( Function<String, Boolean> & Serializable)line -> {
		    		return (carrier.length()==0) || line.substring(5,8).trim().compareTo(carrier)<=0;
		    	}).
			map(( Function<String, Record2Footnote > & Serializable)line -> {
		    			return lm.mapRecord2Footnote(line,rulesHeaderLine);
		    		});
		
		if(Boolean.valueOf(faresAndRulesProperties.getString("readPreviousData")) && previousRecord2FootnoteRdd != null)
		{
			return currentRecord2Rdd.union(previousRecord2FootnoteRdd).
				groupBy((Function<Record2Footnote,String> & Serializable) r2 ->{
					return r2.getFareTarriffNumber() + r2.getCarrierCode() + r2.getFootNoteCode() + r2.getSequenceNumber();
				}).
				map((Function<Tuple2<String,Iterable<Record2Footnote>>,Optional<Record2Footnote>> & Serializable) t -> {
					// As with record 3, the winner is chosen by action letter alone, so the same
					// three-way order U over C over A decides.
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<Record2Footnote>,Record2Footnote> & Serializable) t -> {
					return t.get();
				}).
			    filter((Function<Record2Footnote,Boolean> & Serializable ) r2-> {
						return r2.getAction() != 1;
				});
		}
		else
		{
			logger.info("previousRecord2FootnoteDataset.count is 0, so input will be taken only from current input files");
			return currentRecord2Rdd;
		}

	}
	
	/**
	 * Record 3 category 14 lines start with 3 and read 014 in columns 2-5, and no carrier filter
	 * applies. Unlike the other rule methods, the merge here ignores readPreviousData and runs
	 * whenever the previous RDD is non-null and non-empty.
	 */
	public JavaRDD<Record3Cat14> createRecord3Cat14Input(String rulesHeaderLine)
	{
		
		LineMapper lm = new LineMapper();

		JavaRDD<Record3Cat14> currentRecord3Rdd =currentRulesTextRdd.
			      filter(( Function<String, Boolean> & Serializable)line -> {
			return line.startsWith("3") && line.substring(2,5).equals("014");
			    }).
			map(( Function<String, Record3Cat14 > & Serializable)line -> {
		    				return lm.mapRecord3Cat14(line,rulesHeaderLine);
		    			});
		    				
		
		// isEmpty runs a Spark job over previousRecord3Cat14Rdd before any merging is planned.
		if(previousRecord3Cat14Rdd != null && !previousRecord3Cat14Rdd.isEmpty())
		{
			return currentRecord3Rdd.union(previousRecord3Cat14Rdd).
				groupBy((Function<Record3Cat14,String > & Serializable) r3 ->{
					return r3.getTableNumber();
				}).
				map((Function<Tuple2<String,Iterable<Record3Cat14>>,Optional<Record3Cat14>> & Serializable) t -> {
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(rt -> ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<Record3Cat14>,Record3Cat14> & Serializable) t -> {
					return t.get();
				}).
			    filter((Function<Record3Cat14,Boolean> & Serializable ) r3-> {
						// This type exposes its action as a string, so the drop test compares with
						// the text 1; a null winner is also removed.
						return r3 != null && !r3.getAction().equals("1");
				});
		}
		else
		{
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			logger.info("previousRecord3Cat14Rdd.count is 0, so input will be taken only from current input files");
			return currentRecord3Rdd;
		}

	}

	/**
	 * Returns null until createFaresInput or createFaresInputFullMerge has run.
	 */
	public JavaRDD<PublishedFare> getCurrentFaresRdd()
	{
		return currentFaresRdd;
	}

	/**
	 * Changes the shared static carrier used by every instance's filters; it takes effect only for
	 * lines filtered in this JVM.
	 */
	public static void setCarrier(String carrierCode)
	{
		carrier = carrierCode;
	}
	
	public static String getCarrier()
	{
		return carrier;
	}
	
	/**
	 * Keeps record 1 lines by their second character: 1 always passes, while 2 or 3 pass only when
	 * the line is longer than 106 characters. For example, a 100-character line starting with 13
	 * is rejected, and a short one starting with 11 is kept.
	 */
	private Function<String,Boolean> filterInRecord1s()
	{
		return (Function<String,Boolean> & Serializable)
				line -> {
					if(!line.startsWith("1"))
						return false;
					if((line.substring(1,2).equals("2") || line.substring(1,2).equals("3")) && (line.length() > 106))
						return true;
					if(line.substring(1,2).equals("1"))
						return true;
					else
						return false;
				};
	}
	
	/**
	 * Merges only fares tied to the current rules text: the current rule lines yield sets of rule
	 * numbers and footnote codes that act as the filter, and the sets are collected on the driver
	 * and shipped inside the filter lambdas.
	 */
	private JavaRDD<PublishedFare> mergePreviousFaresWithNewFares()
	{
		Set<String> ruleNumberList = getRuleNumberList();
		logger.info("!check rule number list size is: " + ruleNumberList.size());
		Set<String> carrierList = getRuleCarrierList();
		logger.info("!check Carrier list size is: " + carrierList.size());
		Set<Integer> ruleTariffList = getRuleTariffList();
		logger.info("!check Rule tariff list size is: " + ruleTariffList.size());
		Set<String> footnoteList = getFootnoteCodeList();
		logger.info("!check footnote code list size is: " + footnoteList.size());
	
		// Both sides keep only fares whose rule number or footnote code appears in the current
		// rules, so previous fares with neither are left out of the result.
		JavaRDD<PublishedFare> filteredPreviousFaresRdd = previousFaresRdd.filter(( Function<PublishedFare, Boolean> & Serializable)f -> {
			return ruleNumberList.contains(f.getRuleNumber()) || footnoteList.contains(f.getFootnoteCode());
		}).repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
		
		JavaRDD<PublishedFare> filteredcurrrentFaresRdd = currentFaresRdd.filter(( Function<PublishedFare, Boolean> & Serializable)f -> {
			return ruleNumberList.contains(f.getRuleNumber()) || footnoteList.contains(f.getFootnoteCode());
		}).repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
		
		// Fares are grouped by tariff, carrier, origin city and country, destination city and
		// country, fare class and link number, concatenated without separators.
		return filteredcurrrentFaresRdd.union(filteredPreviousFaresRdd).groupBy(( Function<PublishedFare, String> & Serializable)f -> {
			return f.getTariffNumber() + f.getCarrierCode() + f.getOriginCity() + f.getOriginCountry()
			 + f.getDestinationCity() + f.getDestinationCountry() + f.getFareClassCode() + f.getLinkNumber();
		  }).map((Function<Tuple2<String,Iterable<PublishedFare>>,Optional<PublishedFare>> & Serializable) t -> {
		 // The fare with the greatest sequence number wins the group; a current fare at sequence 2
		 // replaces a previous one at sequence 1.
		 return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(ft -> ft.getSequenceNumber()));
		}).filter(Optional::isPresent).map((Function<Optional<PublishedFare>,PublishedFare> & Serializable) t -> {
		 return t.get();
		 }).filter((Function<PublishedFare,Boolean> & Serializable) f -> {
			 // Winners with X at index 14 of their change code tag are dropped, so the tag must be
			 // at least 15 characters long.
			 return !f.getChangeCodeTag().substring(14,15).equals("X");
		 });
	}
	
	private JavaRDD<PublishedFare> mergePreviousFaresWithNewFaresDidNotHelp()
	{
		JavaPairRDD<String,String> currentFairKeysPairRdd = currentFaresRdd.
				map(( Function<PublishedFare, String> & Serializable)f -> {
					return f.getTariffNumber() + f.getCarrierCode() + f.getOriginCity() + f.getOriginCountry()
					 + f.getDestinationCity() + f.getDestinationCountry() + f.getFareClassCode() + f.getLinkNumber();
				}).
				distinct().
				mapToPair((PairFunction<String,String,String> & Serializable) s -> {
					return new Tuple2<String,String>(s,"NA");
					}).
				repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
		logger.info("size of currentFairKeysPairRdd: " + currentFairKeysPairRdd.count());
		
		previousFaresRdd = previousFaresRdd.
				repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize")));
		
		JavaRDD<PublishedFare> previousFaresThatAreChanged = previousFaresRdd.
				mapToPair((PairFunction<PublishedFare,String,PublishedFare> & Serializable)f -> {
					return new Tuple2<String,PublishedFare>(
							f.getTariffNumber() + f.getCarrierCode() + f.getOriginCity() + f.getOriginCountry()
							 + f.getDestinationCity() + f.getDestinationCountry() + f.getFareClassCode() + f.getLinkNumber()
					        ,f);
				}).
				join(currentFairKeysPairRdd).
				map((Function<Tuple2<String,Tuple2<PublishedFare,String>>,PublishedFare> & Serializable) t -> {
					return t._2._1;
				});
		
		JavaRDD<PublishedFare> mergedFaresThatChanged = currentFaresRdd.union(previousFaresThatAreChanged).
				groupBy((Function<PublishedFare,String > & Serializable)f -> {
					return f.getTariffNumber() + f.getCarrierCode() + f.getOriginCity() + f.getOriginCountry()
					 + f.getDestinationCity() + f.getDestinationCountry() + f.getFareClassCode() + f.getLinkNumber();
					}).
				map((Function<Tuple2<String,Iterable<PublishedFare>>,Optional<PublishedFare>> & Serializable) t -> {
					return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(ft -> ft.getSequenceNumber()));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<PublishedFare>,PublishedFare> & Serializable) t -> {
					return t.get();
				}).
		        filter((Function<PublishedFare,Boolean> & Serializable) f -> {
					return !f.getChangeCodeTag().substring(14,15).equals("X");
				});
				
		
		return previousFaresRdd.subtract(previousFaresThatAreChanged).union(mergedFaresThatChanged);
	}
	
	/**
	 * Collects the distinct carrier codes in columns 5-8 of type 1 and 2 rule lines to the driver
	 * and keeps only two-character codes. A field reading AA with padding trims to AA and is kept,
	 * while a blank field is skipped.
	 */
	private Set<String> getRuleCarrierList()
	{
		JavaRDD<String> currentRuleCarrierListRdd =currentRulesTextRdd.
				filter(( Function<String, Boolean> & Serializable)line -> {
			return line.substring(0,1).equals("1") || line.substring(0,1).equals("2");}).
				map(( Function<String, String> & Serializable)line -> {
					return line.substring(5,8).trim();}).
				distinct();
				
		Set<String> carrierList = new HashSet<String>();
		// The loop variable shadows the static carrier field within this loop.
		for(String carrier : currentRuleCarrierListRdd.collect())
		{
			if(carrier.length() ==2)
			{
				logger.info("!check carrier: " + carrier);
				carrierList.add(carrier);
			}
		}
		return carrierList;
	}
	
	/**
	 * Reads rule tariff numbers from columns 2-5 of type 1 and 2 lines and converts each through
	 * FareRuleNumberToRuleTariffNumberXRef. A value that fails integer parsing, such as a blank
	 * field, is logged and skipped.
	 */
	private Set<Integer> getRuleTariffList()
	{
		JavaRDD<String> currentRuleTariffListRdd =currentRulesTextRdd.
				filter(( Function<String, Boolean> & Serializable)line -> {
			return line.substring(0,1).trim().equals("1") || line.substring(0,1).trim().equals("2");}).
				map(( Function<String, String> & Serializable)line -> {
					return line.substring(2,5).trim();}).
				distinct();
		Set<Integer> fareTariffList = new HashSet<Integer>();
		for (String ruleTariff : currentRuleTariffListRdd.collect())
		{
			logger.info("!check ruleTariff: " + ruleTariff);
			try{
			fareTariffList.add(new Integer(FareRuleNumberToRuleTariffNumberXRef.getFareTariffNumber(Integer.valueOf(ruleTariff))));
			}
			catch(java.lang.NumberFormatException numE)
			{
				logger.info("Number format exception for ruleTariff input: " + ruleTariff);
			}
		}
		
		return fareTariffList;
	}
	
	/**
	 * Treats the first rules line as a sub-header and removes every line equal to it. It then
	 * takes the trimmed columns 8-11 of any line reading 014 in columns 11-14, whatever its record
	 * type. first() runs a Spark job and throws on an empty RDD.
	 */
	private Set<String> getFootnoteCodeList()
	{
		String subHeader = currentRulesTextRdd.first();
		
		JavaRDD<String> currentFootnoteCodeListRdd =currentRulesTextRdd.
				filter(( Function<String, Boolean> & Serializable)line -> {
			return !line.equals(subHeader);
				}).
				filter(( Function<String, Boolean> & Serializable)line -> {
					return line.substring(11,14).trim().equals("014");}).
				map(( Function<String, String> & Serializable)line -> {
					return line.substring(8,11).trim();}).
				distinct();
				
		Set<String> footnoteCodeList = new HashSet<String>();
		for (String footnoteCode : currentFootnoteCodeListRdd.collect())
		{
				footnoteCodeList.add(footnoteCode);
		}
		
		return footnoteCodeList;
	}

	
	/**
	 * Uses the same sub-header exclusion and collects the trimmed rule numbers from columns 8-12
	 * of type 1 and 2 lines; a blank field adds an empty string to the set.
	 */
	private Set<String> getRuleNumberList()
	{
		
		String subHeader = currentRulesTextRdd.first();
		
		JavaRDD<String> currentRuleNumberListRdd =currentRulesTextRdd.
				filter(( Function<String, Boolean> & Serializable)line -> {
			return !line.equals(subHeader);
				}).
				filter(( Function<String, Boolean> & Serializable)line -> {
					return line.substring(0,1).trim().equals("1") || line.substring(0,1).trim().equals("2");}).
				map(( Function<String, String> & Serializable)line -> {
					return line.substring(8,12).trim();}).
				distinct();
				
		Set<String> ruleNumberList = new HashSet<String>();
		for (String ruleNumber : currentRuleNumberListRdd.collect())
		{
				ruleNumberList.add(ruleNumber);
		}
		
		return ruleNumberList;
	}
	
	/**
	 * Parses current fares with mapInternationalFare, which takes no header line. When previous
	 * fares exist, it merges with all of them by the same key and sequence-number rule as
	 * mergePreviousFaresWithNewFares.
	 */
	public JavaRDD<PublishedFare> createFaresInputFullMerge()
	{
		if(previousFaresRdd ==null || previousFaresRdd.isEmpty())
		{
			LineMapper lm = new LineMapper();
			currentFaresRdd = currentFaresTextRdd.filter(filterOutFareHeader()).
				filter(( Function<String, Boolean> & Serializable)line -> {
					// Here the carrier must match exactly, unlike the sort-at-or-before test in
					// createFaresInput.
					return ((carrier.length()==0) || line.substring(3,6).trim().equals(carrier));
					}).
				map(( Function<String, PublishedFare> & Serializable)line -> {
					return lm.mapInternationalFare(line);  
					});
			return currentFaresRdd;
		}
		else
		{
			LineMapper lm = new LineMapper();
			currentFaresRdd = currentFaresTextRdd.filter(filterOutFareHeader()).
				filter((
						Function<String,Boolean> & Serializable)
						line -> {
							// The null test comes first, so carrier.isEmpty is reached only with a
							// non-null carrier.
							return carrier == null || line.substring(3,6).trim().equals(carrier)||carrier.isEmpty();
						}).
				map(( Function<String, PublishedFare> & Serializable)line -> {
					return lm.mapInternationalFare(line);  
					});
			// count runs a Spark job over the parsed fares just to produce this log line.
			logger.info("!check current fare count: " + currentFaresRdd.count());
			// Every previous fare takes part here, with no rule-number or footnote filter and no
			// repartition, so fares absent from the current file pass through unchanged unless
			// their tag has X at index 14.
			return currentFaresRdd.union(previousFaresRdd).
				groupBy(( Function<PublishedFare, String> & Serializable)f -> {
					return f.getTariffNumber() + f.getCarrierCode() + f.getOriginCity() + f.getOriginCountry()
					 + f.getDestinationCity() + f.getDestinationCountry() + f.getFareClassCode() + f.getLinkNumber();
				  }).
				map((Function<Tuple2<String,Iterable<PublishedFare>>,Optional<PublishedFare>> & Serializable) t -> {
				 return StreamSupport.stream(t._2.spliterator(), false).max(Comparator.comparing(ft -> ft.getSequenceNumber()));
				}).
				filter(Optional::isPresent).
				map((Function<Optional<PublishedFare>,PublishedFare> & Serializable) t -> {
				 return t.get();
				 }).
				filter((Function<PublishedFare,Boolean> & Serializable) f -> {
					 return !f.getChangeCodeTag().substring(14,15).equals("X");
				 });
		}
	}
	
	// numeric rule action codes mapped to their letter codes
	static final Map<String, String> ruleActionCodeNumberToActionCodeLetterMap;
	static
	{
		// Built once at class load; Collectors.toMap throws on a duplicate key, and any action
		// outside 1-3 maps to null in the merge comparators.
		ruleActionCodeNumberToActionCodeLetterMap =
			Arrays.stream(new String[][]
			{
				{ "1", "C"},
				{ "2", "A"},
				{ "3", "U"}
			}).
			collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));
	}


}
