/*
 * Runs a standalone Spark job that copies six kinds of unlinked fare and rule objects straight to
 * the Grid without any transformation. Each kind was saved earlier as its own object file. Each
 * directory is read into its own RDD, and every RDD is passed to GridRddHelper.saveToGrid with a
 * ClassTag for its element type. Elapsed time since main started is logged before and after the
 * saves, and the Spark session is stopped at the end of main.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.Record1;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesUtils.GridRddHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//READ POJOS FROM Disk/HDFS

public class ReadFileSystemSerializedPojosThenWriteToGrid {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;
    private static LocalDateTime start;
    private static SparkSession sparkSession;
    private static JavaSparkContext sparkContext;
    
    static {
        logger.info("Completed initializing logger");
        // getBundle needs a faresAndRules resource bundle on the classpath and throws
        // MissingResourceException during class initialization when it is absent.
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
        start = LocalDateTime.now();
    }
    
    public static void main(String[] argv) {
        sparkSession = SparkObjects.sparkSession();
        sparkContext = SparkObjects.sparkContext();
        
        // Shadows the static start, so the logged durations are measured from entry to main.
        LocalDateTime start = LocalDateTime.now();
        
        // Load RDDs for Grid
        JavaRDD<PublishedFare> fareJavaRDD = sparkContext.objectFile("outputDirfares");
        // The directory names are relative paths. Each directory must hold objects of the type
        // declared on its left, since objectFile does not check element types.
        JavaRDD<Record1> record1JavaRDDRdd = sparkContext.objectFile("outputDirrecord1");
        JavaRDD<Record2> record2JavaRDDRdd = sparkContext.objectFile("outputDirrecord2");
        JavaRDD<Record3> record3JavaRDDRdd = sparkContext.objectFile("outputDirrecord3");
        JavaRDD<Record2Footnote> record2footnoteJavaRDD = sparkContext.objectFile("outputDirrecord2footnote");
        JavaRDD<Record3Cat14> record3Cat14JavaRDD = sparkContext.objectFile("outputDirrecord3cat14");
        
        logger.info("about to start loading unlinked/pojos data to Grid: " +
                            Duration.between(start, LocalDateTime.now()).toString());
        
        // Put each RDD to the Grid, one at a time
        GridRddHelper.saveToGrid(fareJavaRDD,
                                 GridRddHelper.getClassTag(PublishedFare.class));
        
        // The ClassTag passed with each RDD must name that RDD's element type.
        GridRddHelper.saveToGrid(record1JavaRDDRdd,
                                 GridRddHelper.getClassTag(Record1.class));
        
        GridRddHelper.saveToGrid(record2JavaRDDRdd,
                                 GridRddHelper.getClassTag(Record2.class));
        
        GridRddHelper.saveToGrid(record3JavaRDDRdd,
                                 GridRddHelper.getClassTag(Record3.class));
        
        GridRddHelper.saveToGrid(record2footnoteJavaRDD,
                                 GridRddHelper.getClassTag(Record2Footnote.class));
        
        GridRddHelper.saveToGrid(record3Cat14JavaRDD,
                                 GridRddHelper.getClassTag(Record3Cat14.class));
        
        logger.info("done loading unlinked/pojos data to Grid: " +
                            Duration.between(start, LocalDateTime.now()).toString());
        sparkSession.stop();
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sparkSession.stop();
    }
}
