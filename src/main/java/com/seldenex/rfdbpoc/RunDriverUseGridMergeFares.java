/*
 * Rebuilds the full fare set by merging the fares already held on the grid with freshly read fare
 * and rule text files, then writes the merged fares back to the grid or to text files. main reads
 * the two files named in the faresAndRules bundle and calls run. run reads the previous
 * PublishedFare objects from the grid, passes them with the current text to
 * FaresAndRulesLinkingInputCreatorUsingPojo, and stores the full merge. Saving to the grid first
 * connects to the space and clears PublishedFare entries, so the clear must come before the save.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesPreLinking.FaresAndRulesLinkingInputCreatorUsingPojo;
import com.aa.rpt.faresAndRulesUtils.GridRddHelper;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.j_spaces.core.client.SQLQuery;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.PairFunction;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * step 1: read full set of fares from grid that represent latest and previous loads (best guess as to what should be in the grid)
 * step 2: read latest fares and rules from file system (fares and rules)
 * step 3: merge currently read fares and rules with fares from step 1
 * step 4: save the merged fares to the grid or to the file system
 */
public class RunDriverUseGridMergeFares {

  private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  static {
    logger.info("Completed initializing logger");
    // Only the keys of the system properties are logged, not their values.
    logger.info("----------- System.properties -----------------");
    System.getProperties().keySet().stream()
        .forEach(t -> logger.info(String.format("key:%s", t.toString())));
    logger.info("----------- end System.properties -----------------");
  }

  private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

  static {
    logger.info("----------- faresAndRulesProperties -----------------");
    faresAndRulesProperties.keySet().stream()
        .forEach(t -> logger
            .info(String.format("key:%s, value:%s", t, faresAndRulesProperties.getString(t))));
    logger.info("----------- end faresAndRulesProperties -----------------");
  }

  private static GigaSpace gigaSpace;
  private static String outputDir = faresAndRulesProperties.getString("outputDir");
  private static LocalDateTime start = LocalDateTime.now();

  public static void main(String[] argv) {

    String faresFilename = faresAndRulesProperties.getString("faresFilename");
    String rulesFilename = faresAndRulesProperties.getString("rulesFilename");

    JavaRDD<String> faresTextRdd = new SparkHelper().getRddOfStrings(faresFilename);
    JavaRDD<String> rulesTextRdd = new SparkHelper().getRddOfStrings(rulesFilename);

    run(faresTextRdd, rulesTextRdd);
  }

  /**
   * @param currentFaresTextRdd Currently received untouched external fares input file to process
   * @param currentRulesTextRdd Currently received untouched external rules input file to process
   */
  public static void run(JavaRDD<String> currentFaresTextRdd, JavaRDD<String> currentRulesTextRdd) {
    logger.info("about to start reading input from grid: " + Duration.between(start, LocalDateTime.now()).toString());

    JavaRDD<PublishedFare> previousFaresRdd = null;
    // Only the fares come from the grid. The record RDDs are passed as null, so the creator
    // receives previous fares but no previous rules.
    JavaRDD<Record1> previousRecord1Rdd = null;
    JavaRDD<Record2> previousRecord2Rdd = null;
    JavaRDD<Record3> previousRecord3Rdd = null;
    JavaRDD<Record2Footnote> previousRecord2FootnoteRdd = null;
    JavaRDD<Record3Cat14> previousRecord3Cat14Rdd = null;

    previousFaresRdd = GridRddHelper.getGridRdd(GridRddHelper.getClassTag(PublishedFare.class));

    FaresAndRulesLinkingInputCreatorUsingPojo inputCreator =
        new FaresAndRulesLinkingInputCreatorUsingPojo(previousFaresRdd,
                previousRecord1Rdd,
                previousRecord2Rdd,
                previousRecord2FootnoteRdd,
                previousRecord3Rdd,
                previousRecord3Cat14Rdd,
                currentFaresTextRdd,
                currentRulesTextRdd);

    JavaRDD<PublishedFare> mergedFaresRdd = inputCreator.createFaresInputFullMerge();

    // count() runs a full Spark job over the merge just to log its size, and the save below
    // evaluates the RDD again.
    logger.info("Fully merged fare: " + mergedFaresRdd.count());

    logger.info("done creating input data and about to run linking process.");

    if (Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {
      // The grid connection is made only when saving to it, and gigaSpace stays null otherwise;
      // measureTimeClearQuery depends on it being set here first.
      UrlSpaceConfigurer urlSpaceConfigurer =
          new UrlSpaceConfigurer(
              "jini://grid-host.example:4242/*/FaresAndRules-space?locators=grid-host.example:4242");
      gigaSpace = new GigaSpaceConfigurer(urlSpaceConfigurer).create();

      // The clear must come before saveToGrid; reversed, it could remove the fares just written.
      measureTimeClearQuery();

      logger.info("about to save to Pojos to Grid: " + Duration.between(start, LocalDateTime.now()).toString());

      GridRddHelper.saveToGrid(mergedFaresRdd, GridRddHelper.getClassTag(PublishedFare.class));
      logger.info("done save to Grid InternationalFares: " + Duration.between(start, LocalDateTime.now()).toString());
    } else {
      mergedFaresRdd.saveAsTextFile(outputDir);
      logger.info("done save InternationalFares to file system: " + Duration.between(start, LocalDateTime.now()).toString());
    }
  }

  /**
   * Use Fare POJO, return PairFunction needed to key data by Pojo equality logic
   *
   * @return The pair function needed to construct the pair RDD
   */
  private static PairFunction<PublishedFareAndRules, String, PublishedFareAndRules> getPairFunctionForCat14() {
    // Keys each record by its trimmed carrier code, tariff number, trimmed fare class code and
    // link number, joined with no separator. For example, carrier " AB", tariff 7, class "Y " and
    // link 3 give "AB7Y3".
    return (PairFunction<PublishedFareAndRules, String, PublishedFareAndRules> & Serializable) f ->
        new Tuple2<>(f.getFare().getCarrierCode().trim() + f.getFare().getTariffNumber()
                         + f.getFare().getFareClassCode().trim() + f.getFare().getLinkNumber(),
                     f);
  }

  private static void measureTimeClearQuery() {
    logger.info("## Starting clear query");
    // This local start shadows the static one, so the logged duration covers the clear alone.
    LocalDateTime start = LocalDateTime.now();
    SQLQuery<PublishedFare> query = new SQLQuery<>(PublishedFare.class, null);
    gigaSpace.clear(query);
    logger.info("## Runtime duration for clear: " + Duration.between(start, LocalDateTime.now()).toString());
  }
}
