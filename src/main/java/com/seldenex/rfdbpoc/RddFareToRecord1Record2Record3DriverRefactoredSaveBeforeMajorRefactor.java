/*
 * Links fixed-width fare text lines to their rule records with Spark, then filters the linked
 * fares by advance-purchase rules over a range of travel dates. The constructor checks the
 * indicator and loads the fare-to-rule tariff cross-reference. link chooses linking by indicator,
 * and only 'I' reaches doLink, which joins each fare to its Record1 line group, picks a matching
 * Record1 and Record2 and attaches Record3 records. Record2 and Record3 lines are collected on the
 * driver and broadcast as maps, while Record1 groups stay distributed for the join. Call the
 * constructor, then link, then either doAPLocationAndPerTravelDateRange overload on its non-null
 * result.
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
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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

public class RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor {
    /**
     * Static, so the logger is shared by the Spark lambdas without being part of any instance.
     */
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static {
        logger.info("Completed initializing logger");
    }


    private SparkSession sparkSession;
    private JavaSparkContext sparkContext;
    private char internationalOrDomesticIndicator; // Indicates which data ('I' or 'D') this driver will link
    private JavaRDD<String> fareXrefRdd;
    private JavaRDD<String> rulesRdd;
    private JavaRDD<String> faresRdd;


    /**
     * Stores the fare and rule line RDDs as given and derives only the cross-reference RDD, from
     * the file path via SparkHelper; no Spark job runs here because RDDs are lazy.
     */
    public RddFareToRecord1Record2Record3DriverRefactoredSaveBeforeMajorRefactor(
            JavaRDD<String> faresTextRdd,
            JavaRDD<String> rulesTextRdd,
            String fareTariffNumberToRuleTariffNumberXrefFilename,
            char internationalOrDomesticIndicator,
            SparkSession sparkSession,
            JavaSparkContext sparkContext
    )  throws RuntimeException {
        // The check is case-sensitive, so 'i' or 'd' is rejected the same as any other character.
        if (internationalOrDomesticIndicator != 'I' && internationalOrDomesticIndicator != 'D') {
            throw new RuntimeException("4th param must be either D or I");
        }
        // Both 'I' and 'D' are accepted, but only 'I' is linked for now.
        this.internationalOrDomesticIndicator = internationalOrDomesticIndicator;

        this.sparkSession = sparkSession;
        this.sparkContext = sparkContext;

        this.fareXrefRdd = (new SparkHelper()).getRddOfStrings(fareTariffNumberToRuleTariffNumberXrefFilename);
        this.rulesRdd = rulesTextRdd;
        this.faresRdd = faresTextRdd;
    }



    /**
     * Returns one PublishedFareAndRules per fare line that joins to a Record1 group and has a
     * matching Record1; the Record2 and Record3 parts are optional. Building the cross-reference,
     * Record2 and Record3 maps runs collect jobs at call time, while the returned RDD itself is
     * evaluated lazily.
     */
    private JavaRDD<PublishedFareAndRules> doLink(
            JavaRDD<String> fareXrefRdd,
            JavaRDD<String> rulesRdd,
            JavaRDD<String> faresRdd,
            LocalDate linkAsOfDate ) {
        // The mapper is captured by the closures below, which Spark ships to executors along with
        // it.
        LineMapper lm = new LineMapper();

        // fare tariff number -> rule tariff number cross-reference
        Map<Integer, Integer> fareToRuleXRef =  fareXrefRdd.map(
                (Function<String, FareToRuleCrossReference>)line -> {
                    // After collect, the map is built on the driver; if a fare tariff number
                    // appears more than once, the later entry in collected order wins, so no
                    // duplicate-key exception is raised.
                    return lm.mapFareToRuleCrossReference(line);
                }
        ).collect().stream().collect(Collectors.toMap(
                xref -> xref.getFareTariffNumber(),
                xref -> xref.getRuleTariffNumber(),
                (earlier, later) -> later
        ));

        // start building the actual record1Rdd
        JavaPairRDD<String, List<String>> record1PairRdd =
                rulesRdd.filter((Function<String, Boolean>)line -> {
                            // Record1 lines start with "1"; lines of 106 characters or fewer are
                            // dropped before any substring is taken.
                            return line.startsWith("1") && line.length() > 106;
                        }).groupBy(
                        (Function<String, String>)line ->  {
                            // The key must be laid out exactly like the fare key built further
                            // down: carrier, fare basis, rule number, then rule tariff with
                            // leading zeros removed by Integer.valueOf. For example carrier "NLD",
                            // basis "Y", rule "0001" and tariff "003" give "NLDY00013".
                            return line.substring(5, 8).trim() // NLD, ALL, etc ... carrier
                                    + line.substring(12, 20).trim()  // FareBasisDescription
                                    + line.substring(8, 12).trim()  // RuleNumber
                                    + Integer.valueOf(line.substring(2, 5).trim());   // ruleTariffNumber
                        }
                ).mapToPair(
                        (PairFunction<Tuple2<String, Iterable<String>>, String, List<String>>)t -> {
                            // Copies the grouped Iterable into a List so the value can be streamed
                            // more than once after the join.
                            List<String> strList = new ArrayList<>();
                            t._2.forEach(
                                    str -> strList.add(str)
                            );
                            return new Tuple2<String, List<String>>(
                                    t._1,
                                    strList
                            );
                        }
                );
        // end of building actual record1Rdd

        Broadcast<Map<String,List<String>>> record2MapbroadcastVar =
                sparkContext.broadcast(
                        rulesRdd.filter((Function<String, Boolean>)line -> {
                            // Keeps lines starting with "2" whose columns 12 to 15 read "005",
                            // keyed like Record1 but without the fare basis. Since groupBy yields
                            // unique keys, the toMap below needs no merge function.
                            return line.startsWith("2") && line.substring(12, 15).equals("005");
                        })
                .groupBy((Function<String, String>)line -> {
                    return line.substring(5, 8).trim()   // NLD, ALL, etc ... carrier
                            + line.substring(8, 12).trim()   // RuleNumber
                            + Integer.valueOf(line.substring(2, 5).trim());   // ruleTariffNumber
                })
                .map((Function<Tuple2<String, Iterable<String>>, Tuple2<String, List<String>>>)irs -> {
                    List<String> r2StrList = new ArrayList<>();
                    irs._2.forEach(
                            r2str -> r2StrList.add(r2str)
                    );

                    return new Tuple2<String, List<String>>(
                            irs._1,
                            r2StrList
                    );
                }).collect().stream().collect(Collectors.toMap(
                        t -> t._1,
                        t -> t._2
                )));

        // Keeps lines starting with "3" whose columns 2 to 5 read "005", parses them and groups
        // them by category number and table number; the whole map is broadcast so every task can
        // look up Record3 lists locally.
        Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar =
                sparkContext.broadcast(
                        rulesRdd.filter((Function<String, Boolean>)line -> {
                            return line.startsWith("3") && line.substring(2, 5).equals("005");
                        })
                                .map((Function<String, Record3>)line -> {
                                    return lm.mapRecord3(line);
                                })
                                .groupBy((Function<Record3, String>)r3 -> {
                                    return r3.getCategoryNumber() + r3.getTableNumber();
                                })
                                .map((Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>>)ir3 -> {
                                    List<Record3> r3List = new ArrayList<>();
                                    ir3._2.forEach(
                                            r3 -> r3List.add(r3)
                                    );

                                    return new Tuple2<String, List<Record3>>(
                                            ir3._1,
                                            r3List
                                    );
                                })
                                .collect()
                                .stream()
                                .collect(Collectors.toMap(
                                        t -> t._1,
                                        t -> t._2
                                )));

        // Fares flow through a keyed join with the Record1 groups, a re-key, a per-fare matching
        // step and a final filter.
        return
                faresRdd
                        .filter((Function<String, Boolean>)line -> {
                            // Lines starting with "PIT" are skipped before any column is parsed.
                            return !line.startsWith("PIT");
                        })
                        .mapToPair(
                        (PairFunction<String, String, String>)f -> {
                            // A fare tariff missing from the cross-reference leaves 0, so its key
                            // ends in "0" and can join only Record1 groups whose rule tariff is 0.
                            int ruleTariffNumber = 0;
                            // The first three columns must parse as an integer; anything else
                            // throws NumberFormatException and fails the task.
                            int tariffNumber = Integer.valueOf(f.substring(0, 3).trim());
                            if (fareToRuleXRef.containsKey(tariffNumber)) {
                                ruleTariffNumber = fareToRuleXRef.get(tariffNumber);
                            }

                            // Same field order as the Record1 key, so the inner join pairs each
                            // fare only with the Record1 lines sharing carrier, fare basis, rule
                            // number and rule tariff; fares with no such group disappear here.
                            return new Tuple2<String,String>(
                                f.substring(3, 6).trim()   // ruleCarrierCode
                                + f.substring(20, 28).trim()
                                + f.substring(40, 44).trim() // ruleNumber
                                + String.valueOf(ruleTariffNumber),
                                f  // fare string
                        );
                        })
                        .join(record1PairRdd).mapToPair(
                        // re-key by record2 key, keeping the fare string and its record1 lines as value
                        (PairFunction<Tuple2<String, Tuple2<String, List<String>>>, String, Tuple2<String, List<String>>>)t -> {
                            // The value kept is the fare string with its Record1 lines; the next
                            // step reads only this value and rebuilds its own Record2 key from the
                            // parsed fare.
                            String fareString = t._2._1;

                            int ruleTariffNumber = 0;
                            int tariffNumber = Integer.valueOf(fareString.substring(0, 3).trim());
                            if (fareToRuleXRef.containsKey(tariffNumber)) {
                                ruleTariffNumber = fareToRuleXRef.get(tariffNumber);
                            }

                            String record2Key = fareString.substring(3, 6).trim()   // ruleCarrierCode
                                    + fareString.substring(40, 44).trim() // ruleNumber
                                    + String.valueOf(ruleTariffNumber);  // ruleTariffNumber

                            return new Tuple2<String,
                                    Tuple2<String, List<String>>>(
                                        record2Key,
                                        t._2
                                    );
                            }
                        ).map(
                        (Function<Tuple2<String, Tuple2<String, List<String>>>, PublishedFareAndRules>)t -> {
                            // Every fare is parsed as an international fare, and the rule tariff
                            // is looked up again and stored on it because the Record2 key and the
                            // matching functions read it from the fare.
                            PublishedFare fare = lm.mapInternationalFare(t._2._1);
                            int ruleTariffNumber = 0;
                            int tariffNumber = fare.getTariffNumber();
                            if (fareToRuleXRef.containsKey(tariffNumber)) {
                                ruleTariffNumber = fareToRuleXRef.get(tariffNumber);
                            }
                            fare.setRuleTariffNumber(ruleTariffNumber);

                            // Each Record1 line is parsed and prepared, kept only if it matches
                            // the fare on linkAsOfDate, and the lowest sequence number among the
                            // matches is chosen.
                            Optional<Record1> record1Optional =
                                    t._2._2.stream()
                                            .map(r1s -> lm.mapRecord1(r1s))
                                            .map(r1 -> {
                                                // A failure while preparing a Record1 is logged and
                                                // the record still goes on to matching in whatever
                                                // state it reached.
                                                try {
                                                    r1.setFareLookupString(
                                                            r1.getCarrierCode()
                                                                    + r1.getFareClassCode()
                                                                    + r1.getRuleNumber()
                                                                    + r1.getRuleTarriffNumber()
                                                    );
                                                    r1.setupLocationAfterPropertiesSet();
                                                } catch (Exception e) {
                                                    // fall through;
                                                    logger.info(e.toString());
                                                }
                                                return r1;

                                            })
                                            .filter(r1 -> Record1ToFareMatchingFunctions.performMatching(fare, r1, linkAsOfDate))
                                            .min(Comparator.comparing(Record1::getSequenceNumber));

                            PublishedFareAndRules fr = new PublishedFareAndRules();
                            fr.setFare(fare);

                            // With no matching Record1 the result carries only the fare and is
                            // removed by the final filter.
                            if (record1Optional.isPresent()) {
                                fr.setRecord1(record1Optional.get());
                            }

                            // Must match the Record2 grouping key: carrier, rule number, then rule
                            // tariff, e.g. "NLD00013".
                            String record2Key = fare.getCarrierCode()
                                                + fare.getRuleNumber()
                                                + fare.getRuleTariffNumber()
                                                ;

                            List<String> r2List = record2MapbroadcastVar.getValue().get(record2Key);

                            // Record2 is searched only when a Record1 was chosen, since the
                            // matching takes the partly built result holding both fare and
                            // Record1.
                            if (r2List != null && r2List.size() > 0 && fr.getRecord1() != null) {

                                Optional<Record2> record2Optional =
                                     r2List.stream()
                                            .map(line -> lm.mapRecord2(line))
                                            .map(r2 -> {
                                                // A failed location setup is logged, and the lookup
                                                // string is still set afterwards so the record can
                                                // be matched.
                                                try {
                                                    r2.setupLocationAfterPropertiesSet();
                                                } catch (Exception e) {
                                                    // fall through;
                                                    logger.info(e.toString());

                                                }

                                                r2.setFareLookUpString(
                                                        r2.getCarrierCode()
                                                                + r2.getRuleNumber()
                                                                + r2.getRuleTariffNumber()
                                                );
                                                return r2;
                                            })
                                            .filter(r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, linkAsOfDate))
                                            .min(Comparator.comparing(Record2::getSequenceNumber));

                                if (record2Optional.isPresent()) {
                                    final Record2 rec2 = record2Optional.get();
                                    fr.setRecord2(rec2);

                                    // The Record3 list is picked from the broadcast map by the
                                    // matching function; a null result leaves the Record2's own
                                    // list as it was.
                                    List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2, record3MapbroadcastVar.getValue());
                                    if (rec3List != null) {
                                        rec2.setRecord3List(rec3List);
                                    }
                                }
                            }

                            return fr;
                        }
                ).filter((Function<PublishedFareAndRules, Boolean>)fr -> {
                        // Drops every fare for which no Record1 matched, so each result holds a
                        // Record1.
                        return fr.getRecord1() != null;
                });

    }

    /**
     * Links with the fare, rule and cross-reference RDDs held by this driver.
     */
    private JavaRDD<PublishedFareAndRules> linkInternational(LocalDate linkAsOfDate) {
        return doLink(fareXrefRdd, rulesRdd, faresRdd, linkAsOfDate);
    }

    public JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate) {


        // Only international linking is implemented; 'D' yields null.
        JavaRDD<PublishedFareAndRules> internationalFandRsparkRdd = null;
        // The indicator was fixed at construction, so a driver built with 'D' logs a message and
        // returns null here every time.
        if (internationalOrDomesticIndicator == 'I') {
            internationalFandRsparkRdd = linkInternational(linkAsOfDate);
        } else if (internationalOrDomesticIndicator == 'D') {
            logger.info("not implemented yet");
        }

        return internationalFandRsparkRdd;
    }




    /**
     * Pairs every day offset with every linked fare and keeps the pairs whose fare passes
     * advance-purchase rules for purchase today and travel that many days later; 3 offsets and 100
     * fares give 300 candidate pairs. The key of each kept pair is its day offset.
     */
    public JavaPairRDD<Integer, PublishedFareAndRules> doAPLocationAndPerTravelDateRange(
            JavaRDD<PublishedFareAndRules> linkedRdd, List<Integer> listIntegers) {
        LocalDateTime startAP = LocalDateTime.now();

        // Taken once on the driver, so all tasks share one purchase date even if they run after
        // midnight.
        LocalDate purchaseDate = LocalDate.now();

        JavaPairRDD<Integer, PublishedFareAndRules> apData =
                    sparkContext.parallelize(listIntegers)
                    .cartesian(linkedRdd)
                    .filter((Function<Tuple2<Integer,PublishedFareAndRules>, Boolean>)tfr -> {

                        int days = tfr._1;
                        LocalDate travelDate = purchaseDate.plusDays(days);
                        return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(
                                tfr._2,
                                purchaseDate,
                                travelDate
                        );
                    })
            ;

        // No Spark action runs in this method, so the duration covers only building the lazy plan,
        // not the filtering.
        logger.info("AP runtime duration: " + Duration.between(startAP, LocalDateTime.now()).toString());

        return apData;
    }

    /**
     * Same filtering as the other overload, but the day offset is dropped and each kept fare is
     * written as text, so a fare passing for several offsets is written once per offset.
     */
    public void doAPLocationAndPerTravelDateRange(
            JavaRDD<PublishedFareAndRules> linkedRdd,
            List<Integer> listIntegers,
            String outputCSVDirectory
    ) {
        LocalDateTime startAP = LocalDateTime.now();
        LocalDate purchaseDate = LocalDate.now();

        sparkContext.parallelize(listIntegers)
                .cartesian(linkedRdd)
                .filter((Function<Tuple2<Integer,PublishedFareAndRules>, Boolean>)tfr -> {
                    int days = tfr._1;
                    LocalDate travelDate = purchaseDate.plusDays(days);
                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(
                            tfr._2,
                            purchaseDate,
                            travelDate
                    );
                })
                .map((Function<Tuple2<Integer,PublishedFareAndRules>, PublishedFareAndRules>)tfr -> {
                    return tfr._2;
                })
                .saveAsTextFile(outputCSVDirectory);


        logger.info("AP runtime duration: " + Duration.between(startAP, LocalDateTime.now()).toString());
    }

    // clean up
    @Override
    protected void finalize() throws Throwable {
        // Only defers to Object.finalize; the driver holds no resources of its own to release
        // here.
        super.finalize();

    }
}
