/*
 * Scans the rec1 test file for category 1 lines that have a five-digit field at characters 48 to
 * 52, parses each into a Record1 and keeps the raw line alongside it. The records are grouped by
 * rule tariff, rule number, carrier and fare class. The raw lines of every group holding at least
 * two different action codes among 1, 2 and 3 are printed. Any line that fails to parse logs the
 * error and the line, then ends the JVM.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Record1;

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

public class FindRecord1sForSubscriptionTest {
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
                // The length check comes before substring, and && stops at the first false, so
                // substring(48,53) never runs on a line shorter than 107 characters.
                Files.lines(Paths.get("src/test/resources/rec1")).parallel()
                        .filter(line -> line.startsWith("1")
                                && line.length() > 106
                                && line.substring(48,53).chars().allMatch(Character::isDigit))
                        .sorted()
                        .map(line -> {
                            Record1 rec1 = null;
                            // A parse failure is not skipped: System.exit(1) stops the whole run,
                            // and the null record is never returned.
                            try{
                                rec1 = lm.mapRecord1(line);
                            }
                            catch(Exception e) {
                                logger.info(e.toString());
                                e.printStackTrace();
                                logger.info(line);
                                System.exit(1);
                            }
                            // Keeping the raw line next to the parsed record lets the output print
                            // the exact input text, not a reformatted record.
                            return new Object[]{line, rec1};
                        })
                        .collect(Collectors.groupingBy(oa -> {
                            Record1 r1 = (Record1) oa[1];
                            // The key is the four fields joined as strings with no separator.
                            return r1.getRuleTariffNumber() + r1.getRuleNumber() + r1.getCarrierCode() + r1.getFareClassCode();
                        }))
        .values().stream()
                .filter(r1g -> {
                    List<Integer> actionCodes = r1g.stream().map(oa -> ((Record1) oa[1]).getAction()).sorted().distinct().collect(Collectors.toList());
                    // True when any two of 1, 2 and 3 appear. For example, actions {1,1,4} fail
                    // the test, and actions {2,3} pass it.
                    return (actionCodes.contains(1) && actionCodes.contains(2))
                            || (actionCodes.contains(1) && actionCodes.contains(3))
                            || (actionCodes.contains(2) && actionCodes.contains(3));
                })
                .forEach(r1g -> {
                    if (r1g.size() >= 2) {
                        r1g.stream().forEach(oa -> {
                            // groupingBy keeps encounter order inside each list, so a group's
                            // lines print in sorted order even though the stream runs in parallel.
                            // Groups themselves print in hash order.
                            System.out.println(oa[0]);
                        });
                    }
                });
    }
}
