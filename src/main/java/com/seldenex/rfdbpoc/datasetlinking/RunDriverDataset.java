/*
 * Drives one linking run from settings in the faresAndRules resource bundle. main picks where the
 * Spark session comes from, reads the fares and rules text files into 50 partitions each and calls
 * run. run loads previously saved datasets or starts from empty ones, parses the text through the
 * input creator into fare, Record1, Record2 and Record3 datasets, and links them as of today. It
 * then either saves the result and the parsed inputs to the grid or writes the fare columns of the
 * result as CSV. The session, context and start time are static and shared by main and both run
 * methods.
 */
package com.seldenex.rfdbpoc.datasetlinking;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesUtils.GridDatasetHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunDriverDataset {

    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static {
        logger.info("Completed initializing logger");
    }

    /**
     * Loaded during class initialization; if the bundle is missing, getBundle throws
     * MissingResourceException and the class cannot be used.
     */
    private static ResourceBundle faresAndRulesProperties;
    static {
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
    }

    /**
     * Set when the class is initialized, so every logged duration is time elapsed since class
     * load, not since the step it reports.
     */
    private static LocalDateTime start = LocalDateTime.now();

    /**
     * Set by main or by the four-argument run. The two-argument run only reads them, so one of
     * those must run first.
     */
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    public static void main(String[] argv) {

        // Boolean.valueOf is true only for the text "true" in any letter case. Any other value
        // builds a session here instead of taking the grid one.
        if(Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {
            sparkSession = SparkObjects.sparkSession();
            sparkContext = SparkObjects.sparkContext();
        } else {
            // getOrCreate returns a session already active in this JVM if there is one; the app
            // name is this class's name.
            sparkSession = SparkSession.builder().appName(MethodHandles.lookup().lookupClass().getName()).getOrCreate();
            sparkContext = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());
        }
        String faresFilename = faresAndRulesProperties.getString("faresFilename");

        String rulesFilename = faresAndRulesProperties.getString("rulesFilename");

        faresAndRulesProperties.getString("outputDir");

        // textFile gives one row per line of the file.
        Dataset<String> faresStringDataset = sparkSession.read().textFile(faresFilename).repartition(50);
        Dataset<String> rulesStringDataset = sparkSession.read().textFile(rulesFilename).repartition(50);

        // The session is stopped only after run returns, because run's save or write is what makes
        // Spark evaluate the datasets.
        run(faresStringDataset, rulesStringDataset);
        sparkSession.stop();
    }

    /**
     * Uses the static session and context. The previous-data flag is read separately from the save
     * flag; when it is false, the previous datasets are empty and every input comes from the
     * current text.
     */
    public static void run(Dataset<String> currentFaresTextDataset,
                           Dataset<String> currentRulesTextDataset) {

        Dataset<PublishedFare> previousFaresDataset;
        Dataset<Record1> previousRecord1Dataset;
        Dataset<Record2> previousRecord2Dataset;
        Dataset<Record3> previousRecord3Dataset;

        if(Boolean.valueOf(faresAndRulesProperties.getString("readPreviousPojosFromGrid"))) {
            logger.info("about to start reading input from grid: " + Duration.between(start, LocalDateTime.now()).toString());

            previousFaresDataset = GridDatasetHelper.readDataset(sparkSession, PublishedFare.class);
            previousRecord1Dataset = GridDatasetHelper.readDataset(sparkSession, Record1.class);
            previousRecord2Dataset = GridDatasetHelper.readDataset(sparkSession, Record2.class);
            previousRecord3Dataset = GridDatasetHelper.readDataset(sparkSession, Record3.class);
        } else {
            previousFaresDataset = sparkSession.emptyDataset(Encoders.bean(PublishedFare.class));
            previousRecord1Dataset = sparkSession.emptyDataset(Encoders.bean(Record1.class));
            previousRecord2Dataset = sparkSession.emptyDataset(Encoders.bean(Record2.class));
            previousRecord3Dataset = sparkSession.emptyDataset(Encoders.bean(Record3.class));
        }

        // Today's date in the default time zone, passed to both the input creator and doLink so
        // both work against the same day.
        LocalDate linkAsOfDate = LocalDate.now();

        DatasetFaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new DatasetFaresAndRulesLinkingInputCreatorUsingPojo(previousFaresDataset,
                previousRecord1Dataset, previousRecord2Dataset, previousRecord3Dataset, currentFaresTextDataset, currentRulesTextDataset, linkAsOfDate);

        Dataset<Record1> record1Dataset = inputCreator.createRecord1Input();

        Dataset<Record2> record2Dataset = inputCreator.createRecord2Input();

        Dataset<Record3> record3Dataset = inputCreator.createRecord3Input();

        Dataset<PublishedFare> fareDataset = inputCreator.createFaresInput();

        DatasetOfPojosFareToRulesLinker driver = new DatasetOfPojosFareToRulesLinker(sparkSession, sparkContext,
                record1Dataset, record2Dataset, record3Dataset, fareDataset);

        // Lazy until a save or write below runs an action on it.
        Dataset<PublishedFareAndRules> resultMatch = driver.doLink(linkAsOfDate);
        // Saves the linked result first, then the four parsed input datasets, logging the elapsed
        // time after each group.
        if(Boolean.valueOf(faresAndRulesProperties.getString("savePojosToGrid"))) {
            GridDatasetHelper.saveDatasetToGrid(resultMatch, PublishedFareAndRules.class);
            logger.info("runtime duration save linked fares and rules to grid Dataset<PublishedFareAndRules>: " + Duration.between(start, LocalDateTime.now()).toString());

            //save the non-linked inputs to the grid as well
            GridDatasetHelper.saveDatasetToGrid(record1Dataset, Record1.class);
            GridDatasetHelper.saveDatasetToGrid(record2Dataset, Record2.class);
            GridDatasetHelper.saveDatasetToGrid(record3Dataset, Record3.class);
            GridDatasetHelper.saveDatasetToGrid(fareDataset, PublishedFare.class);
            logger.info("runtime duration save save non-linked input data to grid: " + Duration.between(start, LocalDateTime.now()).toString());

        } else {
            resultMatch.createOrReplaceTempView("results");
            // select fare.* expands the nested fare struct into its own columns, so record1 and
            // record2 are not written. The CSV gets a header row, and with the default save mode
            // the write fails if outputDir already exists.
            sparkSession.sql("select fare.* from results").write().option("header", true).csv(faresAndRulesProperties.getString("outputDir"));
            logger.info("runtime duration save linked data to file system: " + Duration.between(start, LocalDateTime.now()).toString());
        }

        logger.info("total runtime duration dataset: " + Duration.between(start, LocalDateTime.now()).toString());
    }
    /**
     * For callers that already own a session. It replaces the static session and context, always
     * starts from empty previous datasets, and returns the linked Dataset without saving or
     * writing it. Nothing beyond doLink's Record3 collection runs until the caller acts on the
     * result.
     */
    public static Dataset<PublishedFareAndRules> run(SparkSession sparkSess, JavaSparkContext sparkCtx, Dataset<String> currentFaresTextDataset,
                                                     Dataset<String> currentRulesTextDataset) {

        sparkSession = sparkSess;
        sparkContext = sparkCtx;
        Dataset<PublishedFare> previousFaresDataset;
        Dataset<Record1> previousRecord1Dataset;
        Dataset<Record2> previousRecord2Dataset;
        Dataset<Record3> previousRecord3Dataset;

        previousFaresDataset = sparkSession.emptyDataset(Encoders.bean(PublishedFare.class));
        previousRecord1Dataset = sparkSession.emptyDataset(Encoders.bean(Record1.class));
        previousRecord2Dataset = sparkSession.emptyDataset(Encoders.bean(Record2.class));
        previousRecord3Dataset = sparkSession.emptyDataset(Encoders.bean(Record3.class));


        LocalDate linkAsOfDate = LocalDate.now();

        DatasetFaresAndRulesLinkingInputCreatorUsingPojo inputCreator = new DatasetFaresAndRulesLinkingInputCreatorUsingPojo(previousFaresDataset,
                previousRecord1Dataset, previousRecord2Dataset, previousRecord3Dataset, currentFaresTextDataset, currentRulesTextDataset, linkAsOfDate);

        Dataset<Record1> record1Dataset = inputCreator.createRecord1Input();

        Dataset<Record2> record2Dataset = inputCreator.createRecord2Input();

        Dataset<Record3> record3Dataset = inputCreator.createRecord3Input();

        Dataset<PublishedFare> fareDataset = inputCreator.createFaresInput();

        DatasetOfPojosFareToRulesLinker driver = new DatasetOfPojosFareToRulesLinker(sparkSession, sparkContext,
                record1Dataset, record2Dataset, record3Dataset, fareDataset);

        return driver.doLink(linkAsOfDate);

    }
    /**
     * Stops the shared static session if an instance is ever finalized by the garbage collector.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
