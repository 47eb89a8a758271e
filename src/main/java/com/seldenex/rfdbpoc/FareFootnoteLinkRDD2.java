/*
 * Links fixed-width fare lines to matching record 2 footnotes and record 3 category 14 tables with
 * Spark, returning one PublishedFareAndRules per fare that finds a footnote. Location lines and
 * record 3 lines are parsed, collected on the driver and broadcast: locations as a list, record 3
 * records as a map keyed by table number. Footnote lines are reduced to one line per key, filled
 * in with location codes, given their record 3 records, and broadcast as a second map keyed by
 * carrier, tariff and footnote code. Each fare line for the airline is looked up in that map, its
 * candidates go through a chain of match checks against an as-of date, and the lowest-sequence
 * footnote is kept. Only the "int" indicator runs this pipeline, and the linked footnote RDD is
 * also kept in a static field.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Location;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3Cat14;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.function.Predicate;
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

/**
 * Links fares with their record 2 footnotes and record 3 category 14 tables.
 */
public class FareFootnoteLinkRDD2 {
	
	private static Logger      logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Splits only on commas followed by an even number of double quotes up to the end of the line,
	 * so commas inside quoted fields are kept: a,"b,c",d gives three fields.
	 */
	public final static String COMMA_DELIMITER = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

	static {
		logger.info("Completed initializing logger");
	}

	/**
	 * Loaded once during class initialization; if the faresAndRules bundle is missing, getBundle
	 * throws MissingResourceException and the class fails to load.
	 */
	private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

	private SparkSession         sparkSession;
	private JavaSparkContext     sparkContext;
	private String               internationalOrDomesticIndicator;
	private JavaRDD<String>      faresRdd;
	private JavaRDD<String>      footnoteRdd;
	private JavaRDD<String>      record3Rdd;
	private JavaRDD<String>      locationRdd;
	private String               airlineCode;
	private String               fareHeader;


	/**
	 * Only stores the RDDs and settings, so no Spark job runs here. The indicator is compared
	 * case-insensitively; a null indicator throws NullPointerException rather than the message
	 * below.
	 */
	public FareFootnoteLinkRDD2(JavaRDD<String> faresTextRdd, JavaRDD<String> footnoteTextRdd,
		JavaRDD<String> record3Cat14TextRdd, JavaRDD<String> locationTextRdd, String fareHeader, String airlineCode,
		String internationalOrDomesticIndicator, JavaSparkContext sparkContext) throws RuntimeException {

		if (!internationalOrDomesticIndicator.equalsIgnoreCase("int") && !internationalOrDomesticIndicator.equalsIgnoreCase("dom"))
			throw new RuntimeException("1st param must be either dom or int");
		
		this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
		this.sparkContext = sparkContext;
		this.footnoteRdd = footnoteTextRdd;
		this.faresRdd = faresTextRdd;
		this.record3Rdd = record3Cat14TextRdd;
		this.locationRdd = locationTextRdd;
		this.airlineCode = airlineCode;
		this.fareHeader = fareHeader;
		this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;
	}

	/**
	 * For "dom" this only logs and returns null, so callers must check for null before using the
	 * result.
	 */
	public JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate) {

		JavaRDD<PublishedFareAndRules> internationalFandRsparkRdd = null;

		if (internationalOrDomesticIndicator.equalsIgnoreCase("int")) {
			internationalFandRsparkRdd = linkInternational(linkAsOfDate);
		} else if (internationalOrDomesticIndicator.equalsIgnoreCase("dom")) {
			logger.info("not implemented yet");
		}
		return internationalFandRsparkRdd;
	}



	private JavaRDD<PublishedFareAndRules> linkInternational(LocalDate linkAsOfDate) {

		return doLink(this.faresRdd, this.footnoteRdd, this.record3Rdd, this.locationRdd, this.fareHeader, this.airlineCode,
			this.internationalOrDomesticIndicator, this.sparkContext, linkAsOfDate);

	}

	/**
	 * Use spark to join the data, and compare.
	 */
	public JavaRDD<PublishedFareAndRules> doLink(JavaRDD<String> faresRdd, JavaRDD<String> footnoteRdd,
		JavaRDD<String> record3Rdd, JavaRDD<String> locationRdd, String fareHeader, String airlineCode,
		String internationalOrDomesticIndicator, JavaSparkContext sparkContext, LocalDate linkAsOfDate) {

		// The lambdas below capture this mapper, so Spark has to serialize it into every task.
		LineMapper lm = new LineMapper();
		// Each count() is a Spark action that reads the whole input again; these three counts
		// exist only for logging.
		logger.info("!Input fares text rdd size: " + faresRdd.count());
		logger.info("!Input record2 text rdd size: " + footnoteRdd.count());
		logger.info("!Input record3 text rdd size: " + record3Rdd.count());

		// The first location line is taken as a header, and every line equal to it is dropped. The
		// parsed list is collected to the driver, so it has to fit in driver memory.
		String headerL = locationRdd.first();
		List<Location> locationXRef = locationRdd.filter(item -> !item.equals(headerL)).map(item -> lm.mapLocation(item)).collect();

		// Broadcasting ships one read-only copy of the list to each executor, and the footnote
		// tasks read it through getValue.
		Broadcast<List<Location>> location1XrefbroadcastVar = sparkContext.broadcast(locationXRef);

		// Lines that mapRecord3Cat14 turns into null are dropped by the filter that follows before
		// they are keyed.
		JavaRDD<Record3Cat14> cat14RDDRecord3JoinedRDD = record3Rdd
			.map(item -> lm.mapRecord3Cat14(item));
		JavaPairRDD<String, Record3Cat14> cat14PairRDD = cat14RDDRecord3JoinedRDD.filter((item -> item != null))
			.mapToPair(item -> new Tuple2<String, Record3Cat14>(item.getTableNumber(), item));

		// All record 3 rows that share a table number stay together, because one footnote table
		// can expand to several rows.
		JavaPairRDD<String, Iterable<Record3Cat14>> record3ByKey = cat14PairRDD.groupByKey();

		// collectAsMap pulls the whole grouped table onto the driver before it is broadcast for
		// lookups inside the footnote map task.
		Broadcast<Map<String, Iterable<Record3Cat14>>> record3Cat14List = sparkContext.broadcast(record3ByKey.collectAsMap());

		// keep one footnote line per key: the one with the highest character at position 1
		JavaRDD<String> footnoteRdd2 = footnoteRdd
			.filter(item -> item != null)
			.groupBy(item -> (item.substring(2, 5).concat(item.substring(5, 8)).concat(item
				.substring(8, 11)).concat(item.substring(11, 14)).concat(item.substring(22, 29))))
			.map(item -> StreamSupport
				.stream(item._2.spliterator(), false)
				.max(Comparator.comparing(x -> x.substring(1, 2)))
			).filter(item -> item.isPresent()).map(item -> item.get());

		// The grouping above keys each line on characters 2 to 13 plus 22 to 28, so any line
		// shorter than 29 characters throws StringIndexOutOfBoundsException. max compares the
		// single character as a string, so '2' beats '1', and a group is never empty, so every
		// group yields a line.
		logger.info("!Input footnoteRdd2 text rdd size: " + footnoteRdd2.count());

		JavaRDD<Record2Footnote> linkedFootnoteRDD = footnoteRdd2
			.map(item -> {
				Record2Footnote footnote = lm.mapRecord2Footnote(item);
				// Fills in the footnote in place with the missing country or city codes before
				// isLocationMatched compares locations.
				addLocationXRefInfoToRecord2Footnote(footnote, location1XrefbroadcastVar);
				List<Record3Cat14> record3List = new ArrayList<>();
				if (footnote.getDataTableStrings() != null && footnote.getDataTableStrings().size() > 0) {
					footnote
						.getDataTableStrings()
						.stream()
						.forEach(fn -> {
							String record3Key = fn.getTableNumber();
							// Table numbers that are not in the broadcast map are skipped. A table
							// number listed twice adds its rows twice.
							Iterable<Record3Cat14> record3Iterator = record3Cat14List.getValue().get(record3Key);
							if (record3Iterator != null) {
								for (Record3Cat14 r3 : record3Iterator) {
									record3List.add(r3);
								}
							}
						});
					// For example, a footnote naming tables T1 and T2 where only T2 exists with
					// three rows keeps three records. With no resolved rows, or no data tables at
					// all, the footnote becomes null and is removed at the filter below.
					if (record3List.size() > 0) {
						footnote.setRecord3List(record3List);
						return footnote;
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
		);

		JavaRDD<Record2Footnote> filteredRecord2FNRDD = linkedFootnoteRDD.filter(item -> item != null);
		logger.info("!Input JoinedRecord2Record3 rdd size: " + filteredRecord2FNRDD.count());
		// The filtered RDD is kept in a static field that getFootnoteRddObj returns; every
		// instance shares it and each doLink call overwrites it.
		setFootnoteRddObj(filteredRecord2FNRDD);

		//PairjoinedRecord2Record3 to later on add to fare rdd
		JavaPairRDD<String, Record2Footnote> footnotePairRDD = filteredRecord2FNRDD
			.mapToPair(f -> {
				// Trimmed carrier, tariff and footnote code; a fare finds its candidates only if
				// getRecord2Key returns the same concatenation.
				return new Tuple2<>(f.getCarrierCode().trim() + f.getFareTarriffNumber().trim() + f.getFootNoteCode().trim(), f);
			});
		JavaPairRDD<String, Iterable<Record2Footnote>> footnoteByKey = footnotePairRDD.groupByKey();

		// Several footnotes can share a key (for example different sequences or locations), so all
		// of them are kept and the fare-level checks choose among them.
		Broadcast<Map<String, Iterable<Record2Footnote>>> record2FootnoteList = sparkContext.broadcast(footnoteByKey.collectAsMap());

		//Join JoinedRecord2Record3 with fare.

		JavaRDD<PublishedFareAndRules> faresAndRulesRdd = faresRdd.filter(item -> item.substring(3, 6).trim().equals(airlineCode)).map(item -> {

			PublishedFareAndRules fare = new PublishedFareAndRules();
			PublishedFare fareData = lm.mapFare(item, fareHeader);
			List<Record2Footnote> localRecord2FootnoteList = new ArrayList<>();
			// Fares with no entry under their record 2 key become null here and are dropped at the
			// final filter.
			Iterable<Record2Footnote> record2Iterable = record2FootnoteList.value().get(fareData.getRecord2Key());
			if (record2Iterable != null) {
				for (Record2Footnote record2footnote : record2Iterable) {
					if (isFareAndRuleMatch(fareData, record2footnote, linkAsOfDate)) {
						localRecord2FootnoteList.add(record2footnote);
					}
				}
				if (localRecord2FootnoteList.size() > 0) {
					fare.setFareFileHeaderDate(fareData.getFareSubscriptionDate());
					fare.setFareFileHeaderTime(fareData.getFareSubscriptionTime());
					fare.setFare(fareData);
					// The list is non-empty at this point, so min always finds a footnote: the
					// lowest sequence number by its natural ordering.
					Optional<Record2Footnote> record2Optional = localRecord2FootnoteList
						.stream()
						.min(Comparator.comparing(Record2Footnote::getSequenceNumber));
					if (record2Optional.isPresent()) {
						fare.setRecord2Footnote(record2Optional.get());
					}
				} else {
					fare = null;
				}
			} else {
				fare = null;
			}
			return fare;
		});

		JavaRDD<PublishedFareAndRules> filteredRDD = faresAndRulesRdd.filter(item -> item != null);
		logger.info("!Input final rdd size: " + filteredRDD.count());
		return filteredRDD;

	}

	/**
	 * Runs the checks in order and stops at the first failure, so the date parsing runs only after
	 * the footnote, routing and one-way/round-trip checks pass.
	 */
	private static boolean isFareAndRuleMatch(PublishedFare fare,
		Record2Footnote record2, LocalDate linkAsOfDate) {
		if (!isFootnoteMatched(fare, record2))
			return false;
		if (!isRoutingNumberMatched(fare, record2))
			return false;
		if (!isOWRTMatched(fare, record2))
			return false;
		if (!isDateRangeMatched(fare, record2, linkAsOfDate))
			return false;
		if (!isLocationMatched(fare, record2))
			return false;
		if (!isFareBasiscCodeMatched(fare.getFareClassCode(), record2.getFareClassCode()))
			return false;

		return true;
	}

	/**
	 * Keys a fare on tariff, carrier and fare class code concatenated without trimming.
	 */
	private static PairFunction<PublishedFare, String, PublishedFare> getPairFunctionForFare() {
		return (PairFunction<PublishedFare, String, PublishedFare>)
			(PublishedFare item) -> new Tuple2<>(item.getTariffNumber() + item.getCarrierCode() + item.getFareClassCode(), item);
	}

	private static PairFunction<Record2Footnote, String, Record2Footnote> getPairFunctionForFootnote() {
		return (PairFunction<Record2Footnote, String, Record2Footnote>)
			(Record2Footnote item) -> new Tuple2<>(
				item.getCarrierCode().trim() + item.getFareTarriffNumber().trim() + item.getFootNoteCode().trim(), item);
	}

	private static PairFunction<Record3Cat14, String, Record3Cat14> getPairFunctionForCat14() {
		return (PairFunction<Record3Cat14, String, Record3Cat14>)
			(Record3Cat14 item) -> new Tuple2<>(item.getTableNumber(), item);
	}

	/**
	 * Keys a raw record 3 line on its characters 5 to 12.
	 */
	private static PairFunction<String, String, String> getPairFunctionForCat14Record3Cancel() {
		return (PairFunction<String, String, String>)
			(String item) -> new Tuple2<>(item.substring(5, 13), item);
	}

	/**
	 * Builds the same key as the footnote grouping in doLink: characters 2 to 13 plus 22 to 28.
	 */
	private static PairFunction<String, String, String> getPairFunctionForCat14Record2Cancel() {
		return (PairFunction<String, String, String>)
			(String item) -> new Tuple2<>(item.substring(2, 5).concat(item.substring(5, 8)).concat(item
				.substring(8, 11)).concat(item.substring(11, 14)).concat(item.substring(22, 29)), item);
	}

	/**
	 * The "int" key is characters 1 to 27 plus 246 to 248, and the "dom" key is 1 to 22 plus 84 to
	 * 88. Any other indicator logs an error and returns null.
	 */
	private static PairFunction<String, String, String> getPairFunctionForSubFare(String domOrInt) {
		if (domOrInt.equalsIgnoreCase("int")) {
			return (PairFunction<String, String, String>)
				(String item) -> new Tuple2<>(item.substring(1, 28) + item.substring(246, 249), item);
		} else if (domOrInt.equalsIgnoreCase("dom")) {
			return (PairFunction<String, String, String>) (String item) -> new Tuple2<>(item.substring(1, 23) + item
				.substring(84, 89), item);
		} else {
			logger.error("Wrong parameter has been passed - should be either int or dom");
			return null;
		}
	}


	/**
	 * Footnotes with both location types empty match every fare. Otherwise the fare's city pair or
	 * country pair must appear among the footnote's pairs, in either direction. For example,
	 * footnote cities LON and NYC give LONNYC and NYCLON, so a fare from NYC to LON matches.
	 */
	protected static boolean isLocationMatched(PublishedFare fare, Record2Footnote fn) {
		if ((fn.getOriginLocationType().equals("") && fn.getDestinationLocationType().equals(""))
			|| getMatchingStringList(fn).contains(fare.getOriginCity().concat(fare.getDestinationCity()))
			|| getMatchingStringList(fn).contains(fare.getOriginCountry().concat(fare.getDestinationCountry())))
			return true;
		else
			return false;

	}

	/**
	 * An empty code accepts any fare, an equal code matches, and footnote code "1" also accepts
	 * fare indicator "3".
	 */
	protected static boolean isOWRTMatched(PublishedFare fare, Record2Footnote fn) {
		return fn.getOnewayRoundTripCode().length() == 0 || fn.getOnewayRoundTripCode().equals(fare.getOneWayOrRoundTripIndicator())
			|| (fn.getOnewayRoundTripCode().equals("1") && fare.getOneWayOrRoundTripIndicator().equals("3"));
	}

	/**
	 * A routing of "99999" or an empty routing acts as a wildcard for any fare routing.
	 */
	protected static boolean isRoutingNumberMatched(PublishedFare fare, Record2Footnote fn) {
		return fn.getRoutingNumber().equals("99999") || fn.getRoutingNumber().length() == 0 || fn.getRoutingNumber().equals(fare
			.getRoutingNumber());
	}


	/**
	 * Both discontinue dates must fall on or after the as-of date. Sentinel or badly sized values
	 * become LocalDate.MAX, so a date of 999999 never fails this check.
	 */
	protected static boolean isDateRangeMatched(PublishedFare fare, Record2Footnote fn, LocalDate linkAsOfDate) {

		LocalDate fareDiscontinueDateYYMMDD = convertStringToDate(fare.getDiscontinueDate());

		LocalDate footnoteDiscontinueDateYYMMDD = convertStringToDate(fn.getDiscontinuedDate());
		if ((linkAsOfDate.compareTo(fareDiscontinueDateYYMMDD) <= 0) && linkAsOfDate.compareTo(footnoteDiscontinueDateYYMMDD) <= 0)
			return true;
		else
			return false;

	}

	/**
	 * A one-character fare code, or a two-character code that starts with a digit, needs an exact
	 * match. A two-letter code such as "AB" matches footnote "A" or "B" by containment. Empty
	 * codes and other lengths never match.
	 */
	protected static boolean isFootnoteMatched(PublishedFare fare, Record2Footnote fn) {
		if (fare.getFootnoteCode().trim().length() == 1)
			return fare.getFootnoteCode().trim().equals(fn.getFootNoteCode().trim());
		else if (fare.getFootnoteCode().trim().length() == 2) {
			if (Character.isDigit(fare.getFootnoteCode().charAt(0)))
				return fare.getFootnoteCode().trim().equals(fn.getFootNoteCode().trim());
			else if (fare.getFootnoteCode().contains(fn.getFootNoteCode()))
				return true;
		}
		return false;

	}


	/**
	 * The path is relative to the working directory. Column 0 maps to column 1, a repeated key
	 * keeps its last value, and a line without a comma throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> loadFareRuleMap() throws FileNotFoundException {
		Scanner      fareRule    = new Scanner(new File("data/in/prir_trf.csv"));
		Map<String, String> fareRuleMap = new HashMap<>();
		while (fareRule.hasNextLine()) {
			String line = fareRule.nextLine();
			String[] splits = line.split(COMMA_DELIMITER, -1);
			fareRuleMap.put(splits[0], splits[1]);
		}
		return fareRuleMap;
	}

	/**
	 * A blank rule class code matches any fare; otherwise the codes must be equal, ignoring case.
	 */
	protected static boolean isFareBasiscCodeMatched(String fare, String rule) {

		if ((rule.trim().length() == 0) || fare.equalsIgnoreCase(rule))
			return true;
		else
			return false;

	}

	/**
	 * The filter runs only for its side effects: it visits every location in list order and
	 * changes the footnote on each match. Type C copies the city's country code, and type N with
	 * an empty city takes the city code of a location in that country. The collected list is
	 * thrown away.
	 */
	private static Record2Footnote addLocationXRefInfoToRecord2Footnote(
		Record2Footnote footnote, Broadcast<List<Location>> location1XrefbroadcastVar
	) {
		location1XrefbroadcastVar
			.getValue()
			.stream()
			.filter(t -> {
				boolean foundMatch = false;

				if (footnote.getOriginLocationType().equals("C") && t.getCityCode().equals(footnote.getOriginCityCode())) {
					footnote.setOriginCountryCode(t.getCountryCode());
					foundMatch = true;
				} else if (footnote.getOriginLocationType().equals("N") && footnote.getOriginCityCode().isEmpty() && t.getCountryCode().equals(footnote.getOriginCountryCode())) {
					footnote.setOriginCityCode(t.getCityCode());
					foundMatch = true;
				}

				if (footnote.getDestinationLocationType().equals("C") && t.getCityCode().equals(footnote.getDestinationCityCode())) {
					footnote.setDestinationCountryCode(t.getCountryCode());
					foundMatch = true;
				} else if (footnote.getDestinationLocationType().equals("N") && footnote.getDestinationCityCode().isEmpty() && t.getCountryCode().equals(footnote
					.getDestinationCountryCode())) {
					footnote.setDestinationCityCode(t.getCityCode());
					foundMatch = true;
				}

				return foundMatch;

			})
			.collect(Collectors.toList());
		return footnote;

	}


	/**
	 * Returns true only when both location types are empty. A null type raises
	 * NullPointerException, which is caught and logged with both records, and the method returns
	 * false.
	 */
	private static boolean isLocationMatch2(PublishedFare fare, Record2Footnote footnote) {
		try {
			if (footnote.getOriginLocationType().equals("") && footnote.getDestinationLocationType().equals(""))
				return true;
		} catch (NullPointerException e) {
			logger.info("got null pointer exception " + e);
			logger.info(fare.toString() + "," + footnote.toString());
			return false;
		}
		return false;
	}


	/**
	 * Checks that rsub1 found at indexOfRsub1 is not at the start and has no digit touching a
	 * digit across either edge. For example, "Y2AB" with "2A" at index 1 passes, while "Y12A" with
	 * "2A" at index 2 fails because '1' touches '2'.
	 */
	private static boolean check(String fareFareBasis, String rsub1, char rsub1beginChar, char rsub1endChar, int indexOfRsub1) {
		if (indexOfRsub1 != -1) {
			String fsub1        = fareFareBasis.substring(0, indexOfRsub1);
			String fsub2        = fareFareBasis.substring(indexOfRsub1 + rsub1.length(), fareFareBasis.length());
			char   fsub1endChar = ' ';
			char   fsub2beginChar;
			if (indexOfRsub1 == 0)
				return false;
			fsub1endChar = fsub1.charAt(fsub1.length() - 1);
			if (Character.isDigit(rsub1beginChar) && Character.isDigit(fsub1endChar)) {
				return false;
			}
			if (!fsub2.isEmpty()) {
				fsub2beginChar = fsub2.charAt(0);
				if (Character.isDigit(rsub1endChar) && Character.isDigit(fsub2beginChar)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Null, badly sized, all-nines and all-zeros values become LocalDate.MAX, meaning open-ended.
	 * Otherwise the "yy" pattern reads the two-digit year into 2000–2099, and invalid text throws
	 * DateTimeParseException.
	 */
	protected static LocalDate convertStringToDate(String s) {
		if (s == null || s.length() != 6 || s.equals("999999") || s.equals("000000")) {
			return LocalDate.MAX;
		}
		DateTimeFormatter formatter     = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
		return LocalDate.parse(s, formatter);
	}

	/**
	 * Expects exactly twelve digits in month, day, year, hour, minute, second order, and throws
	 * DateTimeParseException otherwise.
	 */
	private static LocalDateTime convertStringToDateTime(String s) {
		DateTimeFormatter formatter          = DateTimeFormatter.ofPattern("MMddyyHHmmss", Locale.ENGLISH);
		return LocalDateTime.parse(s, formatter);
	}


	/**
	 * Returns a new map with only the entries whose value passes the predicate; Collectors.toMap
	 * throws NullPointerException if a kept value is null.
	 */
	static <K, V> Map<K, V> filterByValue(
		Map<K, V> map, Predicate<V> predicate) {
		return map
			.entrySet()
			.stream()
			.filter(entry -> predicate.test(entry.getValue()))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}


	/**
	 * Only the origin location type picks the branch: C pairs city codes, N pairs country codes in
	 * both orders, and any other type gives an empty list, so isLocationMatched then fails unless
	 * both types are empty.
	 */
	private static List<String> getMatchingStringList(Record2Footnote fn) {
		List<String> matchingList = new ArrayList<>();

		switch (fn.getOriginLocationType()) {
			case "C":
				String cityMatch = fn.getOriginCityCode().concat(fn.getDestinationCityCode());
				matchingList.add(cityMatch);
				String reverseCityMatch = fn.getDestinationCityCode().concat(fn.getOriginCityCode());
				matchingList.add(reverseCityMatch);
				break;
			case "N":
				String countryMatch2 = fn.getOriginCountryCode().concat(fn.getDestinationCountryCode());
				matchingList.add(countryMatch2);
				String reverseCountryMatch2 = fn.getDestinationCountryCode().concat(fn.getOriginCountryCode());
				matchingList.add(reverseCountryMatch2);
				break;
		}
		return matchingList;
	}

	/**
	 * Treats any line starting with "PIT" as a header and drops it.
	 */
	private static Function<String, Boolean> filterOutFareHeader() {
		return (Function<String, Boolean>) item -> !item.startsWith("PIT");
	}

	/**
	 * Set by doLink on the driver through setFootnoteRddObj, and null until doLink has run.
	 */
	private static JavaRDD<Record2Footnote> footnoteRddObj;



	public static JavaRDD<Record2Footnote> getFootnoteRddObj() {
		return footnoteRddObj;
	}

	public static void setFootnoteRddObj(JavaRDD<Record2Footnote> footnoteRddObj) {
		FareFootnoteLinkRDD2.footnoteRddObj = footnoteRddObj;
	}

}
