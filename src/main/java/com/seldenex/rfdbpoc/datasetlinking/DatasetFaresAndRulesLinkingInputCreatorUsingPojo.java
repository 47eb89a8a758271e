/*
 * Builds typed Spark inputs for fare and rule linking from fixed-width text lines, optionally
 * merged with datasets from an earlier run. Each create method keeps lines by record-type and
 * category markers, and for some types by the configured carrier, then maps them to beans with
 * LineMapper. When an earlier dataset exists, current and earlier rows are unioned, grouped on the
 * key bean's columns and reduced to one winner per key, chosen by action code and in some cases by
 * sequence number; winners with action code 1 are then dropped. The link-as-of date, held as a
 * yyMMdd string, limits Record1 and Record2 rows by effective and discontinue dates through plain
 * string comparison. The carrier is static, so it is shared by all instances and read each time a
 * create method builds its filters.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.struct;

import com.aa.rpt.faresAndRules.InternationalFareGroupedByKey;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record1GroupByKey;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record2GroupByKeyForSubs;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRules.Record3GroupedByKey;
import com.aa.rpt.faresAndRulesPreLinking.ScalaSequenceHelper;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Seq;

public class DatasetFaresAndRulesLinkingInputCreatorUsingPojo {
	
	private static Logger logger  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	
	static {
		logger.info("Completed initializing logger");
	}
	
	private static ResourceBundle faresAndRulesProperties;
	
	//when set, only records of this carrier are used
	private static String carrier;

	/**
	 * Maps numeric rule action codes to letters used only as sort keys. The letters order A < C <
	 * U, so when records share a key the max picks action 3, then 1, then 2. Any other action has
	 * no entry, so its key is null and the comparators in the selection lambdas throw.
	 */
	static final Map<String, String> ruleActionCodeNumberToActionCodeLetterMap;
	
	static {
		// Loaded once per JVM. getBundle throws MissingResourceException when the faresAndRules
		// bundle is absent, which makes class initialization fail.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		if (faresAndRulesProperties.containsKey("carrierToLink")) {
			// Trimmed so that a padded property value can still equal the trimmed three-character
			// slices that the carrier filters compare against.
			carrier = faresAndRulesProperties.getString("carrierToLink").trim();
			logger.info("carrierToLink:" + carrier);
		}else {
			// An empty carrier makes every carrier filter keep all lines, because each one tests
			// length() == 0 first.
			carrier = "";
		}
		
		// Collectors.toMap throws on duplicate keys, so each numeric code may appear only once in
		// this table.
		ruleActionCodeNumberToActionCodeLetterMap = Arrays.stream(new String[][] {{"1","C"},{"2","A"},{"3","U"}})
		    .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));
	    
	}
	
	/**
	 * A fixed six-character string. compareTo against the records' date strings orders dates
	 * correctly only while both use the same six-digit form within one century.
	 */
	private String linkAsOfDateStringYYMMDD; 
	
	/**
	 * Any of the earlier-run datasets may be null. The matching create method then returns only
	 * the records parsed from the current text.
	 */
	private Dataset<PublishedFare> previousFaresDataset;
	/**
	 * Assigned only by createFaresInput, so getCurrentFaresDataset returns null until that method
	 * has run.
	 */
	private Dataset<PublishedFare> currentFaresDataset;
	private Dataset<Record1> previousRecord1Dataset;
	private Dataset<Record2> previousRecord2Dataset;
	private Dataset<Record2Footnote> previousRecord2FootnoteDataset;
	private Dataset<Record3> previousRecord3Dataset;
	private Dataset<Record3Cat14> previousRecord3Cat14Dataset;
	
	/**
	 * Raw lines. The fares text also carries PIT header lines, which createFaresInput drops and
	 * getSubHeader reads.
	 */
	private Dataset<String> currentFaresTextDataset;
	private Dataset<String> currentRulesTextDataset;
	
	
	/**
	 * Uses the caller's date for the effective-date and discontinue-date checks. It leaves the
	 * footnote and Category 14 history null, so those two create methods return current records
	 * only.
	 */
	public DatasetFaresAndRulesLinkingInputCreatorUsingPojo(Dataset<PublishedFare> previousFaresDataset,
													 Dataset<Record1> previousRecord1Dataset, 
													 Dataset<Record2> previousRecord2Dataset,
													 Dataset<Record3> previousRecord3Dataset, 
													 Dataset<String> currentFaresTextDataset, 
													 Dataset<String> currentRulesTextDataset,
													 LocalDate linkAsOfDate) {
		this.previousFaresDataset = previousFaresDataset;
		this.previousRecord1Dataset = previousRecord1Dataset;
		this.previousRecord2Dataset = previousRecord2Dataset;
		this.previousRecord3Dataset = previousRecord3Dataset;
		this.currentFaresTextDataset = currentFaresTextDataset;
		this.currentRulesTextDataset = currentRulesTextDataset;
		
		// yy keeps only two year digits, so the string always has six characters: year, month and
		// day, two digits each.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
		linkAsOfDateStringYYMMDD = formatter.format(linkAsOfDate).toString();
		
	}
	
	/**
	 * Takes the link-as-of date from LocalDate.now() in the driver's default time zone, so the
	 * date filters depend on the day this object is built.
	 */
	public DatasetFaresAndRulesLinkingInputCreatorUsingPojo(Dataset<PublishedFare> previousFaresDataset,
			Dataset<Record1> previousRecord1Dataset, 
			Dataset<Record2> previousRecord2Dataset,
			Dataset<Record2Footnote> previousRecord2FootnoteDataset,
			Dataset<Record3> previousRecord3Dataset, 
			Dataset<Record3Cat14> previousRecord3Cat14Dataset,
			Dataset<String> currentFaresTextDataset, 
			Dataset<String> currentRulesTextDataset) {
		this.previousFaresDataset = previousFaresDataset;
		this.previousRecord1Dataset = previousRecord1Dataset;
		this.previousRecord2Dataset = previousRecord2Dataset;
		this.previousRecord2FootnoteDataset = previousRecord2FootnoteDataset;
		this.previousRecord3Dataset = previousRecord3Dataset;
		this.previousRecord3Cat14Dataset = previousRecord3Cat14Dataset;
		this.currentFaresTextDataset = currentFaresTextDataset;
		this.currentRulesTextDataset = currentRulesTextDataset;
		
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
		linkAsOfDateStringYYMMDD = formatter.format(LocalDate.now()).toString();
		logger.info(String.format("constructor: %s, linkAsOfDateStringYYMMDD %s:",this.getClass().getName(), linkAsOfDateStringYYMMDD));
	}

	/**
	 * Parses the current fare lines. If earlier fares exist, it keeps one fare per key and drops
	 * fares whose change-code tag has X at index 14. currentFaresDataset always receives the
	 * unmerged current fares.
	 */
	public Dataset<PublishedFare> createFaresInput() {
		
		logger.info("entering:" + MethodHandles.lookup());
				
		/* map string to FarePublished using LineMapper
		 * 1. Filter out header lines (first 3 chars are "PIT")
		 * 2. Filter in records of the configured carrier
		 * 3. Map using LineMapper
		 */
		LineMapper lm = new LineMapper();
		// Header lines are removed before the carrier filter, so a PIT line is never sliced at
		// characters 3 to 5 or passed to mapInternationalFare. The intersection cast makes the
		// method reference serializable so Spark can ship it to executors.
		currentFaresDataset =  currentFaresTextDataset.filter(filterOutFareHeader())
				.filter(FilterInFareCarrierRecords())
				.map((MapFunction<String, PublishedFare> & Serializable) lm::mapInternationalFare, Encoders.bean(PublishedFare.class));
		
		
		/* Sequence columns required for grouping 
		 *  */
		Seq<Column> farekeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(InternationalFareGroupedByKey.class, new String[] { "fareList" });
		// All PublishedFare columns are packed into one struct per row so that collect_list keeps
		// whole fares. The fareList alias must match the list property of
		// InternationalFareGroupedByKey for the bean encoder to bind the aggregated column.
		Seq<Column> fareAllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(PublishedFare.class);
		
		
		// Without history nothing is grouped, so duplicate keys and X change codes in the current
		// file pass through unchanged. With history, union matches columns by position, so both
		// datasets need PublishedFare's column order. The X test then reads only character index
		// 14 of each winning fare's tag.
		if (previousFaresDataset == null ) {
	  		return currentFaresDataset;
	  	}else {
	  	
		  	/* union previous with current PublishedFare
		  	 * groupBy and Agg
		  	 * now map grouped objects to PublishedFare
		  	 * use selectFareToKeep() [tie breaker is the max(sequnum)]
		  	 * and filter out X change completely
		  	 * return dataset. 
		  	 */
	  		return currentFaresDataset
		  		.union(previousFaresDataset)
		  		.groupBy(farekeyColumnsSeq)
		  		.agg(collect_list(struct(fareAllColumnsSeq)).as("fareList") )
		  		.as(Encoders.bean(InternationalFareGroupedByKey.class))
		  		.map(selectFareToKeep(), Encoders.bean(PublishedFare.class))
		  		.filter((FilterFunction<PublishedFare> & Serializable) fare -> (!fare.getChangeCodeTag().substring(14, 15).equals("X")) );
	  	}

	}
	
	public Dataset<Record1> createRecord1Input() {

		//only records already effective on the link-as-of date are kept
		String localLinkAsOfDate = linkAsOfDateStringYYMMDD;
		// The field is copied into a local before logging so that the lambdas below capture a
		// String rather than this. Capturing this would make Spark serialize the whole object,
		// Dataset fields included.
		logger.info("using localLinkAsOfDate:" + localLinkAsOfDate);
		
		
		LineMapper lm = new LineMapper();
		// Current Record1 rows survive only when the link date string sorts at or after their
		// effective date.
		Dataset<Record1> currentRecord1Dataset = currentRulesTextDataset.filter(filterInRecord1s())
									   .filter(filterInRecord1AndRecord2CarrierRecords())
									   .map((MapFunction<String, Record1> & Serializable )lm::mapRecord1, Encoders.bean(Record1.class))
									   .filter((FilterFunction<Record1> & Serializable) rec1-> (localLinkAsOfDate.compareTo(rec1.getEffectiveDate()) >= 0) );
		
		Seq<Column> record1KeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record1GroupByKey.class,new String[] { "record1List" });
		Seq<Column> record1AllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record1.class);
		
		// Without history, only the effective-date check applies, so current Record1s past their
		// discontinue date still pass. With history, the union is filtered on both date bounds
		// before grouping, and selectRecord1ToKeep picks one row per key. Rows with action 1 are
		// removed only after that, so an action-1 winner removes its key entirely rather than
		// letting a lower-ranked row through.
		if (previousRecord1Dataset == null ) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");

			return currentRecord1Dataset;
		}else {
		  	/* filter by current-date
		  	 * union previous Record1 with current Record1s
		  	 * groupBy and Agg
		  	 * now map grouped objects to Record1
		  	 * use selectRecord1ToKeep() [tie breaker]
		  	 */
			return currentRecord1Dataset
		  		.union(previousRecord1Dataset)
		  		.filter((FilterFunction<Record1> & Serializable) rec1-> ((localLinkAsOfDate.compareTo(rec1.getEffectiveDate()) >= 0) ) && (localLinkAsOfDate.compareTo(rec1.getDiscontinueDate()) <= 0) )
			  	.groupBy(record1KeyColumnsSeq)
			  	.agg(collect_list(struct(record1AllColumnsSeq)).as("record1List"))
			  	.as(Encoders.bean(Record1GroupByKey.class))
			  	.map(selectRecord1ToKeep(), Encoders.bean(Record1.class))
			  	.filter((FilterFunction<Record1>& Serializable) rec1 -> rec1.getAction() != 1); //filter out action X'ed record1s 
			
		}
	}
	
	/**
	 * Current Record2 lines are limited to category 005 and the configured carrier. Both branches
	 * keep a row only when its effective date sorts on or before the link date and its discontinue
	 * date on or after it. A discontinue date equal to the link date therefore still passes.
	 */
	public Dataset<Record2> createRecord2Input() {
		//records must be effective on the link-as-of date
		String localLinkAsOfDate = linkAsOfDateStringYYMMDD;
		logger.info("using localLinkAsOfDate:" + localLinkAsOfDate);
		
		
		LineMapper lm = new LineMapper();
		Seq<Column> record2AllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2.class);
		Seq<Column> record2KeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2GroupByKeyForSubs.class, new String[] { "record2List" });

		Dataset<Record2> currentRecord2Dataset = currentRulesTextDataset.filter(filterInRecord2Cat5())
									   .filter(filterInRecord1AndRecord2CarrierRecords())
									   .map((MapFunction<String, Record2> & Serializable)lm::mapRecord2, Encoders.bean(Record2.class));
		
		
		if (previousRecord2Dataset == null ) {
			logger.info("previousRecord2Dataset.count is 0, so input will be taken only from current input files");
			return currentRecord2Dataset.filter((FilterFunction<Record2>& Serializable) rec2-> ((localLinkAsOfDate.compareTo(rec2.getEffectiveDate()) >= 0) ) && (localLinkAsOfDate.compareTo(rec2.getDiscontinueDate()) <= 0) );
			
		}else {
			// Grouping happens after the date filter, so an out-of-range row can never win a key.
			// Action-1 winners are dropped last, as in Record1.
			return currentRecord2Dataset
		  		.union(previousRecord2Dataset)
				.filter((FilterFunction<Record2>& Serializable) rec2-> ((localLinkAsOfDate.compareTo(rec2.getEffectiveDate()) >= 0) ) && (localLinkAsOfDate.compareTo(rec2.getDiscontinueDate()) <= 0) )
			   .groupBy(record2KeyColumnsSeq)
			   .agg(collect_list(struct(record2AllColumnsSeq)).as("record2List"))
			   .as(Encoders.bean(Record2GroupByKeyForSubs.class))
			   .map(selectRecord2ToKeep(), Encoders.bean(Record2.class))
			   .filter((FilterFunction<Record2>& Serializable) rec2 -> rec2.getAction() != 1); //filter out action X'ed record2s
			   
		}
			
	}
	
	/**
	 * Record3 lines are chosen by category 005 alone. No carrier or date filter applies to them.
	 */
	public Dataset<Record3> createRecord3Input() {
			

		Seq<Column> record3KeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record3GroupedByKey.class, new String[] { "record3List" });
		Seq<Column> record3AllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record3.class);
		
		LineMapper lm = new LineMapper();
		Dataset<Record3> currentRecord3Dataset = currentRulesTextDataset
				.filter(filterInRecord3s())
				.map((MapFunction<String, Record3> & Serializable)lm::mapRecord3, Encoders.bean(Record3.class));
		
		if (previousRecord3Dataset == null ) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			return currentRecord3Dataset;		
			
		}else {
			
			// The same winner rule as selectRecord2ToKeep, written inline: the highest action
			// letter wins, then action-1 winners are dropped. get() cannot fail here, because
			// every group holds at least the row that created its key.
			return currentRecord3Dataset
			.union(previousRecord3Dataset)
			.groupBy(record3KeyColumnsSeq)
			.agg(collect_list(struct(record3AllColumnsSeq)).as("record3List"))
			.as(Encoders.bean(Record3GroupedByKey.class))
			.map( (MapFunction<Record3GroupedByKey, Record3>& Serializable) lst -> 
						  lst.getRecord3List().stream()
						  .max(Comparator.comparing( rt -> ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))))
						  .get(),
										               Encoders.bean(Record3.class) )
			.filter((FilterFunction<Record3>& Serializable) rec3 -> rec3.getAction() != 1); //filter out action X'ed record3s 
	
		}
		
	}
	
	/**
	 * Footnote lines must also be longer than 100 characters before the carrier filter slices
	 * characters 5 to 7.
	 */
	public Dataset<Record2Footnote> createRecord2FootnoteInput() {
		LineMapper lm = new LineMapper();
		Seq<Column> record2FootnoteKeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2FootnoteGroupedByKeyForSubs.class, new String[] { "record2FootnoteList" });
		Seq<Column> record2FootnoteAllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record2Footnote.class);
		
		Dataset<Record2Footnote> currentRecord2Rdd = currentRulesTextDataset.filter(filterInRecord2Footnote())
				   .filter((FilterFunction<String> & Serializable) rec2fn -> rec2fn.length() > 100)
				   .filter(filterInRecord1AndRecord2CarrierRecords())
				   .map((MapFunction<String, Record2Footnote> & Serializable)lm::mapRecord2Footnote, Encoders.bean(Record2Footnote.class));
		
		
		// count() runs a Spark job over the earlier footnotes just to choose the branch. An empty
		// history returns the current rows without grouping, exactly as null does.
		if (previousRecord2FootnoteDataset == null || previousRecord2FootnoteDataset.count() == 0) {
			logger.info("previousRecord2FootnoteDataset.count is 0, so input will be taken only from current input files");
			return currentRecord2Rdd;		
			
		}else {
			// The alias record2FootnoteList must match the grouped bean's list property.
			// selectRecord2FootnoteToKeep then applies the action-letter rule before action-1 rows
			// are removed.
			return currentRecord2Rdd
					.union(previousRecord2FootnoteDataset)
					.groupBy(record2FootnoteKeyColumnsSeq)
					.agg(collect_list(struct(record2FootnoteAllColumnsSeq)).as("record2FootnoteList"))
					.as(Encoders.bean(Record2FootnoteGroupedByKeyForSubs.class))
			  		.map(selectRecord2FootnoteToKeep(), Encoders.bean(Record2Footnote.class))
					.filter((FilterFunction<Record2Footnote> & Serializable) rec2f -> rec2f.getAction() != 1);

		}
	}
	
	public Dataset<Record3Cat14> createRecord3Cat14Input() {
		LineMapper lm = new LineMapper();
		Seq<Column> record3KeyColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record3Cat14GroupedByKey.class, new String[] { "record3Cat14List" });
		Seq<Column> record3AllColumnsSeq = ScalaSequenceHelper.getColumnsNamesScalaSeqForClass(Record3Cat14.class);
		
		// Category 14 Record3 lines are recognised by a leading 3 and 014 at characters 2 to 4. No
		// carrier filter applies; the startsWith test runs first, so only Record3 lines are
		// sliced.
		Dataset<Record3Cat14> currentRecord3Category14Dataset = currentRulesTextDataset
				.filter((FilterFunction<String> & Serializable) rec3 ->  ( rec3.startsWith("3") && rec3.substring(2,5).equals("014")  ) )
				   .map((MapFunction<String, Record3Cat14> & Serializable)lm::mapRecord3Cat14, Encoders.bean(Record3Cat14.class));
		// Like the footnotes, an empty history costs one count job and then skips grouping.
		if (previousRecord3Cat14Dataset == null || previousRecord3Cat14Dataset.count() == 0 ) {
			logger.info("previousRecord1Dataset.count is 0, so input will be taken only from current input files");
			
			return currentRecord3Category14Dataset;		
			
		}else {
			
			// Mirrors createRecord3Input: within each key, the row whose action letter sorts
			// highest wins, and winners with action 1 are dropped.
			return currentRecord3Category14Dataset
					.union(previousRecord3Cat14Dataset)
					.groupBy(record3KeyColumnsSeq)
					.agg(collect_list(struct(record3AllColumnsSeq)).as("record3Cat14List"))
					.as(Encoders.bean(Record3Cat14GroupedByKey.class))
					.map( (MapFunction<Record3Cat14GroupedByKey, Record3Cat14> & Serializable) lst ->  lst.getRecord3Cat14List().stream()
								  .max(Comparator.comparing( rt -> ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))))
								  .get(),
						Encoders.bean(Record3Cat14.class)
					)
					.filter((FilterFunction<Record3Cat14> & Serializable) rec3Cat14 -> Integer.valueOf(rec3Cat14.getAction()) != 1);
			
		}
		
	}

	/********************************************************************************
	 * Helper functions for grouping, mapping, filtering
	 ********************************************************************************/
	
	
	private MapFunction<InternationalFareGroupedByKey, PublishedFare> selectFareToKeep() {
		
		// Keeps the fare with the greatest sequence number in each key group. The action code
		// plays no part here; X change codes are removed afterwards by the caller's filter.
		return (MapFunction<InternationalFareGroupedByKey, PublishedFare> & Serializable) t -> {
												List<PublishedFare> fares = t.getFareList();
												
												return fares.stream()
													.max(Comparator.comparing(ft->ft.getSequenceNumber()))
													.get();				
												
												};
	}

	/**
	 * Fare lines carry the carrier in characters 3 to 5, trimmed before matching. Rule lines use
	 * characters 5 to 7 instead, in filterInRecord1AndRecord2CarrierRecords.
	 */
	private FilterFunction<String> FilterInFareCarrierRecords() {
		 
		/* keep all records when no carrier is configured,
		 * otherwise only records of carrierToLink
		 */

		String carrierToKeep = carrier;
		// The static carrier is copied into a local when the filter is built, so the driver's
		// value travels inside the serialized lambda. Static fields are not serialized, and an
		// executor would otherwise see its own class-initialized value. setCarrier must therefore
		// run before the create methods.
		return (FilterFunction<String> & Serializable) fareString -> 
			{  
				// Example: a two-letter code followed by a space in that slice trims to two
				// letters and equals a configured two-letter carrier.
				return ((carrierToKeep.length() == 0) 
									|| (fareString.substring(3, 6).trim().equals(carrierToKeep))
				
				       )
				;};
	}
	
	/**
	 * Header lines are recognised only by a PIT prefix, the same test getSubHeader uses.
	 */
	private FilterFunction<String> filterOutFareHeader() {
		return (FilterFunction<String> & Serializable) fareString -> !fareString.startsWith("PIT");	
	}


	private MapFunction<Record1GroupByKey, Record1> selectRecord1ToKeep() {
		/* picks the top record by 
		 * 1. action code letter
		 * 2. sequence number
		 */
		
		return (MapFunction<Record1GroupByKey, Record1> & Serializable) t -> {
												
												List<Record1> record1s = t.getRecord1List();
												
												// Compares action letter and sequence number pairs:
												// differing letters decide alone, otherwise the
												// sequence strings compare as text. Example: rows
												// with actions 2 and 3 give A and U, so the action-3
												// row wins. Two action-3 rows with sequences 0100
												// and 0200 give the 0200 row. Because the sequences
												// compare as text, they need equal width.
												return record1s.stream()
													.max(Comparator.comparing(rt ->  new String[] {ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction())), rt.getSequenceNumber()} , 
														(sa1, sa2) -> {if (!sa1[0].equals(sa2[0])) {
														                 return sa1[0].compareTo(sa2[0]);
														               }else {
														            	 return sa1[1].compareTo(sa2[1]);
														               }
														              }
														))
													.get();				
												
												};
	}
	
	
	
	private FilterFunction<String> filterInRecord1AndRecord2CarrierRecords() {
		 
		/* keep all records when no carrier is configured,
		 * otherwise only records of carrierToLink
		 */

		String carrierToKeep = carrier;
		return (FilterFunction<String> & Serializable) fareString -> 
			{  
				// Same rule as the fare carrier filter, but at characters 5 to 7 of a rule line.
				return ((carrierToKeep.length() == 0) 
									|| (fareString.substring(5, 8).trim().equals(carrierToKeep))
				
				       )
				;};
	}
	private FilterFunction<String> filterInRecord1s() {
	

		//	valid Record1 check start == "1" && (substring(1,2) == "1" || (substring(1,2) == "2" || substring(1,2) == "3") && length > 106) 
		return (FilterFunction<String> & Serializable) rec1s -> 
		{  
					  // Rejecting lines that do not start with 1 first means substring(1, 2) runs
					  // only on Record1 candidates.
					  if (!rec1s.startsWith("1")) return false;
					  
					  if ((rec1s.substring(1, 2).equals("2") || rec1s.substring(1, 2).equals("3") ) && 
							  rec1s.length() > 106) {
						  return true;
					  }else if (rec1s.substring(1, 2).equals("1")) {
						  return true;
					  }else{
						  return false;
					  }
					  	
					  
		   };
	}

	/**
	 * No sequence-number tie-break here. Among rows with the same action letter, Stream.max keeps
	 * the first one it meets, and the order of collect_list is not fixed after a shuffle.
	 */
	private MapFunction<Record2GroupByKeyForSubs, Record2> selectRecord2ToKeep() {
		// picks the top record by action code letter
		
		return (MapFunction<Record2GroupByKeyForSubs, Record2> & Serializable) t -> t.getRecord2List().stream()
								.max(Comparator.comparing(rt ->  ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))))
								.get();				
												
	}
	
	private FilterFunction<String> filterInRecord2Cat5() {

		//	valid Record2 Cat5 check start == "2" && substring(12,15) = 005 
		return (FilterFunction<String> & Serializable) rec2 ->  ( rec2.startsWith("2") && rec2.substring(12,15).equals("005")  ) ;
	}
	
	private FilterFunction<String> filterInRecord3s() {
		
		//	valid Record3 Cat5 check start == "3" && substring(2,5) = 005 
		return (FilterFunction<String> & Serializable) rec3 ->  (rec3.startsWith("3") && rec3.substring(2,5).equals("005"));
				
	}
	
	private MapFunction<Record2FootnoteGroupedByKeyForSubs, Record2Footnote> selectRecord2FootnoteToKeep() {
		// picks the top record by action code
		return (MapFunction<Record2FootnoteGroupedByKeyForSubs, Record2Footnote> & Serializable) t -> t.getRecord2FootnoteList().stream()
								.max(Comparator.comparing(rt ->  ruleActionCodeNumberToActionCodeLetterMap.get(String.valueOf(rt.getAction()))))
								.get();				
												
	}
	
	private FilterFunction<String> filterInRecord2Footnote() {		
		//	valid Record2 footnote check start == "2" && substring(11,14) = 014 
		return (FilterFunction<String> & Serializable) rec2fn ->  ( rec2fn.startsWith("2") && rec2fn.substring(11,14).equals("014")  ) ;
	}
	
	
	
	
	
	
	
	/**
	 * @return the currentFaresDataset
	 */
	public Dataset<PublishedFare> getCurrentFaresDataset() {
		// Holds the current-file fares before any merge with history; null until createFaresInput
		// has run.
		return this.currentFaresDataset;
	}

	/********************************************************************************
	 * Non-Stream helper functions
	 ********************************************************************************/
	public static void setCarrier(String carrierCode) {
		// Affects every instance and every filter built afterwards; filters already built keep the
		// value they captured. A null code makes the carrier filters throw on length() when they
		// run.
		carrier = carrierCode;
	}
	
	public static String getCarrier() {
		return carrier;
	}
	
	public String getSubHeader() {
		
		// Returns a PIT line from the fares text. Dataset.first throws when the text has no such
		// line.
		return currentFaresTextDataset.filter((FilterFunction<String> & Serializable) ln -> ln.startsWith("PIT"))
								  .first();  
	}

	public int compareDatesInValidRange(String YYMMDDdate1, String YYMMDDdate2) {
		
		// Plain string comparison: negative, zero or positive as the first yyMMdd date sorts
		// before, equal to or after the second. The result is only correct when both strings hold
		// six digits within the same century.
		return YYMMDDdate1.compareTo(YYMMDDdate2);
		
	}
}
