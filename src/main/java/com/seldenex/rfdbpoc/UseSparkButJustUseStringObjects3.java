/*
 * Spark batch job that links published fares to the Record1, Record2 and Record3 rule lines that
 * apply to them and writes the linked results as text. Fare and rule files are read as raw
 * fixed-width strings, and string keys are cut from fixed character positions. The fare-to-rule
 * tariff cross-reference, the Record2 groups and the Record3 groups are collected to the driver as
 * maps; the last two are broadcast to the executors. Fares are inner-joined with grouped Record1
 * lines, then matched in memory against the broadcast Record2 and Record3 data. Static
 * initialization creates the session and context before main runs.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.FareToRuleCrossReference;
import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.Record1ToFareMatchingFunctions;
import com.aa.rpt.faresAndRulesLinking.Record2ToFareAndRecord1MatchingFunctions;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class UseSparkButJustUseStringObjects3 {
    /**
     * Supplies the input and output file names read at the start of main; a missing key makes
     * getString throw before any Spark work starts.
     */
    private static ResourceBundle faresAndRulesProperties
            = ResourceBundle.getBundle("faresAndRules");

    private static Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static SparkSession sparkSession;

    private static JavaSparkContext sparkContext;

    /**
     * Despite the field name, the pattern has a four-digit year, so today formats as eight digits.
     */
    private static DateTimeFormatter yyMMddFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    static {
        logger.info("Completed initializing logger");

        // getOrCreate returns an already active session if one exists; the app name comes from
        // this class.
        sparkSession  = SparkSession.builder()
                .appName(MethodHandles.lookup().lookupClass().getName())
                .getOrCreate();

        sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
    }

    public static void main(String[] args) throws Exception {
        final String faresFilename = faresAndRulesProperties.getString("faresFilename");
        final String rulesFilename = faresAndRulesProperties.getString("rulesFilename");
        final String fareTariffNumberToRuleTariffNumberXrefFilename = faresAndRulesProperties.getString
                ("internationalFareTariffNumberToRuleTariffNumberXrefFilename");
        final String outputFilename = faresAndRulesProperties.getString("outputFilename");

        LocalDateTime start = LocalDateTime.now();

        LineMapper lm = new LineMapper();

        // Formatting today and parsing it back with the same pattern gives today's date. This
        // value is captured by the Record1 matching closure.
        final LocalDate date = LocalDate.parse(LocalDate.now().format(yyMMddFormatter), yyMMddFormatter);

        // The cross-reference is collected to the driver and captured in closures, so each task
        // gets a serialized copy. When a fare tariff number repeats, the later entry wins.
        final Map<Integer, Integer> fareToRuleXRef =
                sparkSession.read().textFile(fareTariffNumberToRuleTariffNumberXrefFilename)
                        .javaRDD()
                        .map((Function<String, FareToRuleCrossReference>)
                                input -> lm.mapFareToRuleCrossReference(input))
                        .collect().stream()
                        .collect(Collectors.toMap(xref -> xref.getFareTariffNumber(),
                                xref -> xref.getRuleTariffNumber(), (earlier, later) -> later));

        JavaPairRDD<String, List<String>> record1PairRdd = sparkSession.read()
            .textFile(rulesFilename)
            .javaRDD()
            .filter((Function<String, Boolean>) line -> {
                // Only Record1 lines longer than 106 characters are kept, so the fixed-position
                // substrings below are within range.
                return line.startsWith("1") && line.length() > 106;
            })
            .groupBy((Function<String, String>) line -> {
                // The key concatenates trimmed fields with no separators, in the same order as the
                // fare join key. Integer.valueOf drops leading zeros, so a tariff field "005" adds
                // "5", matching String.valueOf on the fare side.
                return line.substring(5, 8).trim()
                        + line.substring(12, 20).trim() + line.substring(8, 12).trim() +
                        Integer.valueOf(line.substring(2, 5).trim());
            })
            .mapToPair((PairFunction<Tuple2<String, Iterable<String>>, String, List<String>>) t -> {
                // Copies the grouped Iterable into a List so each key holds its full set of
                // Record1 lines for the join.
                List<String> strList = new ArrayList<>();
                t._2().forEach((str) -> {
                    strList.add(str);
                });

                return new Tuple2<>(t._1(), strList);
            });

        // groupBy yields one entry per key, so Collectors.toMap meets no duplicate key here. The
        // whole map is collected to the driver and then broadcast, so it must fit in memory.
        Broadcast<Map<String, List<String>>> record2MapbroadcastVar = sparkContext
                .broadcast(sparkSession.read()
                .textFile(rulesFilename)
                .javaRDD()
                .filter((Function<String, Boolean>)
                        input -> input.startsWith("2") && input.substring(12, 15).equals("005"))
                .groupBy((Function<String, String>) input -> {
                    // Same key layout as the fare's Record2 key, carrier, rule and rule tariff,
                    // with leading zeros dropped from the tariff.
                    return input.substring(5, 8).trim() + input.substring(8, 12).trim()
                            + Integer.valueOf(input.substring(2, 5).trim());
                })
                .map((Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>>)
                        input -> {
                    List<String> r2StrList = new ArrayList<>();
                    input._2().forEach((r2str) -> {
                        r2StrList.add(r2str);
                    });
                    return new Tuple2<>(input._1(), r2StrList);
                })
                .collect()
                .stream()
                .collect(Collectors.toMap(t -> t._1(), t -> t._2())));

        // Record3 lines are parsed on the executors before grouping; each table's list is keyed by
        // category number followed by table number.
        Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = sparkContext
                .broadcast(sparkSession.read()
                .textFile(rulesFilename)
                .javaRDD()
                .filter((Function<String, Boolean>)
                        input -> input.startsWith("3") && input.substring(2, 5).equals("005"))
                .map((Function<String, Record3>)
                        input -> lm.mapRecord3(input))
                .groupBy((Function<Record3, String>) input ->
                                        input.getCategoryNumber() + input.getTableNumber())
                .map((Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>>)
                        input -> {
                    List<Record3> r3List = new ArrayList<>();
                    input._2().forEach((r3) -> {
                        r3List.add(r3);
                    });
                    return new Tuple2<>(input._1(), r3List);
                })
                .collect()
                .stream()
                .collect(Collectors.toMap(r3TMap -> r3TMap._1(), r3TList -> r3TList._2())));

        sparkSession.read().textFile(faresFilename)
            .javaRDD()
            .filter((Function<String, Boolean>) input -> !input.startsWith("PIT"))
            .mapToPair((PairFunction<String, String, String>) fareLine -> {
                // A tariff missing from the cross-reference leaves the rule tariff at 0, so the
                // key ends in "0" and joins only Record1 groups whose tariff field parses to 0.
                int ruleTariffNumber = 0;
                int tariffNumber = Integer.valueOf(fareLine.substring(0, 3).trim());
                if (fareToRuleXRef.containsKey(tariffNumber)) {
                    ruleTariffNumber =  fareToRuleXRef.get(tariffNumber);
                }

                return new Tuple2<>(fareLine.substring(3, 6).trim()
                        + fareLine.substring(20, 28).trim()
                        + fareLine.substring(40, 44).trim()
                        + String.valueOf(ruleTariffNumber), fareLine);
            })
            .join(record1PairRdd)
            .mapToPair((PairFunction<Tuple2<String, Tuple2<String, List<String>>>, String, Tuple2<String, List<String>>>)
                input -> {
                // The join result does not carry the rule tariff, so it is looked up again from
                // the fare line.
                String fareString = input._2()._1();
                int ruleTariffNumber = 0;
                int tariffNumber = Integer.valueOf(fareString.substring(0, 3).trim());
                if (fareToRuleXRef.containsKey(tariffNumber)) {
                    ruleTariffNumber =  fareToRuleXRef.get(tariffNumber);
                }

                String record2Key = fareString.substring(3, 6).trim()
                    + fareString.substring(40, 44).trim()
                    + String.valueOf(ruleTariffNumber);

                return new Tuple2<>(record2Key, new Tuple2<>(fareString, input._2()._2()));
            })
                .map((Function<Tuple2<String, Tuple2<String, List<String>>>, PublishedFareAndRules>)
                        input -> {
                    // The stored rule tariff is read back by getRuleTariffNumber when the Record2
                    // key is built further down.
                    PublishedFare fare = lm.mapInternationalFare(input._2()._1());
                    int ruleTariffNumber = 0;
                    int tariffNumber = fare.getTariffNumber();
                    if (fareToRuleXRef.containsKey(tariffNumber)) {
                        ruleTariffNumber =  fareToRuleXRef.get(tariffNumber);
                    }
                    fare.setRuleTariffNumber(ruleTariffNumber);
                    // Each candidate line is parsed and prepared. A failure in setup is only
                    // logged, and the record still goes on to matching. Among the matches, the
                    // lowest sequence number wins.
                    Optional<Record1> record1Optional = input._2()._2().stream()
                            .map(r1s -> lm.mapRecord1(r1s))
                            .map(r1 -> {
                                try {
                                    r1.setFareLookupString(r1.getCarrierCode()
                                            + r1.getFareClassCode() + r1.getRuleNumber()
                                            + r1.getRuleTarriffNumber());
                                    r1.setupLocationAfterPropertiesSet();
                                } catch (Exception e) {
                                    logger.info(e.toString());
                                }
                            return r1;
                            })
                                    .filter(r1 -> Record1ToFareMatchingFunctions.performMatching(fare, r1, date))
                                    .min(Comparator.comparing(Record1::getSequenceNumber));

                    // Fares with no matching Record1 are still built here but are removed by the
                    // final filter.
                    PublishedFareAndRules fr = new PublishedFareAndRules();
                    fr.setFare(fare);
                    if (record1Optional.isPresent()) {
                        fr.setRecord1(record1Optional.get());
                    }
                    // This key must give the same text as the substring key of the Record2 map;
                    // for example, a rule tariff of 5 adds "5".
                    String record2Key = fare.getCarrierCode()
                            + fare.getRuleNumber()
                            + fare.getRuleTariffNumber();

                    List<String> r2List = record2MapbroadcastVar.getValue().get(record2Key);
                    // Record2 lookup is only tried when a Record1 was chosen, because the Record2
                    // matching reads the fare together with its Record1.
                    if (r2List != null && r2List.size() > 0 && fr.getRecord1() != null) {
                        Optional<Record2> record2Optional =
                                r2List.stream().map(line -> lm.mapRecord2(line))
                            .map(r2 -> {
                                try {
                                    r2.setupLocationAfterPropertiesSet();
                                } catch (Exception e) {
                                    logger.info(e.toString());
                                }
                                // The lookup string is set after location setup, so it is set even
                                // when setup threw.
                                r2.setFareLookUpString(r2.getCarrierCode()
                                        + r2.getRuleNumber()
                                        + r2.getRuleTariffNumber());
                                return r2;
                            })
                            .filter(r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2,
                                    LocalDate.now())).min(Comparator.comparing(Record2::getSequenceNumber));
                        if (record2Optional.isPresent()) {
                            Record2 rec2 = record2Optional.get();
                            fr.setRecord2(rec2);
                            // The Record3 tables are chosen from the broadcast map by the matched
                            // Record2; a null result leaves the Record2 without a list.
                            List<Record3> rec3List =
                                    Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2,
                                            record3MapbroadcastVar.getValue());
                            if (rec3List != null) {
                                rec2.setRecord3List(rec3List);
                            }
                        }
                    }

                    return fr;
                })
            .filter((Function<PublishedFareAndRules, Boolean>) input -> input.getRecord1() != null)
                .saveAsTextFile(outputFilename);

        // Stopped only after the save action has run, since all the transformations above are lazy
        // until that point.
        sparkSession.stop();

        // Measures from the time taken before the cross-reference was read, so it covers every
        // Spark stage.
        logger.info("runtime duration: "
                +  Duration.between(start, LocalDateTime.now()).toString());
    }
}
