/*
 * Runs a standalone Spark job that reads previously saved linked fares and rules and turns them
 * into the key-based form of FareAndRulesModelOptimizedForGrid. It raises the fare amount by 100
 * for fares whose origin city is "DFW" and saves just those fares to the Grid. Fares from any
 * other origin are not written by this job.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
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
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadFileSystemSerializedInternationalFareAndRulesAndThenUpdateToGridWithModifiledValues {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;
    private static LocalDateTime start;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;
    
    static {
        logger.info("Completed initializing logger");
        
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
        start = LocalDateTime.now();
    }
    
    public static void main(String[] argv) {
        sparkSession = SparkObjects.sparkSession();
        sparkContext = SparkObjects.sparkContext();
        
        // This local start shadows the static one, so logged durations run from the start of main
        // rather than from class loading.
        LocalDateTime start = LocalDateTime.now();
    
        // objectFile reads Java-serialized objects from the directory, and the element type is not
        // checked here. The directory must therefore hold PublishedFareAndRules objects.
        JavaRDD<PublishedFareAndRules> faresAndRulesRdd = sparkContext.objectFile("outputDirlinkedObjects");

        faresAndRulesRdd = faresAndRulesRdd.repartition(50);
        
        logger.info("about to start creating link optimized RDDs: " +
                            Duration.between(start, LocalDateTime.now()).toString());
        FareAndRulesModelOptimizedForGrid om = new FareAndRulesModelOptimizedForGrid(faresAndRulesRdd);

        JavaRDD<InternationalFareWithRuleKeys>  updated = om.getLinkedFaresWithRuleKeys()
                .filter((Function<InternationalFareWithRuleKeys, Boolean> & Serializable) frwk -> frwk.getFare().getOriginCity().equals("DFW"))
                .map((Function<InternationalFareWithRuleKeys, InternationalFareWithRuleKeys> & Serializable) updatedFrwk -> {
                    // Changes the fare inside the record in place and returns the same object,
                    // adding 100 as a long to the existing amount.
                    updatedFrwk.getFare().setFareAmount(updatedFrwk.getFare().getFareAmount() + 100L);
                    return updatedFrwk;
                });


        GridRddHelper.saveToGrid(updated, GridRddHelper.getClassTag(InternationalFareWithRuleKeys.class));
        
        logger.info("done save to Grid Optimized For Grid Linked Fares and Rules objects: " +
                            Duration.between(start, LocalDateTime.now()).toString());

        logger.info("done reading PublishedFareAndRules from disk and then writing them all to Grid: " +
                            Duration.between(start, LocalDateTime.now()).toString());
        sparkSession.stop();
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
