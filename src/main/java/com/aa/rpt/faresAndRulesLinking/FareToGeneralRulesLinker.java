/*
 * Links each published fare to one Record1, at most one Record2 and that Record2's Record3 list as
 * Spark RDD work, then derives advance-purchase views of a linked RDD. Fares are inner-joined with
 * Record1 groups by a concatenated lookup string. Record2 and Record3 are grouped, collected to
 * the driver and broadcast as maps, so each joined fare can probe them locally. link must run
 * before getLinkedFaresAndRules returns anything but null. The advance-purchase methods pair a
 * list of day offsets with linked fares, using the driver's current date as purchase date, and
 * then filter, write out, or reduce them to the cheapest fare per market, fare-class letter and
 * offset.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.FareRuleNumberToRuleTariffNumberXRef;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesPostLinking.AdvancedPurchase;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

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
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Links PublishedFare's to GeneralRulesTable records (Record1,Record2,Record3). Each PublishedFare
 * needs to be matched to the correct General Rules.  Link them.
 */
public class FareToGeneralRulesLinker {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Inputs supplied at construction and passed unchanged to doLink whenever link runs.
     */
    private JavaRDD<Record1> record1Rdd;
    private JavaRDD<Record2> record2Rdd;
    private JavaRDD<Record3> record3Rdd;
    private JavaRDD<PublishedFare> faresRdd;
    /**
     * Null until link runs; each call to link replaces it with a new, lazily evaluated RDD.
     */
    private JavaRDD<PublishedFareAndRules> linkedFaresAndRules;

    static {
        logger.info("Completed initializing logger");
    }

    public FareToGeneralRulesLinker(JavaRDD<PublishedFare> faresRdd, JavaRDD<Record1> record1Rdd,
                             JavaRDD<Record2> record2Rdd, JavaRDD<Record3> record3Rdd)
            throws RuntimeException {
        this.record1Rdd = record1Rdd;
        this.record2Rdd = record2Rdd;
        this.record3Rdd = record3Rdd;
        this.faresRdd = faresRdd;
    }

    /**
     * Builds the linking lineage: the fare join and matching run only when an action is applied to
     * the result, but the Record2 and Record3 collects below execute immediately on the driver.
     */
    private JavaRDD<PublishedFareAndRules> doLink(JavaRDD<Record1> record1Rdd,
                                                  JavaRDD<Record2> record2Rdd,
                                                  JavaRDD<Record3> record3Rdd,
                                                  JavaRDD<PublishedFare> faresRdd,
                                                  LocalDate linkAsOfDate) {
        // Record1 rows sharing a fare lookup string become one list, so each fare later joins with
        // all of its candidates at once.
        JavaPairRDD<String, List<Record1>> record1PairRdd = record1Rdd.groupBy((Function<Record1, String> & Serializable) record1 -> record1.getFareLookupString())
                .mapToPair(convertIterableToRddPairOfListRecord1());

        // Record2 groups, keyed by carrier, rule number and rule tariff number, are collected into
        // a driver map and broadcast. groupBy yields distinct keys, so toMap never meets a
        // duplicate, but the whole table must fit in driver and executor memory.
        Broadcast<Map<String, List<Record2>>> record2MapbroadcastVar = SparkObjects.sparkContext().broadcast(
                record2Rdd.groupBy(getRecord2Key())
                        .map(convertIterableRecord2ToMapOfListRecord2())
                        .collect()
                        .stream().collect(Collectors.toMap(
                                tStringListR2 -> tStringListR2._1, tStringListR2 -> tStringListR2._2)));
        // Record3 is broadcast the same way, keyed by category number concatenated with table
        // number.
        Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar = SparkObjects.sparkContext().broadcast(
                record3Rdd.groupBy(getRecord3Key())
                        .map(convertIterableRecord3ToListRecord3())
                        .collect()
                        .stream().collect(Collectors.toMap(
                                tStringListR3 -> tStringListR3._1, tStringListR3 -> tStringListR3._2)));
        // Inner join: a fare whose key matches no Record1 lookup string is dropped here and never
        // reaches the output.
        JavaPairRDD<String, Tuple2<PublishedFare, List<Record1>>> faresJoinedWithRecord1 =
                faresRdd.mapToPair(createJavaPairRDDofRecord1KeyWithFare()).join(record1PairRdd);
        JavaPairRDD<String, Tuple2<PublishedFare, List<Record1>>> rec2KeyWithFareAndListOfRecord1 =
                faresJoinedWithRecord1.mapToPair(createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1());

        // Fares whose Record1 candidates all fail matching come back without a Record1 and are
        // removed, so every output row carries a Record1.
        linkedFaresAndRules = rec2KeyWithFareAndListOfRecord1
                .map(linkFareToRecord1Record2Record3(linkAsOfDate, record2MapbroadcastVar, record3MapbroadcastVar))
                .filter((Function<PublishedFareAndRules, Boolean> & Serializable) fr -> fr.getRecord1() != null);

        return linkedFaresAndRules;
    }

    private Function<Tuple2<String, Tuple2<PublishedFare, List<Record1>>>, PublishedFareAndRules> linkFareToRecord1Record2Record3(
            LocalDate linkAsOfDate,
            Broadcast<Map<String, List<Record2>>> record2MapbroadcastVar,
            Broadcast<Map<String, List<Record3>>> record3MapbroadcastVar) {
        // Among the joined Record1 candidates, the one that passes performMatching with the lowest
        // sequence number wins; for example, passing rows with sequence numbers 300 and 150 yield
        // the 150 row.
        return (Function<Tuple2<String, Tuple2<PublishedFare, List<Record1>>>, PublishedFareAndRules> & Serializable) fareWithR1List -> {
            PublishedFare fare = fareWithR1List._2._1;
            Optional<Record1> record1Optional =
                    fareWithR1List._2._2
                            .stream().filter(r1 -> Record1ToFareMatchingFunctions.performMatching(fare, r1, linkAsOfDate))
                            .min(Comparator.comparing(Record1::getSequenceNumber));

            // Checked for every fare, matched or not: a null date or time, or a date not exactly
            // six characters long, throws and fails the task and so the Spark job.
            if (fare.getFareSubscriptionDate() == null ||
                    fare.getFareSubscriptionTime() == null ||
                    fare.getFareSubscriptionDate().length() != 6) {
                throw new RuntimeException("header info not properly initialized, exiting");
            }
            PublishedFareAndRules fr = new PublishedFareAndRules();
            fr.setFareFileHeaderDate(fare.getFareSubscriptionDate());
            fr.setFareFileHeaderTime(fare.getFareSubscriptionTime());
            fr.setFare(fare);
            if (record1Optional.isPresent()) {
                fr.setRecord1(record1Optional.get());
            }
            // Recomputed from the fare, not taken from the tuple key. Record2 is looked up only
            // when a Record1 was found, and an absent key or empty list leaves Record2 unset.
            String record2Key = fare.getCarrierCode() + fare.getRuleNumber() + fare.getRuleTariffNumber();
            List<Record2> r2List = record2MapbroadcastVar.getValue().get(record2Key);
            if (r2List != null && r2List.size() > 0 && fr.getRecord1() != null) {
                // Record2 matching receives fr with its Record1 already set; again the lowest
                // sequence number among passing rows wins.
                Optional<Record2> record2Optional = r2List.stream()
                        .filter(r2 -> Record2ToFareAndRecord1MatchingFunctions.performMatching(fr, r2, linkAsOfDate))
                        .min(Comparator.comparing(Record2::getSequenceNumber));
                if (record2Optional.isPresent()) {
                    Record2 rec2 = record2Optional.get();
                    fr.setRecord2(rec2);
                    // The chosen Record2 receives its Record3 list from the broadcast map; when
                    // the lookup returns null the Record2's list is left untouched.
                    List<Record3> rec3List = Record2ToFareAndRecord1MatchingFunctions.getMatchedRecord3List(rec2,
                            record3MapbroadcastVar.getValue());
                    if (rec3List != null) {
                        rec2.setRecord3List(rec3List);
                    }
                }
            }
            return fr;
        };
    }

    /**
     * Rekeys joined rows by carrier, rule number and rule tariff number, the same concatenation
     * order as getRecord2Key, keeping the fare and its Record1 candidates as the value.
     */
    private PairFunction<Tuple2<String, Tuple2<PublishedFare, List<Record1>>>, String, Tuple2<PublishedFare, List<Record1>>> createJavaPairRDDofRecord2KeyWithFareAndListOfRecord1() {
        return (PairFunction<Tuple2<String, Tuple2<PublishedFare, List<Record1>>>, String, Tuple2<PublishedFare, List<Record1>>> & Serializable) frsp -> {
            PublishedFare f = frsp._2._1;
            int ruleTariffNumber = f.getRuleTariffNumber();
            String record2Key = f.getCarrierCode() + f.getRuleNumber() + ruleTariffNumber;
            return new Tuple2<>(record2Key, frsp._2);
        };
    }

    /**
     * Key is carrier, fare class code, rule number and rule tariff number concatenated with no
     * separator; a fare joins only Record1 groups whose fare lookup string equals it exactly.
     */
    private PairFunction<PublishedFare, String, PublishedFare> createJavaPairRDDofRecord1KeyWithFare() {
        return (PairFunction<PublishedFare, String, PublishedFare> & Serializable) f -> {
            FareRuleNumberToRuleTariffNumberXRef
                    .getRuleTariffNumber(Integer.valueOf(f.getTariffNumber()));
            return new Tuple2<>(f.getCarrierCode() + f.getFareClassCode() + f.getRuleNumber() + f.getRuleTariffNumber(),
                    f);
        };
    }

    /**
     * Category number and table number are concatenated with no separator to form the broadcast
     * Record3 map key.
     */
    private Function<Record3, String> getRecord3Key() {
        return (Function<Record3, String> & Serializable) r3 -> r3.getCategoryNumber() + r3.getTableNumber();
    }

    /**
     * Copies the grouped Iterable into an ArrayList so the map value is a plain, reusable List.
     */
    private Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>> convertIterableRecord3ToListRecord3() {
        return (Function<Tuple2<String, Iterable<Record3>>, Tuple2<String, List<Record3>>> & Serializable) ir3 -> {
            List<Record3> r3List = new ArrayList<Record3>();
            ir3._2.forEach(r3 -> r3List.add(r3));
            return new Tuple2<>(ir3._1, r3List);
        };
    }

    private Function<Record2, String> getRecord2Key() {
        return (Function<Record2, String> & Serializable) r2 -> r2.getCarrierCode()
                + r2.getRuleNumber()
                + r2.getRuleTariffNumber();
    }

    /**
     * Same Iterable-to-ArrayList copy for Record1 groups, kept as a pair RDD so it can be joined.
     */
    private PairFunction<Tuple2<String, Iterable<Record1>>, String, List<Record1>> convertIterableToRddPairOfListRecord1() {
        return (PairFunction<Tuple2<String, Iterable<Record1>>, String, List<Record1>> & Serializable) t -> {
            List<Record1> r1List = new ArrayList<Record1>();
            t._2.forEach(r1 -> r1List.add(r1));
            return new Tuple2<>(t._1, r1List);
        };
    }

    /**
     * Same copy for Record2 groups before they are collected into the broadcast map.
     */
    private Function<Tuple2<String, Iterable<Record2>>, Tuple2<String, List<Record2>>> convertIterableRecord2ToMapOfListRecord2() {
        return (Function<Tuple2<String, Iterable<Record2>>, Tuple2<String, List<Record2>>> & Serializable) irs -> {
            List<Record2> r2List = new ArrayList<Record2>();
            irs._2.forEach(r2 -> r2List.add(r2));
            return new Tuple2<>(irs._1, r2List);
        };
    }

    /**
     * Predicate that accepts text lines starting with the character 1 and longer than 106
     * characters.
     */
    private Function<String, Boolean> extractRecord1Data() {
        return (Function<String, Boolean> & Serializable) line -> line.startsWith("1")
                && line.length() > 106;
    }

    /**
     * Runs doLink with the constructor inputs and stores the result; linkAsOfDate is handed to
     * every Record1 and Record2 match.
     */
    public JavaRDD<PublishedFareAndRules> link(LocalDate linkAsOfDate) {
        return doLink(record1Rdd, record2Rdd, record3Rdd, faresRdd, linkAsOfDate);
    }

    /**
     * Pairs every day offset with every linked fare and keeps a pair when the fare's
     * advance-purchase rules allow buying today for travel that many days later. With offsets [7,
     * 14] and 3 fares, 6 pairs are tested, and a fare appears once per offset it passes.
     */
    public JavaPairRDD<Integer, PublishedFareAndRules> doAPLocationAndPerTravelDateRange(
            JavaRDD<PublishedFareAndRules> linkedRdd,
            List<Integer> listIntegers) {
        LocalDateTime startAP = LocalDateTime.now();
        // Taken once on the driver and captured by the closure, so every executor uses the same
        // purchase date.
        LocalDate purchaseDate = LocalDate.now();

        JavaPairRDD<Integer, PublishedFareAndRules> apData = SparkObjects.sparkContext().parallelize(listIntegers)
                .cartesian(linkedRdd)
                .filter((Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> &
                        Serializable)tfr -> {
                    int days = tfr._1;
                    LocalDate travelDate = purchaseDate.plusDays(days);
                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tfr._2, purchaseDate, travelDate);
                });

        // The returned RDD is lazy, so this measures only building the lineage, not the filtering
        // itself.
        logger.info("AP runtime duration: "
                + Duration.between(startAP, LocalDateTime.now()).toString());

        return apData;
    }

    /**
     * Restricts linked fares to markets present in changedFaresRdd, or keeps all of them when it
     * is empty, then for each market and fare-class first letter picks the cheapest fare per day
     * offset.
     */
    public JavaRDD<DummyMFD> produceAdvancedPurchaseMFD(
            JavaRDD<PublishedFareAndRules> linkedRdd,
            List<Integer> listIntegers,
            JavaRDD<PublishedFare> changedFaresRdd) {

        LocalDate purchaseDate = LocalDate.now();
        // Keys are origin city plus destination city; the value repeats the key and only presence
        // is tested.
        Broadcast<Map<String, String>> marketList = SparkObjects.sparkContext().broadcast(
                changedFaresRdd.groupBy((Function<PublishedFare, String> & Serializable)f-> f.getOriginCity() +
                                                                        f.getDestinationCity())
                .map((Function<Tuple2<String, Iterable<PublishedFare>>, Tuple2<String, String>> & Serializable)ft-> new Tuple2<>(ft._1,
                            ft._1))
                .collect()
                .stream().collect(Collectors.toMap(
                        tupleStringListString -> (tupleStringListString._1), tupleStringListString ->(tupleStringListString._2)
                )));

        int marketListSize = marketList.getValue().size();
        logger.info("marketList size:" + marketListSize);

        // Group key is origin, destination and the first character of the fare class code; an
        // empty fare class code makes charAt throw.
        JavaPairRDD<String,List<PublishedFareAndRules>> faresAndRulesByMarket = linkedRdd.filter((Function<PublishedFareAndRules, Boolean> & Serializable)
                fr-> (marketListSize==0 || marketList.getValue().get(fr.getFare().getOriginCity() +
                fr.getFare().getDestinationCity())!=null))
                .groupBy((Function<PublishedFareAndRules, String> &
                        Serializable)fr -> fr.getFare().getOriginCity()+
                        fr.getFare().getDestinationCity() +
                        fr.getFare().getFareClassCode().charAt(0))
                .mapToPair(
                        (PairFunction<Tuple2<String, Iterable<PublishedFareAndRules>>, String, List<PublishedFareAndRules>> & Serializable)frt->{
                            List<PublishedFareAndRules> listFR = StreamSupport.stream(frt._2.spliterator(), false)
                                    .collect(Collectors.toList());
                            return new Tuple2<>(frt._1,listFR);
                        });
        return faresAndRulesByMarket.map(
                (Function<Tuple2<String, List<PublishedFareAndRules>>, DummyMFD> & Serializable)frByMarket -> {
                    List<PublishedFareAndRules> listFaresAndRules = frByMarket._2;
                    DummyMFD mfd = new DummyMFD();
                    // Splitting relies on the last key character being the fare-class letter: key
                    // AAABBBQ gives class Q and market AAABBB.
                    mfd.setFareClass(frByMarket._1.charAt(frByMarket._1.length()-1));
                    mfd.setMarket(frByMarket._1.substring(0,frByMarket._1.length()-1));

                    // Keys of the result are the offsets, so a repeated value in listIntegers
                    // makes toMap throw IllegalStateException. Groups from groupBy are never
                    // empty, so each min call below finds a fare.
                    Map<Integer,PublishedFare> intsWithminFare = listIntegers.stream()
                            .map(i -> {
                                List<PublishedFareAndRules> apFR = listFaresAndRules.stream()
                                        .filter(fr -> {
                                            LocalDate travelDate = purchaseDate.plusDays(i);
                                            return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(fr, purchaseDate, travelDate);
                                        })
                                        .collect(Collectors.toList());
                                PublishedFare minFare;
                                // When no fare passes for this offset, the cheapest of the whole
                                // group is used, so every offset still gets a fare; for example,
                                // with amounts 120, 90 and 200 and only 120 passing, 120 is
                                // chosen, and with none passing, 90 is.
                                if(apFR.size() == 0) {
                                    //get min based on entire non-filtered list
                                    minFare = listFaresAndRules.stream().min(Comparator.comparing((PublishedFareAndRules fr)->fr.getFare().getFareAmount())).get().getFare();
                                }else {
                                    //get min based on the advanced purchase filtered list
                                    minFare = apFR.stream().min(Comparator.comparing((PublishedFareAndRules fr)->fr.getFare().getFareAmount())).get().getFare();
                                }
                                return new Tuple2<>(i,minFare);
                            }).collect(Collectors.toMap(tf->tf._1,tf->tf._2));
                    mfd.setQualifyingFares(intsWithminFare);
                    return mfd;
                });


    }


    /**
     * Runs the same offset-by-fare filter as the pair-returning overload, then drops the offset
     * and writes each kept fare's string form as text files under outputCSVDirectory.
     * saveAsTextFile fails if that directory already exists.
     */
    public void doAPLocationAndPerTravelDateRange(
            JavaRDD<PublishedFareAndRules> linkedRdd,
            List<Integer> listIntegers,
            String outputCSVDirectory) {
        LocalDateTime startAP = LocalDateTime.now();
        LocalDate purchaseDate = LocalDate.now();

        SparkObjects.sparkContext()
                .parallelize(listIntegers)
                .cartesian(linkedRdd)
                .filter((Function<Tuple2<Integer, PublishedFareAndRules>, Boolean> & Serializable)tfr -> {
                    int days = tfr._1;
                    LocalDate travelDate = purchaseDate.plusDays(days);
                    return AdvancedPurchase.filterFareAndRulesByAdvancedPurchaseRules(tfr._2, purchaseDate, travelDate);
                })
                .map((Function<Tuple2<Integer, PublishedFareAndRules>, PublishedFareAndRules> & Serializable)tfr->tfr._2)
                .saveAsTextFile(outputCSVDirectory);
        // saveAsTextFile is an action, so this duration includes the filtering and the write.
        logger.info("AP runtime duration: "
                + Duration.between(startAP, LocalDateTime.now()).toString());
    }


    public JavaRDD<Record1> getRecord1Rdd() {
        return record1Rdd;
    }

    public JavaRDD<Record2> getRecord2Rdd() {
        return record2Rdd;
    }

    public JavaRDD<Record3> getRecord3Rdd() {
        return record3Rdd;
    }

    public JavaRDD<PublishedFare> getFareRdd() {
        return faresRdd;
    }

    public JavaRDD<PublishedFareAndRules> getLinkedFaresAndRules() {
        return linkedFaresAndRules;
    }
}
