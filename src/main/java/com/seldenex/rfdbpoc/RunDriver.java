/*
 * Runs one fares-and-rules linking job on Spark, with every setting taken from the faresAndRules
 * resource bundle. main loads the current and previous fares and rules text into RDDs and merges
 * each pair through FaresAndRulesLinkingInputCreator. The merged text goes to
 * RddOfStringsFareToRulesLinker, which links fares to rules as of today. Boolean flags then pick
 * one output for the linked records: an advance-purchase expansion, a test text format, the grid,
 * or plain text files plus the linker's inputs. Optional later steps write advance-purchase MFD
 * records and the unlinked record RDDs to the grid, and the shared Spark session is stopped last.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.DummyMFD;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesUtils.GridRddHelper;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RunDriver {

  /**
   * lookupClass() yields the enclosing class, so the logger is named after RunDriver without
   * repeating a class literal.
   */
  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  static {
    logger.info("Completed initializing logger");
  }

  private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
  /**
   * Set once when the class initializes, so every elapsed time logged below counts from class
   * load, not from the step before it.
   */
  private static LocalDateTime start = LocalDateTime.now();
  private static SparkSession sparkSession;
  private static JavaSparkContext sparkContext;

  public static void main(String[] argv) {

    sparkSession = SparkObjects.sparkSession();
    sparkContext = SparkObjects.sparkContext();

    String faresFilename = faresAndRulesProperties.getString("faresFilename");
    String rulesFilename = faresAndRulesProperties.getString("rulesFilename");
    String outputDir = faresAndRulesProperties.getString("outputDir");

    String previousFaresFilename = faresAndRulesProperties.getString("previousFaresFilename");
    String previousRulesFilename = faresAndRulesProperties.getString("previousRulesFilename");

    String faresInputSaveDir = faresAndRulesProperties.getString("faresInputSaveDir");
    String rulesInputSaveDir = faresAndRulesProperties.getString("rulesInputSaveDir");

    // The current fares and rules are spread over 50 partitions, while the previous-load RDDs
    // below keep whatever partitioning the helper gives them. The cacheRdd flag is reread for each
    // RDD. Boolean.valueOf is true only for "true" in any letter case, so any other text turns
    // caching off, and an absent key makes getString throw MissingResourceException.
    JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
    faresTextRdd = faresTextRdd.repartition(50);
    if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
      logger.info("caching faresTextRdd");
      faresTextRdd.cache();
    } else {
      logger.info("not caching faresTextRdd");
    }

    JavaRDD<String> rulesTextRdd = new SparkHelper().getRddOfStrings(rulesFilename);
    rulesTextRdd = rulesTextRdd.repartition(50);
    if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
      logger.info("caching rulesTextRdd");
      rulesTextRdd.cache();
    } else {
      logger.info("not caching rulesTextRdd");
    }

    JavaRDD<String> previousfaresTextRdd = new SparkHelper().getRddOfStrings(previousFaresFilename);
    if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
      logger.info("caching previousfaresTextRdd");
      previousfaresTextRdd.cache();
    } else {
      logger.info("not caching previousfaresTextRdd");
    }

    JavaRDD<String> previousRulesTextRdd = new SparkHelper().getRddOfStrings(previousRulesFilename);
    if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
      logger.info("caching previousRulesTextRdd");
      previousRulesTextRdd.cache();
    } else {
      logger.info("not caching previousRulesTextRdd");
    }

    FaresAndRulesLinkingInputCreator inputMerger = new FaresAndRulesLinkingInputCreator(previousfaresTextRdd,
                                                                                        previousRulesTextRdd,
                                                                                        faresTextRdd,
                                                                                        rulesTextRdd);
    JavaRDD<String> mergedFaresTextRdd = inputMerger.createFaresInput();
    JavaRDD<String> mergedRulesTextRdd = inputMerger.createRecord1Input();
    // The three record inputs become one rules RDD. union keeps duplicates and does not shuffle,
    // so the partitions run record 3, then record 2, then record 1.
    mergedRulesTextRdd = inputMerger.createRecord2Input().union(mergedRulesTextRdd);
    mergedRulesTextRdd = inputMerger.createRecord3Input().union(mergedRulesTextRdd);

    RddOfStringsFareToRulesLinker linkedFaresAndRules =
        new RddOfStringsFareToRulesLinker(mergedFaresTextRdd,
                                          mergedRulesTextRdd,
                                          'I', // International
                                          sparkSession,
                                          sparkContext);

    // The link date is the driver's current date, taken once when link is called.
    JavaRDD<PublishedFareAndRules> faresAndRulesRdd = linkedFaresAndRules.link(LocalDate.now());
    if (Boolean.valueOf(faresAndRulesProperties.getString("cacheRdd"))) {
      logger.info("caching faresAndRulesRdd");
      faresAndRulesRdd.cache();
    } else {
      logger.info("not caching faresAndRulesRdd");
    }

    // With the advance-purchase filter on, the day count must be three digits from 000 to 399. For
    // example, "030" gives the list 1 to 30 and "000" gives an empty list. A value that fails the
    // pattern, such as "30", makes this branch write nothing.
    if (Boolean.valueOf(faresAndRulesProperties.getString("useAdvancePurchaseFilter"))) {
      if (faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate")
              .matches("[0-3][0-9][0-9]")) {
        logger.info("filtering by AP dates");
        int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
        List<Integer> listIntegers = IntStream.rangeClosed(1, numberOfDays)
            .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        linkedFaresAndRules.doAPLocationAndPerTravelDateRange(faresAndRulesRdd, listIntegers)
            .saveAsTextFile(outputDir);
      }
    } else {
      // With the filter off, exactly one output below is written: the test format wins over the
      // grid, and the grid wins over the file system.
      if (Boolean.valueOf(faresAndRulesProperties.getString("testFormat"))) {
        faresAndRulesRdd.map((Function<PublishedFareAndRules, String> & Serializable) fr -> fr.formatForTest())
                .saveAsTextFile(outputDir);
      } else if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {
        // Only this branch puts the linked records on the grid; the unlinked records are saved
        // later under the same flag.
        GridRddHelper.saveToGrid(faresAndRulesRdd, GridRddHelper.getClassTag(PublishedFareAndRules.class));
        logger.info("done saving linked data to grid: " + Duration.between(start, LocalDateTime.now())
            .toString());
      } else {
        faresAndRulesRdd.saveAsTextFile(outputDir);
        // The file-system branch also saves the fare and rule inputs the linker holds, each to its
        // own directory from the bundle.
        linkedFaresAndRules.saveInputFaresToFileSystem(faresInputSaveDir);
        linkedFaresAndRules.saveInputRulesToFileSystem(rulesInputSaveDir);
        logger.info("done saving all data to file system: " + Duration.between(start, LocalDateTime.now())
            .toString());
      }
    }

    if (Boolean.valueOf(faresAndRulesProperties.getString("doAPMFD"))) {
      // Unlike the filter branch, this reads the day count with no pattern check, so a non-numeric
      // value throws NumberFormatException here.
      int numberOfDays = Integer.valueOf(faresAndRulesProperties.getString("APOutputNumberDaysFollowingStartDate"));
      List<Integer>
          listIntegers =
          IntStream.rangeClosed(1, numberOfDays).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
      JavaRDD<DummyMFD> mfds =
          linkedFaresAndRules.produceAdvancedPurchaseMFD(faresAndRulesRdd, listIntegers, faresTextRdd);
      // The suffix is appended with no separator, so an outputDir of "out/" gives "out/MFD" but
      // "out" gives "outMFD".
      mfds.saveAsTextFile(outputDir + "MFD");
      logger.info(
          "done running advanced purchase MFD: " + Duration.between(start, LocalDateTime.now()).toString());
    }

    // This runs whichever output branch was taken above, and the four unlinked RDDs come from the
    // linker's own state after link.
    if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {
      GridRddHelper.saveToGrid(linkedFaresAndRules.getRecord1Rdd(), GridRddHelper.getClassTag(Record1.class));
      GridRddHelper.saveToGrid(linkedFaresAndRules.getRecord2Rdd(), GridRddHelper.getClassTag(Record2.class));
      GridRddHelper.saveToGrid(linkedFaresAndRules.getRecord3Rdd(), GridRddHelper.getClassTag(Record3.class));
      GridRddHelper.saveToGrid(linkedFaresAndRules.getFareRdd(), GridRddHelper.getClassTag(PublishedFare.class));
      logger.info(
          "done saving unlinked pojos to grid: " + Duration.between(start, LocalDateTime.now()).toString());
    }
    sparkSession.stop();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    sparkSession.stop();
  }

}
