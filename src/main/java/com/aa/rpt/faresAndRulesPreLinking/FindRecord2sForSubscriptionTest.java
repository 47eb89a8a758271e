/*
 * Scans the rec2 test file for category 2 lines that have 005 at characters 12 to 14 and parses
 * each into a Record2, keeping the raw line beside it. The records are grouped by rule tariff,
 * rule number and carrier. The raw lines of groups that mix at least two of the action codes 1, 2
 * and 3 are printed. A line that fails to parse logs the error and the line, then exits the JVM
 * with status 1.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record2;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindRecord2sForSubscriptionTest {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    static final Map<String,String> ruleActionCodeNumberToActionCodeLetterMap =
            Arrays.stream(new String[][]{
                    {"1", "C"},
                    {"2", "A"},
                    {"3", "U"}})
                    .collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

    static
    {
        logger.info("Completed initializing logger");
    }

    public static void main(String[] argv) throws IOException
    {
        LineMapper lm = new LineMapper();
                        // Any line starting with 2 must be at least 15 characters long, or
                        // substring(12,15) throws and the stream stops.
                        Files.lines(Paths.get("src/test/resources/rec2")).parallel()
                                .filter(line -> line.startsWith("2")
                                        && line.substring(12, 15).equals("005"))
                                .sorted()
                                .map(line -> {
                                    Record2 rec2 = null;
                                    try{
                                        // The exception is caught here inside the lambda, because
                                        // a mapping function cannot throw checked exceptions out
                                        // of the stream.
                                        rec2 = lm.mapRecord2(line);
                                    }
                                    catch(Exception e) {
                                        logger.info(e.toString());
                                        e.printStackTrace();
                                        logger.info(line);
                                        System.exit(1);
                                    }
                                    // The raw line goes first in the pair and the parsed record
                                    // second; later steps cast oa[1] and print oa[0].
                                    return new Object[]{line, rec2};
                                })
                                .collect(Collectors.groupingBy(oa -> {
                                    Record2 r2 = (Record2) oa[1];
                                    // Unlike the Record1 scan, this key has no fare class, so
                                    // every fare class under one rule and carrier lands in the
                                    // same group.
                                    return r2.getRuleTariffNumber() + r2.getRuleNumber() + r2.getCarrierCode();
                                }))
                .values().stream()
                .filter(r2g -> {
                    List<Integer> actionCodes = r2g.stream().map(oa -> ((Record2) oa[1]).getAction()).sorted().distinct().collect(Collectors.toList());
                    // For example, a group with actions {1,3,3} passes, and a group with only
                    // {2,2} is dropped.
                    return (actionCodes.contains(1) && actionCodes.contains(2))
                            || (actionCodes.contains(1) && actionCodes.contains(3))
                            || (actionCodes.contains(2) && actionCodes.contains(3));
                })
                .forEach(r2g -> {
                    if (r2g.size() >= 2) {
                        r2g.stream().forEach(oa -> {
                            // Lines in a group print in their sorted encounter order. Groups print
                            // in HashMap order, one after another with no separator.
                            System.out.println(oa[0]);
                        });
                    }
                });
    }
}
