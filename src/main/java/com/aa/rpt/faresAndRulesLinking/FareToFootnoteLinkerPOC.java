/*
 * Links published fares to their footnote records with Spark, attaching category 14 records to
 * each footnote along the way. link parses the location cross-reference text on the driver and
 * broadcasts it. It groups the Cat14 records by table number and broadcasts that map, then
 * enriches each footnote and keeps only footnotes that reach at least one Cat14 record. The
 * surviving footnotes are grouped by carrier, tariff and footnote code, and each fare keeps the
 * lowest-sequence footnote that passes every match check. The carrier and repartition settings
 * come from the faresAndRules resource bundle, loaded once when the class initialises.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class FareToFootnoteLinkerPOC {
	private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Splits on a comma only when an even number of double quotes follows it up to the end of the
	 * line, so commas inside quoted fields stay in place; for example a,"b,c",d gives three
	 * fields.
	 */
	public static final String COMMA_DELIMITER = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	private static ResourceBundle faresAndRulesProperties;
	private static String carrier;

	static{
		logger.info("Completed initializing logger");
		// getBundle throws when the bundle is absent, which makes class initialisation fail.
		faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
		if(faresAndRulesProperties.containsKey("carrierToLink")){
			carrier = faresAndRulesProperties.getString("carrierToLink").trim(); 
			logger.info("carrierToLink:"+carrier);
		} else {
			// A missing carrierToLink key leaves the carrier as an empty string rather than null.
			carrier = "";
		}
	}

	/**
	 * link replaces this field with the enriched, filtered footnotes, so getFootnoteRdd only
	 * returns linked footnotes after link has run.
	 */
	private JavaRDD<Record2Footnote> footnoteRdd;
	private JavaRDD<Record3Cat14> record3Cat14Rdd;
	private JavaRDD<PublishedFare> faresRdd;
	private JavaRDD<String> locationRdd; // this is location XRef	
    
	private String fareHeader;
	
	private LocalDateTime previousSubDateTime;

	/**
	 * Only stores the RDDs; nothing is evaluated until link runs Spark actions on them.
	 */
	public FareToFootnoteLinkerPOC(JavaRDD<PublishedFare> faresRdd, JavaRDD<Record2Footnote> record2FootnoteRdd,
			JavaRDD<Record3Cat14> record3Cat14Rdd, JavaRDD<String> locationTextRdd) {
		this.footnoteRdd = record2FootnoteRdd;
		this.faresRdd = faresRdd;
		this.record3Cat14Rdd = record3Cat14Rdd;
		this.locationRdd = locationTextRdd;		
	}

	/**
	 * Returns only fares that have at least one footnote passing every check for linkAsOfDate. The
	 * collect steps bring the locations, the grouped Cat14 records and the grouped footnotes to
	 * the driver before the fare map runs.
	 */
	public JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate) {

		LineMapper lm = new LineMapper();

		// The first line is treated as a header, and every line equal to it is filtered out, not
		// just the first one.
		String headerL = locationRdd.first();
		List<Location> locationXRef = locationRdd.filter(line -> !line.equals(headerL)).map(line -> {
					return lm.mapLocation(line);
				}).collect();
		// Broadcasting hands the whole location list to each footnote task once, so every footnote
		// can scan it without a shuffle.
		Broadcast<List<Location>> location1XrefbroadcastVar = SparkObjects.sparkContext().broadcast(locationXRef);		
		

		// Null Cat14 records are dropped first because the key function calls getTableNumber on
		// each record.
		JavaPairRDD<String, Record3Cat14> cat14PairRDD = record3Cat14Rdd.filter(f -> (f != null))
				.mapToPair(getPairFunctionForCat14());

		JavaPairRDD<String, Iterable<Record3Cat14>> record3ByKey = cat14PairRDD.groupByKey();

		Broadcast<Map<String, Iterable<Record3Cat14>>> record3Cat14List = SparkObjects.sparkContext()
				.broadcast(record3ByKey.collectAsMap());
		logger.info("size of record3Cat14List.getValue():" + record3Cat14List.getValue().size());

		// The repartitionSize property must exist and parse as an integer; otherwise getString or
		// Integer.valueOf throws before any footnote is processed.
		JavaRDD<Record2Footnote> linkedFootnoteRDD = footnoteRdd.repartition(Integer.valueOf(faresAndRulesProperties.getString("repartitionSize"))).map((Function<Record2Footnote, Record2Footnote>) footnote -> {
					
					// Mutates the footnote in place, filling its missing city or country codes
					// from the cross-reference.
					addLocationXRefInfoToRecord2Footnote(footnote, location1XrefbroadcastVar);

					List<Record3Cat14> record3List = new ArrayList<>();

					if (footnote.getDataTableStrings() != null && footnote.getDataTableStrings().size() > 0) {

						footnote.getDataTableStrings().stream().forEach(tableString -> {
							String record3Key = tableString.getTableNumber();
							
							// A table number with no Cat14 group adds nothing; a table number
							// listed twice adds its records twice.
							Iterable<Record3Cat14> record3Iterator = record3Cat14List.getValue().get(record3Key);
							if (record3Iterator != null) {
								for (Record3Cat14 r3 : record3Iterator) {
									record3List.add(r3);
								}
							}
						});
						// A footnote is kept only if at least one referenced table produced a
						// Cat14 record; otherwise it becomes null and is removed below.
						if (record3List.size() > 0) {
							footnote.setRecord3List(record3List);
						} else {
							return null;
						}
					} else {
						return null;
					}
					return footnote;
		});
		this.footnoteRdd = linkedFootnoteRDD.filter(fn -> (fn != null));		
		
		// The fare lookup below uses getRecord2Key, so this trimmed carrier + tariff + footnote
		// code key must be built the same way for any fare to find its footnotes.
		JavaPairRDD<String, Record2Footnote> footnotePairRDD = footnoteRdd
				.mapToPair(getPairFunctionForFootnote());
		JavaPairRDD<String, Iterable<Record2Footnote>> footnoteByKey = footnotePairRDD
				.groupByKey();
		Broadcast<Map<String, Iterable<Record2Footnote>>> record2FootnoteList = SparkObjects.sparkContext()
				.broadcast(footnoteByKey.collectAsMap());


		JavaRDD<PublishedFareAndRules> faresAndRulesRdd = faresRdd.map((Function<PublishedFare, PublishedFareAndRules>) fareData -> {

			PublishedFareAndRules fr = new PublishedFareAndRules();

			Iterable<Record2Footnote> record2Iterable;
			List<Record2Footnote> localRecord2FootnoteList = new ArrayList<>();

			record2Iterable = record2FootnoteList.value().get(fareData.getRecord2Key());

			if (record2Iterable != null) {
				for (Record2Footnote record2footnote : record2Iterable) {
					// Match fareData and footnote. If match, add to the local footnote list
					if (isFareAndRuleMatch(fareData, record2footnote, linkAsOfDate)) {
						localRecord2FootnoteList.add(record2footnote);
					}
				}
				// A fare whose candidates all fail the checks becomes null, the same as a fare
				// with no footnote group.
				if (localRecord2FootnoteList.size() > 0) {
					// set HeaderDate and HeaderTime
					fr.setFareFileHeaderDate(fareData.getFareSubscriptionDate());
					fr.setFareFileHeaderTime(fareData.getFareSubscriptionTime());
					fr.setFare(fareData);
                    // choose the smallest seq number record2 footnote
					Optional<Record2Footnote> record2Optional = localRecord2FootnoteList.stream().min(Comparator.comparing(Record2Footnote::getSequenceNumber));
					// Always present here, because the list was just checked to be non-empty.
					if (record2Optional.isPresent()) {
						fr.setRecord2Footnote(record2Optional.get());
					}
				}
			    else
				  fr = null;
			} else {
				fr = null;
			}
			return fr;
		});
		return faresAndRulesRdd.filter(fr -> (fr != null));

	}

	/**
	 * Checks run in the order written and stop at the first failure; true requires all six to
	 * pass.
	 */
	private static boolean isFareAndRuleMatch(PublishedFare fare, Record2Footnote record2, LocalDate linkAsOfDate) {
		//1 compare footnote
		if (!isFootnoteMatched(fare, record2)) {
			return false;
		}
		//2 compare routing number
		if (!isRoutingNumberMatched(fare, record2)) {
			return false;
		}
		//3 compare OWRT
		if (!isOWRTMatched(fare, record2)) {
			return false;
		}
		//4 date range
		if (!isDateRangeMatched(fare, record2, linkAsOfDate)) {
			return false;
		}
		//5 Location 
		//6 location1 to location2
		if (!isLocationMatched(fare, record2)) {
			return false;
		}
		// 7 Fare Basis Code pattern matching
		if (!isFareBasiscCodeMatched(fare.getFareClassCode(), record2.getFareClassCode())) {
			return false;
		}
		return true;
	}

	/**
	 * Key order is tariff, carrier, fare class with no trimming, which differs from the footnote
	 * key order.
	 */
	private static PairFunction<PublishedFare, String, PublishedFare> getPairFunctionForFare() {
		return (PairFunction<PublishedFare, String, PublishedFare>) f -> {
			return new Tuple2(f.getTariffNumber() + f.getCarrierCode() + f.getFareClassCode(), f);
		};

	}

	private static PairFunction<Record2Footnote, String, Record2Footnote> getPairFunctionForFootnote() {
		return (PairFunction<Record2Footnote, String, Record2Footnote>) f -> {
			// Each part is trimmed before concatenation, so padded fields still produce the same
			// key.
			return new Tuple2(
					f.getCarrierCode().trim() + f.getFareTarriffNumber().trim() + f.getFootNoteCode().trim(), f);
		};

	}

	private static PairFunction<Record3Cat14, String, Record3Cat14> getPairFunctionForCat14() {
		return (PairFunction<Record3Cat14, String, Record3Cat14>) f -> {
			// Keyed by table number so the lookup in link can use each data table string's table
			// number directly.
			return new Tuple2(f.getTableNumber(), f);
		};

	}

	private static PairFunction<String, String, String> getPairFunctionForCat14Record3Cancel() {
		return (PairFunction<String, String, String>) s -> {
			// The key is characters 5 to 12 of the raw line; a line shorter than 13 characters
			// throws.
			return new Tuple2(s.substring(5, 13), s);
		};
	}

	private static PairFunction<String, String, String> getPairFunctionForCat14Record2Cancel() {
		return (PairFunction<String, String, String>) s -> {
			// The contiguous ranges amount to characters 2 to 13 plus 22 to 28, skipping 14 to 21;
			// lines under 29 characters throw.
			return new Tuple2( 
					s.substring(2, 5).concat(s.substring(5, 8)).concat(s.substring(8, 11)).concat(s.substring(11, 14))
							.concat(s.substring(22, 29)),
					s);
		};
	}

	/**
	 * "int" keys on characters 1–27 plus 246–248 and "dom" keys on characters 1–22 plus 84–88,
	 * with case ignored; any other value is logged and null is returned instead of a function.
	 */
	private static PairFunction<String, String, String> getPairFunctionForSubFare(String domOrInt) {
		if (domOrInt.equalsIgnoreCase("int")) {
			return (PairFunction<String, String, String>) s -> {
				return new Tuple2(s.substring(1, 28) + 
						s.substring(246, 249), s);
			};
		} else if (domOrInt.equalsIgnoreCase("dom")) {
			return (PairFunction<String, String, String>) s -> {
				return new Tuple2(s.substring(1, 23) + 
						s.substring(84, 89), s);
			}; 
		} else {
			logger.error("Wrong parameter has been passed - should be either int or dom");
			return null;
		}
	}

	/**
	 * Passes when both footnote location types are empty, or when the fare's city pair or country
	 * pair equals a footnote pair in either direction. For example, a type C footnote ABC→XYZ
	 * yields ABCXYZ and XYZABC, so a fare XYZ→ABC matches.
	 */
	protected static boolean isLocationMatched(PublishedFare fare, Record2Footnote fn) {
		if ((fn.getOriginLocationType().equals("") && fn.getDestinationLocationType().equals(""))
				|| (getMatchingStringList(fn).contains(fare.getOriginCity().concat(fare.getDestinationCity())))
				|| (getMatchingStringList(fn).contains(fare.getOriginCountry().concat(fare.getDestinationCountry())))) {
			return true;
		} else {
			return false;
		}
	}

	protected static boolean isOWRTMatched(PublishedFare fare, Record2Footnote fn) {
		// An empty footnote code accepts any fare and equal codes match; additionally a footnote
		// code "1" accepts a fare indicator "3", but not the reverse.
		if ((fn.getOnewayRoundTripCode().length() == 0) || (fn.getOnewayRoundTripCode().equals(fare.getOneWayOrRoundTripIndicator()))
				|| ((fn.getOnewayRoundTripCode().equals("1") && fare.getOneWayOrRoundTripIndicator().equals("3")))) {
			return true;
		} else {
			return false;
		}
	}

	protected static boolean isRoutingNumberMatched(PublishedFare fare, Record2Footnote fn) {
		// "99999" or an empty routing number on the footnote accepts any fare; otherwise the
		// routing numbers must be equal.
		if (fn.getRoutingNumber().equals("99999") 
				|| (fn.getRoutingNumber().length() == 0) 
				|| (fn.getRoutingNumber().equals(fare.getRoutingNumber())) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both discontinue dates must be on or after linkAsOfDate; effective dates are not consulted.
	 * Sentinel or malformed-length dates become LocalDate.MAX, so they never fail this check.
	 */
	protected static boolean isDateRangeMatched(PublishedFare fare, Record2Footnote fn, LocalDate linkAsOfDate) {

		LocalDate fareDiscontinueDateYYMMDD = convertStringToDate(fare.getDiscontinueDate());

		LocalDate footnoteDiscontinueDateYYMMDD = convertStringToDate(fn.getDiscontinuedDate());


		if (linkAsOfDate.compareTo(fareDiscontinueDateYYMMDD) <= 0 && linkAsOfDate.compareTo(footnoteDiscontinueDateYYMMDD) <= 0) 
			return true;
		else 	
			return false;
	}

	protected static boolean isFootnoteMatched(PublishedFare fare, Record2Footnote fn) {
		// A one-character fare code needs an exact trimmed match.
		if (fare.getFootnoteCode().trim().length() == 1) {
			return fare.getFootnoteCode().trim().equals(fn.getFootNoteCode().trim());
		} else {
			// For a two-character code starting with a digit, the trimmed codes must be equal. If
			// it starts with a letter, any substring match is enough, so fare code AB matches
			// footnote A, B or AB. Other lengths fall through to false.
			if (fare.getFootnoteCode().trim().length() == 2) {
				if (Character.isDigit(fare.getFootnoteCode().charAt(0)))
					return fare.getFootnoteCode().trim().equals(fn.getFootNoteCode().trim());
				else if (fare.getFootnoteCode().contains(fn.getFootNoteCode()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads the file relative to the working directory and maps the first field of each line to
	 * the second. A later duplicate key overwrites an earlier one, and a line with no unquoted
	 * comma throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> loadFareRuleMap() throws FileNotFoundException {

		Scanner fareRule = new Scanner(new File("data/in/prir_trf.csv"));
		Map<String, String> fareRuleMap = new HashMap<>();

		while (fareRule.hasNextLine()) {
			String line = fareRule.nextLine();
			// The -1 limit keeps trailing empty fields, so a line like "K," still yields a second,
			// empty field.
			String[] splits = line.split(COMMA_DELIMITER,-1);
			fareRuleMap.put(splits[0], splits[1]);
		}
		return fareRuleMap;
	}

	/**
	 * Whole-string comparison only, with no wildcard handling: case is ignored but whitespace is
	 * not, and a blank rule accepts any fare.
	 */
	protected static boolean isFareBasiscCodeMatched(String fare, String rule) {
		//if rule is empty or rule and fare are equal then match
		if (rule.trim().length() == 0 || fare.equalsIgnoreCase(rule) ){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The filter is run only for its side effects on the footnote; the collected list is
	 * discarded. For type C, each location whose city matches overwrites the country, so the last
	 * match wins. For type N, the first country match fills the empty city, and once the city is
	 * no longer empty later matches are ignored.
	 */
	private static Record2Footnote addLocationXRefInfoToRecord2Footnote(Record2Footnote footnote, Broadcast<List<Location>> location1XrefbroadcastVar) {
		 location1XrefbroadcastVar.getValue().stream().filter(t -> {
			boolean foundMatch = false; 
			if(footnote.getOriginLocationType().equals("C") && t.getCityCode().equals(footnote.getOriginCityCode())) {
				footnote.setOriginCountryCode(t.getCountryCode());
				foundMatch = true;
			} else if(footnote.getOriginLocationType().equals("N") && footnote.getOriginCityCode().isEmpty() && t.getCountryCode().equals(footnote.getOriginCountryCode())) {
				footnote.setOriginCityCode(t.getCityCode());
				foundMatch = true;
			}
			if(footnote.getDestinationLocationType().equals("C") && t.getCityCode().equals(footnote.getDestinationCityCode())) {
				footnote.setDestinationCountryCode(t.getCountryCode());
				foundMatch = true;
			} else if(footnote.getDestinationLocationType().equals("N") && footnote.getDestinationCityCode().isEmpty() && t.getCountryCode().equals(footnote.getDestinationCountryCode())) {
				footnote.setDestinationCityCode(t.getCityCode());
				foundMatch = true;
			}
			return foundMatch;
		}).collect(Collectors.toList());
		
		return footnote;
	}

	/**
	 * True only when both location types are empty; null types are caught, logged with both
	 * records, and give false.
	 */
	private static boolean isLocationMatch2(PublishedFare fare, Record2Footnote footnote) {
		try{
			if (footnote.getOriginLocationType().equals("")
					&& footnote.getDestinationLocationType().equals("")) {
				// match found
				return true;
			} else {
				return false;
			}
		} catch(NullPointerException e){
			logger.info("got null pointer exception " + e);
			logger.info(fare.toString() + "," + footnote.toString());
				return false;
		}
	}

	/**
	 * False when the rule part is absent or sits at the very start of the fare basis. Otherwise
	 * the match is rejected only where a digit in the rule part touches a digit in the fare next
	 * to it. Fare Y12 with rule part 2 at index 2 fails, since '1' meets '2'; fare Y2AB3 with AB
	 * at index 2 passes, since A and B are letters.
	 */
	private static boolean check(String fareFareBasis, String rsub1, char rsub1beginChar, char rsub1endChar, int indexOfRsub1) {
		if (indexOfRsub1 != -1) {
			String fsub1 = fareFareBasis.substring(0, indexOfRsub1);
			String fsub2 = fareFareBasis.substring(indexOfRsub1 + rsub1.length(), fareFareBasis.length());

			if (indexOfRsub1 == 0)
				return false;

			char fsub1endChar = fsub1.charAt(fsub1.length() - 1);

			if (Character.isDigit(rsub1beginChar) && Character.isDigit(fsub1endChar))
				return false;
			if (!fsub2.isEmpty()) {
				char fsub2beginChar = fsub2.charAt(0);
				if (Character.isDigit(rsub1endChar) && Character.isDigit(fsub2beginChar))
					return false;
			}
		}
		else{
			return false;
		}
		return true;
	}

	protected static LocalDate convertStringToDate(String s){
		// null, a length other than six, 999999 and 000000 all mean open-ended and become
		// LocalDate.MAX. Any other six characters must parse, or DateTimeParseException is thrown.
		if(s == null || s.length() != 6 || s.equals("999999") || s.equals("000000"))
	        return LocalDate.MAX;
		// With pattern yy, two-digit years resolve into 2000–2099.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
		return LocalDate.parse(s, formatter);
	}	

	private LocalDateTime convertStringToDateTime(String s){
		// Expects exactly twelve characters, month first and the year in the middle; any other
		// layout throws DateTimeParseException.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMddyyHHmmss", Locale.ENGLISH);
		return LocalDateTime.parse(s, formatter);
	}

	static <K, V> Map<K, V> filterByValue(Map<K,V> map, Predicate<V> predicate) {
		// Collectors.toMap throws on a null value in any kept entry.
		return map.entrySet().stream().filter(entry -> predicate.test(entry.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private static List<String> getMatchingStringList(Record2Footnote fn) {

		List<String> matchingList = new ArrayList<>();

		// Branches on the origin type only; a type other than C or N yields an empty list, so only
		// the both-types-empty case can match a location. A null origin type makes the switch
		// throw NullPointerException.
		switch (fn.getOriginLocationType()) {
		case "C": //City
			String cityMatch = fn.getOriginCityCode().concat(fn.getDestinationCityCode());
			matchingList.add(cityMatch);
			String reverseCityMatch = fn.getDestinationCityCode().concat(fn.getOriginCityCode());
			matchingList.add(reverseCityMatch);
			break;

		case "N": //Country
			String countryMatch2 = fn.getOriginCountryCode().concat(fn.getDestinationCountryCode());
			matchingList.add(countryMatch2);
			String reverseCountryMatch2 = fn.getDestinationCountryCode().concat(fn.getOriginCountryCode());
			matchingList.add(reverseCountryMatch2);
			break;

		default:

		}
		return matchingList;
	}

	private static Function<String, Boolean> filterOutFareHeader() {
		return line -> {
			// Lines starting with PIT are dropped and all others are kept.
			if (line.startsWith("PIT")){
				return false;
			}
			return true;
		};
	}

	public void setFareRdd(JavaRDD<PublishedFare> fareRdd){
		this.faresRdd = fareRdd;
	}
	public JavaRDD<PublishedFare> getFareRdd(){
		return this.faresRdd;
	}
	
	protected Set<String> getFareRuleUpdateSet(JavaRDD<PublishedFareAndRules> faresAndRulesRdd) {
		Set<String> faresAndRulesSet = new HashSet<>();
		JavaRDD<String> tempRdd = faresAndRulesRdd.map((Function<PublishedFareAndRules, String>) fr -> {
			String updateString = "";
			if (fr.getRecord2Footnote() != null) {
				// Everything before the comma identifies the fare and everything after carries the
				// values being compared; getKeyString recovers the part before the comma.
				updateString = fr.getFare().getCarrierCode() + fr.getFare().getOriginCity() +
					fr.getFare().getDestinationCity() + fr.getFare().getFareClassCode() +
					fr.getFare().getTariffNumber() + fr.getFare().getRuleNumber() +
					fr.getFare().getLinkNumber() + fr.getFare().getSequenceNumber() + "," +
					fr.getFare().getFareAmount() + fr.getRecord2Footnote().getFootNoteCode() +
					fr.getFare().getRoutingNumber() + fr.getFare().getEffectiveDate() + fr.getFare().getDiscontinueDate();
			} else {
				updateString = fr.getFare().getCarrierCode() + fr.getFare().getOriginCity() + 
					fr.getFare().getDestinationCity() + fr.getFare().getFareClassCode() +
					fr.getFare().getTariffNumber() + fr.getFare().getRuleNumber() + 
					fr.getFare().getLinkNumber() + fr.getFare().getSequenceNumber() + "," +
					fr.getFare().getFareAmount() + fr.getFare().getRoutingNumber() + 
					fr.getFare().getEffectiveDate() + fr.getFare().getDiscontinueDate();
			}
			faresAndRulesSet.add(updateString);
			return updateString;
		});
		// The set is filled from the collected strings, so duplicate update strings collapse into
		// one entry.
		faresAndRulesSet.addAll(tempRdd.collect());
		
		return faresAndRulesSet;		
	}

	public LocalDateTime getPreviousSubDateTime() {
		return previousSubDateTime;
	}

	public void setPreviousSubDateTime(LocalDateTime previousSubDateTime) {
		this.previousSubDateTime = previousSubDateTime;
	}

	private static String getKeyString(String s) {
		// Returns the text before the first comma, or the whole string when there is no comma.
		return s.split("\\,")[0];
	}

	public JavaRDD<Record2Footnote> getFootnoteRdd() {
		return footnoteRdd;
	}

	public JavaRDD<Record3Cat14> getRecord3Cat14Rdd() {
		return record3Cat14Rdd;
	}
}
