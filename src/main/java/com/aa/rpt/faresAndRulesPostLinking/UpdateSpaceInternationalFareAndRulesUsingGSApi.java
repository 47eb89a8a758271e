/*
 * Connects to the GigaSpaces space whose URL is in the faresAndRules bundle and adds 100 to the
 * fare amount of every PublishedFareAndRules entry with carrier AA and destination DFW. Before and
 * after that change, it reads the LHR-to-DFW subset and logs it as a sample. The static gigaSpace
 * field must be set at the start of main before any read or change runs.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.gigaspaces.client.ChangeResult;
import com.gigaspaces.client.ChangeSet;
import com.j_spaces.core.client.SQLQuery;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSpaceInternationalFareAndRulesUsingGSApi {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Loaded when the class initialises, so a missing bundle fails before main runs.
     */
    private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");
    private static GigaSpace gigaSpace;

    public static void main(String[] argv) {
        UrlSpaceConfigurer urlSpaceConfigurer = new UrlSpaceConfigurer(faresAndRulesProperties.getString("spaceURL"));
        gigaSpace = new GigaSpaceConfigurer(urlSpaceConfigurer).create();

        SQLQuery<PublishedFareAndRules> query =
                new SQLQuery<PublishedFareAndRules>
                        (PublishedFareAndRules.class, "fare.carrierCode = 'AA' and fare.originCity = 'LHR' and fare.destinationCity = 'DFW'");

        logger.info("before change sample");
        // The %d format needs getFareAmount to return an integral type, or String.format throws.
        Arrays.stream(gigaSpace.readMultiple(query))
                .forEach((PublishedFareAndRules fr) -> logger.info(String.format("fare.carrierCode:%s,fare.originCity:%s,fare.destinationCity:%s,fare.originCityFareAmount:%d",fr.getFare().getCarrierCode(),
                        fr.getFare().getOriginCity(), fr.getFare().getDestinationCity(),
                        fr.getFare().getFareAmount())));

        // The start time is taken here, so the logged duration covers building the query and the
        // change call.
        LocalDateTime start = LocalDateTime.now();
        logger.info("now about to update all AA entries with destination DFW");
        query = new SQLQuery<PublishedFareAndRules>
                (PublishedFareAndRules.class, "fare.carrierCode = 'AA' and fare.destinationCity = 'DFW'");
        // The change runs inside the space, with no read and write-back by the client, and adds a
        // long delta of 100, so a fare of 500 becomes 600.
        ChangeResult<PublishedFareAndRules> internationalFareAndRulesChangeResult = gigaSpace.change(query,
                new ChangeSet()
                        .increment("fare.fareAmount",100L));
        // Duration.toString gives ISO-8601 text, such as PT0.35S for 350 ms.
        logger.info(String.format("updated %d entries in %s time:",
                internationalFareAndRulesChangeResult.getNumberOfChangedEntries(),
                Duration.between(start,LocalDateTime.now()).toString()));

        // Same filter as the first sample, so the before and after logs can be compared entry by
        // entry.
        query = new SQLQuery<PublishedFareAndRules>
                (PublishedFareAndRules.class, "fare.carrierCode = 'AA' and fare.originCity = 'LHR' and fare.destinationCity = 'DFW'");

        logger.info("after change, sample");
        Arrays.stream(gigaSpace.readMultiple(query))
                .forEach((PublishedFareAndRules fr) -> logger.info(String.format("fare.carrierCode:%s,fare.originCity:%s,fare.destinationCity:%s,fare.originCityFareAmount:%d",fr.getFare().getCarrierCode(),
                        fr.getFare().getOriginCity(), fr.getFare().getDestinationCity(),
                        fr.getFare().getFareAmount())));
    }
}
