/*
 * Adds 100 to the fare amount of every InternationalFareWithRuleKeys record in the grid with
 * carrier AA and destination DFW, using Spark RDDs read from and saved back to the grid through
 * GridRddHelper. main gets the Spark session and context, builds a filtered and mapped RDD over
 * the grid objects, writes it back under the same class tag, then rereads the grid and logs the AA
 * LHR to DFW records as an after sample. Timings are logged before and after the save, and the
 * session is stopped at the end.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRulesOptimizedForGrid.InternationalFareWithRuleKeys;
import com.aa.rpt.faresAndRulesUtils.GridRddHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateInternationalFareWithRuleKeysUsingInsightEdgeSparkApi {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;

    static {
        logger.info("Completed initializing logger");
        // A missing "faresAndRules" bundle makes getBundle throw during class initialization,
        // before main starts.
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
    }

    public static void main(String[] argv) {
        LocalDateTime start = LocalDateTime.now();
        sparkSession = SparkObjects.sparkSession();
        sparkContext = SparkObjects.sparkContext();

        // Elements arrive as Object, hence the casts. The Serializable intersection cast lets the
        // lambdas be sent to executors. Every AA record ending in DFW is kept whatever its origin.
        JavaRDD<InternationalFareWithRuleKeys> internationalFareWithRuleKeysJavaRDD =
                GridRddHelper.getGridRdd(GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class))
                        .filter((Function<Object,Boolean> & Serializable)
                                fr -> ((InternationalFareWithRuleKeys)fr).getFare().getCarrierCode().equals("AA")
                                        && ((InternationalFareWithRuleKeys)fr).getFare().getDestinationCity().equals("DFW"))
                        .map((Function<Object,InternationalFareWithRuleKeys> & Serializable)
                                internationalFareAndRules -> {
                                    InternationalFareWithRuleKeys fr = (InternationalFareWithRuleKeys)internationalFareAndRules;
                                    // Only LHR-origin records are logged before the change, from
                                    // whichever executor runs the map.
                                    if (fr.getFare().getCarrierCode().equals("AA") &&
                                            fr.getFare().getOriginCity().equals("LHR") &&
                                            fr.getFare().getDestinationCity().equals("DFW"))
                                        logger.info(String.format("sample before update:  fare.carrierCode:%s," +
                                                        "fare.originCity:%s,fare.destinationCity:%s," +
                                                        "fare.originCityFareAmount:%d",fr.getFare().getCarrierCode(),
                                                fr.getFare().getOriginCity(), fr.getFare().getDestinationCity(),
                                                fr.getFare().getFareAmount()));
                                    // The amount is raised in place on the fare object and the
                                    // same record is returned, so 300 becomes 400.
                                    fr.getFare().setFareAmount(fr.getFare().getFareAmount() + 100L);
                                    return fr;
                                });

        // The map above is lazy, so this time covers mostly setup and RDD definition. The update
        // itself runs during the save below.
        logger.info("done updating, about to write back to grid: " + Duration.between(start, LocalDateTime.now()).toString());
        GridRddHelper.saveToGrid(internationalFareWithRuleKeysJavaRDD, GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class));

        // Measured from the same start, this time includes the evaluation of the filter and map
        // and the write to the grid.
        logger.info("done updating grid: " + Duration.between(start, LocalDateTime.now()).toString());

        // The grid is read again so the sample shows stored values rather than the objects
        // produced by the map.
        GridRddHelper.getGridRdd(GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class))
                .filter((Function<Object,Boolean> & Serializable) fr -> ((InternationalFareWithRuleKeys)fr).getFare().getCarrierCode().equals("AA")
                        && ((InternationalFareWithRuleKeys)fr).getFare().getOriginCity().equals("LHR")
                        && ((InternationalFareWithRuleKeys)fr).getFare().getDestinationCity().equals("DFW"))
                .foreach((VoidFunction<Object> & Serializable)  fr -> {
                    InternationalFareWithRuleKeys internationalFareAndRules1 = (InternationalFareWithRuleKeys)fr;
                    logger.info(String.format("sample after update:  fare.carrierCode:%s," +
                                    "fare.originCity:%s,fare.destinationCity:%s," +
                                    "fare.originCityFareAmount:%d",internationalFareAndRules1.getFare().getCarrierCode(),
                            internationalFareAndRules1.getFare().getOriginCity(), internationalFareAndRules1.getFare().getDestinationCity(),
                            internationalFareAndRules1.getFare().getFareAmount()));
                });
        sparkSession.stop();
    }

    /**
     * Stops the shared static session on finalization as well as at the end of main.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
