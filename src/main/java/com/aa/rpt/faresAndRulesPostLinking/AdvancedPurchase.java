/*
 * Decides whether a linked fare passes its advance-purchase rules for a given purchase date and
 * travel date. getDays turns each period field of a Record3 into whole days, and
 * calculateAPMaxNumber combines a Record3's three periods with maxOf3Numbers. The smallest such
 * value across the Record3 list is then compared with the gap between the two dates.
 * filterFareAndRulesByAdvancedPurchaseRules passes that boolean, along with fare and Record2
 * location fields, to LocationMatcher for up to two category "005" data table strings.
 */
package com.aa.rpt.faresAndRulesPostLinking;

import com.aa.rpt.faresAndRules.DataTableString;
import com.aa.rpt.faresAndRules.PublishedFare;
import com.aa.rpt.faresAndRules.PublishedFareAndRules;
import com.aa.rpt.faresAndRules.Record2;
import com.aa.rpt.faresAndRules.Record3;
import com.aa.rpt.faresAndRulesLinking.LocationMatcher;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedPurchase {
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    static {
        logger.info("Completed initializing logger");
    }
    
    
    /**
     * Converts a count to whole days by unit code, using integer division so remainders are
     * dropped. "N" divides by 1440, so 2880 gives 2. "H" divides by 24, so 47 gives 1, and
     * anything under 24 gives 0. "M" multiplies by 30, so 2 gives 60. Any other code, including
     * "D", returns the count unchanged.
     */
    protected static int getDays(int number, String numberUnits) {
        if (numberUnits.equals("N")) {
            number = number / 1440;
        } else if (numberUnits.equals("H")) { // should we count more than 24 hours of AP as a full day?
            if (number >= 24) {
                number = number / 24;
            } else {
                number = 0;
            }
        } else if (numberUnits.equals("M")) {
            number = number * 30;
        }
        
        return number;
    }
    
    /**
     * Only the single letters N, H, M and D are accepted, and any other unit string yields 0 days.
     * Integer.valueOf throws NumberFormatException when the number is not a plain decimal integer.
     */
    protected static int getDays(String number, String numberUnits) { // overload taking the number as a string
        if (numberUnits.matches("[NHMD]")) {
            if (numberUnits.equals("D")) {
                return Integer.valueOf(number).intValue();
            } else {
                return getDays(Integer.valueOf(number).intValue(), numberUnits);
            }
        } else {
            return 0; // The units are invalid for our purposes
        }
    }
    
    protected static int maxOf3Numbers(int num1, int num2, int num3) {
        int maxNumber =
                num1 >= num2 ? num1
                             : num2;
        maxNumber =
                maxNumber >= num3 ? maxNumber
                                  : num3;
        
        return maxNumber;
    }
    
    /**
     * Gives the longest of one Record3's three advance-purchase periods, in days. The
     * ticketing-before-departure period only counts when the ticketing time indicator is "R";
     * otherwise 0 takes its place. For example, periods of 7, 14 and 0 days give 14 with indicator
     * "R" and 7 without it.
     */
    public static int calculateAPMaxNumber(Record3 r3) {
        int maxNumberOfDaysAdvancePurchase = 0;
        
        int advancePurchaseLastPeriodDays =
                getDays(r3.getAdvancePurchaseLastPeriod(), r3.getAdvancePurchaseLastPeriodUnits());
        
        int advanceTicketingTimeBeforeDepartureDays =
                getDays(r3.getAdvanceTicketingTimePeriodBeforeDeparture(),
                        r3.getAdvanceTicketingTimePeriodBeforeDepartureUnits());
        
        int advancedTicketingTimePeriodExceptionDays =
                getDays(r3.getAdvanceTicketingTimePeriodException(),
                        r3.getAdvanceTicketingTimePeriodExceptionUnits());
        
        if (!r3.getAdvanceTicketingTimeIndicator().equals("R")) {
            maxNumberOfDaysAdvancePurchase =
                    maxOf3Numbers(advancePurchaseLastPeriodDays, 0, advancedTicketingTimePeriodExceptionDays);
        } else {
            maxNumberOfDaysAdvancePurchase =
                    maxOf3Numbers(advancePurchaseLastPeriodDays, advanceTicketingTimeBeforeDepartureDays,
                                  advancedTicketingTimePeriodExceptionDays);
        }
        
        return maxNumberOfDaysAdvancePurchase;
    }
    
    private static boolean filterFareAndRulesByAdvancePurchaseDaysRules(PublishedFareAndRules fr,
                                                                        LocalDate purchaseDate,
                                                                        LocalDate travelDate) {
        // Without a Record2, or without Record3s, there is no advance-purchase limit, so the fare
        // passes.
        if (fr.getRecord2() == null) {
            return true;
        }
        
        if (fr.getRecord2().getRecord3List() ==     null || fr.getRecord2().getRecord3List().size() == 0) {
            return true;
        }
        
        // Uses the most lenient Record3, so the fare passes if any one of them allows the gap. The
        // list is known to be non-empty here, so get() always has a value. For example, Record3
        // results of 14 and 7 give 7, which passes when purchase and travel are 10 days apart.
        int minAPDays = fr.getRecord2().getRecord3List().stream()
                .map(r3 -> calculateAPMaxNumber(r3))
                .min(Comparator.comparing(Integer::intValue)).get();
        
        // DAYS.between is negative when travel falls before purchase, so such dates fail whenever
        // the minimum is 0 or more.
        return minAPDays <= ChronoUnit.DAYS.between(purchaseDate, travelDate);
    }
    
    
    /**
     * The day check runs first, but its result is not tested here. It is passed into every
     * LocationMatcher call, so its effect on the answer depends on LocationMatcher. Fares with no
     * Record2 or no data table strings pass. Only the first two data table strings are read, and
     * each one only when its category number is "005".
     */
    public static boolean filterFareAndRulesByAdvancedPurchaseRules(PublishedFareAndRules fr, LocalDate purchaseDate,
                                                                    LocalDate travelDate) {
        boolean apDaysResult = filterFareAndRulesByAdvancePurchaseDaysRules(fr, purchaseDate, travelDate);
        
        
        Record2 r2 = fr.getRecord2();
        if (r2 == null) {
            return true;
        }
        
        List<DataTableString> dtsl = fr.getRecord2().getDataTableStrings();
        if (dtsl == null || dtsl.size() == 0) {
            return true; // todo: if no dtsl then no rules?
        }
        
        DataTableString dts = dtsl.get(0); // always at least 1 DataTableString
        
        // Stays false when the first data table string is not category "005". In that case a
        // second one joined by "/" can never make it true.
        boolean match = false;
        PublishedFare fare = fr.getFare();
        
        if (dts.getCategoryNumber().equals("005")) {
            match =
                    LocationMatcher
                            .locationMatchWithConditions(fare.getDestinationCity(), fare.getDestinationCountry(),
                                                         fare.getOriginCity(), fare.getOriginCountry(),
                                                         r2.getLocation1Type(), r2.getLocation2Type(),
                                                         r2.getLocation1AreaCode(), r2.getLocation2AreaCode(),
                                                         r2.getLocation1ZoneCode(), r2.getLocation2ZoneCode(),
                                                         r2.getLocation1CountryCode(), r2.getLocation2CountryCode(),
                                                         dts.getDirectionalIndicator(),
                                                         dts.getInboundOutboundIndicator(), apDaysResult);
        }
        
        // we have a 2nd one
        if (dtsl.size() > 1 && dtsl.get(1).getCategoryNumber().equals("005")) {
            // A relational indicator other than ":", "*" or "/" leaves the first result unchanged.
            dts = dtsl.get(1);
            
            // ":" and "*" join the second condition by OR. Because of ||, the second
            // LocationMatcher call is skipped when the first one already matched.
            if (dts.getRelationalIndicator().equals(":") || dts.getRelationalIndicator().equals("*")) {
                match = match ||
                        LocationMatcher.locationMatchWithConditions(fare.getDestinationCity(),
                                                                    fare.getDestinationCountry(), fare.getOriginCity(),
                                                                    fare.getOriginCountry(), r2.getLocation1Type(),
                                                                    r2.getLocation2Type(), r2.getLocation1AreaCode(),
                                                                    r2.getLocation2AreaCode(),
                                                                    r2.getLocation1ZoneCode(),
                                                                    r2.getLocation2ZoneCode(),
                                                                    r2.getLocation1CountryCode(),
                                                                    r2.getLocation2CountryCode(),
                                                                    dts.getDirectionalIndicator(),
                                                                    dts.getInboundOutboundIndicator(), apDaysResult);
            }
            // "/" joins it by AND, so both location conditions must hold. When the first did not
            // match, the call is skipped and the result stays false.
            if (dts.getRelationalIndicator().equals("/")) {
                match = match && LocationMatcher
                        .locationMatchWithConditions(fare.getDestinationCity(), fare.getDestinationCountry(),
                                                     fare.getOriginCity(), fare.getOriginCountry(),
                                                     r2.getLocation1Type(), r2.getLocation2Type(),
                                                     r2.getLocation1AreaCode(), r2.getLocation2AreaCode(),
                                                     r2.getLocation1ZoneCode(), r2.getLocation2ZoneCode(),
                                                     r2.getLocation1CountryCode(), r2.getLocation2CountryCode(),
                                                     dts.getDirectionalIndicator(), dts.getInboundOutboundIndicator(),
                                                     apDaysResult);
            }
        }
        
        return match;
    }
}
