/*
 * Reads the fares file named by the faresFilename key of the faresAndRules bundle, turns each line
 * after the first into an international fare, groups the fares by origin city joined to
 * destination city, and prints each market key with its number of fares.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import com.aa.rpt.faresAndRules.LineMapper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayFareGroupCountsByMarketAndByTariff {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ResourceBundle faresAndRulesProperties;

    static
    {
        logger.info("Completed initializing logger");
        faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
    }

    public static void main(String[] argv) throws IOException
    {
        String faresFilename = faresAndRulesProperties.getString("faresFilename");

        LineMapper lm = new LineMapper();
        // groupingBy collects into a HashMap, so markets print in hash order, not file order; a
        // missing faresFilename key makes getString throw before any reading starts.
        Files.lines(Paths.get(faresFilename)).skip(1).parallel()
                .map(line -> lm.mapInternationalFare(line))
                .collect(Collectors.groupingBy(f-> f.getOriginCity() + f.getDestinationCity()))
            .entrySet().stream()
                .forEach(fes -> System.out.println(String.format("market: %s, count: %d",fes.getKey(),fes.getValue().size())));
    }
}
