/*
 * Links fares to Record2Footnote and Record3Cat14 data for one carrier and one dom/int data set,
 * then writes the linked records as text. main reads five input files whose names come from the
 * faresAndRules bundle and whose directories come from the first argument. It merges main and sub
 * inputs through FaresAndRulesLinkingInputCreator and passes the results to FareFootnoteLinkRDD2
 * with today's date. isDateParmFit and convertStringToDate test a travel date against the date
 * fields of Record3Cat14 entries.
 */
package com.seldenex.rfdbpoc;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2Footnote;
import com.aa.rpt.faresAndRules.Record3Cat14;
import com.aa.rpt.faresAndRulesUtils.SparkHelper;
import com.aa.rpt.faresAndRulesUtils.SparkObjects;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunDriverToSaveCat14Data {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static {
        logger.info("Completed initializing logger");
    }

    public static void main(String []args) throws Exception {
        LocalDateTime start = LocalDateTime.now();

        //This is the properties file
        ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
        //Set the log levels
        org.apache.log4j.Logger.getLogger("org").setLevel(Level.INFO);
        org.apache.log4j.Logger.getLogger("akka").setLevel(Level.INFO);

        //Set up Spark
        JavaSparkContext sparkContext=SparkObjects.sparkContext();
        // Called for its effect only; the returned session is not kept.
        SparkObjects.sparkSession();
        sparkContext.getConf().set("spark.executor.instances", "4");

        String internationalOrDomesticIndicator;
        String airlineCode= null;
        String dataFileDirectory =null;
        String refFileDirectory =null;
        String outFileDirectory =null;

        // Two arguments are required: the first, trimmed, names the data set and its input and
        // output directories, and the second is the carrier code. With fewer, main logs an error
        // and returns before reading anything.
        if(args.length<2){
            logger.error("No parameter found (at least one of follwoing three parameter needed: dom/int, carrier");
            return;
        } else {
            //Get the parameters needed for running.
            internationalOrDomesticIndicator = args[0].trim();
            airlineCode = args[1].trim();

            //Build the directories from the first parameter
            dataFileDirectory= "data/in/"+args[0].trim()+"/";
            refFileDirectory="data/in/";
            outFileDirectory="data/out/"+args[0].trim()+"/";
        }
        //Set up the get the input files
        String faresFilename =  dataFileDirectory.concat(faresAndRulesProperties.getString("faresFilename"));
        String subFareFilename =  dataFileDirectory.concat(faresAndRulesProperties.getString("subFareFilename"));
        String footnoteFilename =  dataFileDirectory.concat(faresAndRulesProperties.getString("record2record3Filename"));
        String subFootnoteFilename =  dataFileDirectory.concat(faresAndRulesProperties.getString("subRecord2record3Filename"));
        String locationFilename =  refFileDirectory.concat(faresAndRulesProperties.getString("locationFilename"));

        //Get an RDD of the countless strings from the file
        JavaRDD<String> faresRdd = new SparkHelper().getRddOfStrings(faresFilename);
        JavaRDD<String> subFaresRdd = new SparkHelper().getRddOfStrings(subFareFilename);
        JavaRDD<String> footnoteRdd = new SparkHelper().getRddOfStrings(footnoteFilename);
        JavaRDD<String> subFootnoteRdd = new SparkHelper().getRddOfStrings(subFootnoteFilename);
        JavaRDD<String> locationRdd = new SparkHelper().getRddOfStrings(locationFilename);

        // Combine and merge
        FaresAndRulesLinkingInputCreator inputMerger = new FaresAndRulesLinkingInputCreator(faresRdd,
                footnoteRdd,
                subFaresRdd,
                subFootnoteRdd);

        // The sub header comes from the merger and is passed into linking along with the carrier
        // and the indicator.
        String subHeader = inputMerger.getSubHeader();

        JavaRDD<String> mergedFaresTextRdd = inputMerger.createFaresInput();
        JavaRDD<String> mergedFootnoteTextRdd = inputMerger.createRecord2FootnoteInput();
        JavaRDD<String> mergedRecord3Cat14TextRdd = inputMerger.createRecord3Cat14Input();

        JavaRDD<PublishedFareAndRules> linkedRDD;

        // The linker is built from the inputs and then given the same inputs again in doLink, with
        // the driver's current date as the link date.
        linkedRDD =
                new FareFootnoteLinkRDD2(mergedFaresTextRdd, mergedFootnoteTextRdd, mergedRecord3Cat14TextRdd, locationRdd, subHeader, airlineCode, internationalOrDomesticIndicator, sparkContext).doLink(mergedFaresTextRdd,
                        mergedFootnoteTextRdd,
                        mergedRecord3Cat14TextRdd,
                        locationRdd,
                        subHeader,
                        airlineCode,
                        internationalOrDomesticIndicator,
                        sparkContext,
                        LocalDate.now());


        if(args.length==4) {
            // The optional third and fourth arguments are parsed as integers; non-numeric text
            // throws NumberFormatException and stops the run.
            int startingDate = Integer.parseInt(args[2].trim());
            int endingDate = Integer.parseInt(args[3].trim());
            for(; startingDate<=endingDate; startingDate++){
                Long aDate = new Long(startingDate);
            }
        }else{
            // The linked output is written only in this branch, to data/out/<first
            // argument>/fareRuleOutput.
            final String fareRuleOutputData = "fareRuleOutput";
            linkedRDD.saveAsTextFile(outFileDirectory.concat(fareRuleOutputData));
        }

        logger.info("runtime duration: " + Duration.between(start, LocalDateTime.now()).toString());
    }

    /**
     * Tests a travel date against the first Record3Cat14 of the fare's footnote, since every
     * branch of the loop returns. The date must fall strictly after the commence date and strictly
     * before the last completed date, and then before the expiry date. An empty list gives true,
     * and a null footnote or list throws NullPointerException.
     */
    private static boolean isDateParmFit(PublishedFareAndRules fare, LocalDate travelDate) {
        Record2Footnote fn = fare.getRecord2Footnote();
        List<Record3Cat14> record3List = fn.getRecord3List();
        for(Record3Cat14 record3 : record3List) {
            if(travelDate.isBefore(convertStringToDate(record3.getLastCompletedDate()))
            && travelDate.isAfter(convertStringToDate(record3.getCommenceDate())))
            {
                // A missing or open-ended expiry maps to LocalDate.MAX, so such an entry passes
                // this test.
                if(travelDate.isBefore(convertStringToDate(record3.getExpiredDate()))
                || record3.getExpiredDate() == null) {
                return true;
                } else {
                return false;
                }
            }
            else {
                return false;
            }
        }
    return true;
    }

/**
 * Parses a six-character yyMMdd string, with yy resolving into 2000 to 2099. Null, any other
 * length, "999999" and "000000" all map to LocalDate.MAX, which reads as no limit in
 * isDateParmFit. Six characters that are not a valid date make parse throw DateTimeParseException.
 */
private static LocalDate convertStringToDate(String s) {
if(s==null || s.length()!=6 || s.equals("999999") || s.equals("000000")) {
return LocalDate.MAX;
}
DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.ENGLISH);
return LocalDate.parse(s, formatter);
}

}
