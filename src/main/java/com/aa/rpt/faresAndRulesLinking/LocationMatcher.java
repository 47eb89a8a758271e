/*
 * Reads a location file once, when the class is initialized, into static lookup tables keyed by
 * area, zone, state, city, country and airport code. Each table maps a code to the set of city and
 * country codes of the location lines that carry it. The per-kind match methods look up a rule's
 * code and succeed when the fare city or the fare country is in that set. locationMatch combines
 * them for a rule's two location types and accepts either orientation of the fare, while
 * locationMatchWithConditions ties loc1 to the fare origin and loc2 to the destination, adding an
 * inbound/outbound indicator, a direction code and a precomputed apDaysResult. The tables are
 * static, built before any method can run, and shared by every caller.
 */
package com.aa.rpt.faresAndRulesLinking;

import com.aa.rpt.faresAndRules.LineMapper;
import com.aa.rpt.faresAndRules.Location;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component providing location matching services.
 */
public class LocationMatcher {
    /**
     * lookupClass() resolves to LocationMatcher itself, so log output is attributed to this class.
     */
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static {
        logger.info("Completed initializing logger");
        // Logs only the names of the system properties, not their values, once at info level when
        // the class loads.
        System.getProperties().keySet().stream().forEach(t -> logger.info(String.format("key:%s", t.toString())));
    }

    /**
     * Static initializers run in textual order, so this bundle is loaded before the table-building
     * block below reads its locationFilename key; if the bundle cannot be found, getBundle throws
     * and class initialization fails.
     */
    private static ResourceBundle faresAndRulesProperties = ResourceBundle.getBundle("faresAndRules");

    /**
     * Map of fare origin and destination zones to set of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefZone;

    /**
     * Map of fare origin and destination areas to sets of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefArea;

    /**
     * Map of fare origin and destination states to sets of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefState;

    /**
     * Map of fare origin and destination countries to sets of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefCountry;

    /**
     * Map of fare origin and destination cities to sets of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefCity;

    /**
     * Map of fare origin and destination airports to sets of city and country code constraints
     */
    private static Map<String, Map<String, String>> locationXRefAirport;

    /**
     * Looks the code up first as a city key, then as an airport key, and returns the first key of
     * the found set that differs from cityCode, in HashMap iteration order. For a city key the set
     * holds the city itself plus the country codes of its lines, so the other key is a country
     * code. The code must be present in one of the two maps: otherwise lookup stays null and the
     * stream call throws a NullPointerException, and a set holding only cityCode makes get() throw
     * NoSuchElementException.
     */
    protected static String getCountryFromCity(String cityCode) {
        Map<String, String> lookup = locationXRefCity.get(cityCode);
        if (lookup == null) {
            lookup = locationXRefAirport.get(cityCode);
        }
        return lookup.keySet().stream().filter(s -> {
            return !s.equals(cityCode);
        }).findFirst().get();
    }

    /**
     * Returns the shared map instance itself, so any change a caller makes is seen by every match
     * method.
     */
    protected static Map<String, Map<String, String>> getLocationXRefZone() {
        return locationXRefZone;
    }

    protected static Map<String, Map<String, String>> getLocationXRefArea() { return locationXRefArea; }

    /**
     * Returns the live state table, not a copy.
     */
    protected static Map<String, Map<String, String>> getLocationXRefState() {
        return locationXRefState;
    }

    /**
     * Returns the live city table, the same one getCountryFromCity and cityMatch read.
     */
    protected static Map<String, Map<String, String>> getLocationXRefCity() {
        return locationXRefCity;
    }

    static {
        // One try covers all six passes, so an IOException in any pass stops every pass after it.
        try {
            // A single LineMapper parses every line of all six passes.
            LineMapper lm = new LineMapper();
            locationXRefArea = new HashMap<>();
            // Each pass reads the whole file into memory and parses every line; a line that
            // mapLocation rejects is logged at info and becomes null, and the filter drops it, so
            // bad lines are skipped rather than failing the load.
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                // The area is turned into a String key, so areaMatch must be given that same
                // string form. For example, lines (city AAA, country XX, area 1) and (city BBB,
                // country YY, area 1) give the key "1" the set {AAA, XX, BBB, YY}.
                Map<String, String> n = locationXRefArea.get(String.valueOf(l.getArea()));
                if (n == null) {
                    n = new HashMap<>();
                }
                // The value "x" is only a marker; the matchers test get() against null, so only a
                // key's presence counts, and duplicate lines just overwrite the marker.
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                // Putting the set back is what stores a newly created inner map; for an existing
                // one it is a harmless re-put.
                locationXRefArea.put(String.valueOf(l.getArea()), n);
            });

            locationXRefZone = new HashMap<>();
            // The same parse as the area pass, but grouped by zone code; the file is read again,
            // so it must not change between passes or the tables will disagree.
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                Map<String, String> n = locationXRefZone.get(l.getZoneCode());
                if (n == null) {
                    n = new HashMap<>();
                }
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                locationXRefZone.put(l.getZoneCode(), n);
            });

            // Grouped by state code; lines whose state code is null are grouped under a null key,
            // which HashMap allows.
            locationXRefState = new HashMap<>();
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                Map<String, String> n = locationXRefState.get(l.getStateCode());
                if (n == null) {
                    n = new HashMap<>();
                }
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                locationXRefState.put(l.getStateCode(), n);
            });

            // Grouped by city code, so every set here contains its own key plus the country codes
            // of that city's lines, which cityMatch and getCountryFromCity rely on.
            locationXRefCity = new HashMap<>();
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                Map<String, String> n = locationXRefCity.get(l.getCityCode());
                if (n == null) {
                    n = new HashMap<>();
                }
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                locationXRefCity.put(l.getCityCode(), n);
            });

            // Grouped by country code, so every set contains its own key plus the city codes of
            // that country's lines.
            locationXRefCountry = new HashMap<>();
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                Map<String, String> n = locationXRefCountry.get(l.getCountryCode());
                if (n == null) {
                    n = new HashMap<>();
                }
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                locationXRefCountry.put(l.getCountryCode(), n);
            });

            // Grouped by airport code; of the methods shown, only getCountryFromCity reads this
            // table, as its fallback.
            locationXRefAirport = new HashMap<>();
            Files.readAllLines(Paths.get(faresAndRulesProperties.getString("locationFilename"))).stream().map(line -> {
                Location l = null;
                try {
                    l = lm.mapLocation(line);
                } catch (Exception e1) {
                    logger.info(e1.toString());
                }
                return l;
            }).filter(l -> l != null).forEach(l -> {
                Map<String, String> n = locationXRefAirport.get(l.getAirportCode());
                if (n == null) {
                    n = new HashMap<>();
                }
                n.put(l.getCityCode(), "x");
                n.put(l.getCountryCode(), "x");
                locationXRefAirport.put(l.getAirportCode(), n);
            });


        } catch (IOException e) {
            // The failure is only logged: the table being filled and those before it keep what
            // they had, later tables stay null, and a match method reading a null table throws
            // NullPointerException.
            logger.info(e.toString());
        }

    }

    /**
     * Returns false for a null or unknown zone, and true when the fare city or the fare country
     * appears in that zone's set.
     */
    public static boolean zoneMatch(String fareCity, String fareCountry, String ruleZone) {
        if (ruleZone == null) {
            return false;
        }
        // With the zone set {AAA, XX, BBB, YY}, zoneMatch("BBB", "QQ", zone) is true through the
        // city, and zoneMatch("CCC", "QQ", zone) is false.
        Map<String, String> hm = locationXRefZone.get(ruleZone);
        if (hm == null) {
            logger.debug(String.format("ruleZone:%s not found, zone match returning false", ruleZone));
            return false;
        } else {
            // Either code is enough; a null fare city or country simply finds nothing, so the
            // check falls to the other code.
            if ((hm.get(fareCity) == null) && (hm.get(fareCountry) == null)) {
                logger.debug(String.format("didn't find fare city %s or fare country %s in ruleCountry %s", fareCity, fareCountry, ruleZone));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A known country's set contains the country code itself, so a fareCountry equal to
     * ruleCountry always matches.
     */
    public static boolean countryMatch(String fareCity, String fareCountry, String ruleCountry) {
        if (ruleCountry == null) {
            return false;
        }
        // An unknown ruleCountry returns false rather than throwing, provided the table was built.
        Map<String, String> hm = locationXRefCountry.get(ruleCountry);
        if (hm == null) {
            logger.debug(String.format("ruleCountry:%s not found, country match returning false", ruleCountry));
            return false;
        } else {
            if ((hm.get(fareCity) == null) && (hm.get(fareCountry) == null)) {
                logger.debug(String.format("didn't find fare city %s or fare country %s in ruleCountry %s", fareCity, fareCountry, ruleCountry));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * ruleArea must use the String.valueOf form the table was keyed with during loading.
     */
    public static boolean areaMatch(String city, String country, String ruleArea) {
        if (ruleArea == null) {
            return false;
        }
        Map<String, String> hm = locationXRefArea.get(ruleArea);
        if (hm == null) {
            logger.debug(String.format("area:%s not found, area match returning false", ruleArea));
            return false;
        } else {
            if ((hm.get(city) == null) && (hm.get(country) == null)) {
                logger.debug(String.format("didn't find fare city %s or fare country %s in ruleArea %s", city, country, ruleArea));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Same lookup as areaMatch, against the state table.
     */
    public static boolean stateMatch(String city, String country, String ruleState) {
        if (ruleState == null) {
            return false;
        }
        Map<String, String> hm = locationXRefState.get(ruleState);
        if (hm == null) {
            logger.debug(String.format("state:%s not found, state match returning false", ruleState));
            return false;
        } else {
            if ((hm.get(city) == null) && (hm.get(country) == null)) {
                logger.debug(String.format("didn't find fare city %s or fare country %s in ruleState %s", city, country, ruleState));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A known city's set contains the city code itself, so a city equal to ruleCity always
     * matches.
     */
    public static boolean cityMatch(String city, String country, String ruleCity) {
        if (ruleCity == null) {
            return false;
        }
        Map<String, String> hm = locationXRefCity.get(ruleCity);
        if (hm == null) {
            logger.debug(String.format("city:%s not found, city match returning false", ruleCity));
            return false;
        } else {
            if ((hm.get(city) == null) && (hm.get(country) == null)) {
                logger.debug(String.format("didn't find fare city %s or fare country %s in ruleCity %s", city, country, ruleCity));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * True when either fare endpoint shares the location's city or country code; the fare
     * arguments must be non-null because equals is called on them, while null codes in the
     * location simply fail to match.
     */
    public static boolean isFareCityOrCountryInLocation(String fareOriginCity, String fareOriginCountry, String fareDestinationCity, String fareDestinationCountry, Location l) {
        return
                ((fareDestinationCity.equals(l.getCityCode())) ||
                        (fareDestinationCountry.equals(l.getCountryCode())) ||
                        (fareOriginCity.equals(l.getCityCode())) ||
                        (fareOriginCountry.equals(l.getCountryCode())));
    }


    /**
     * Performs location match per fare and rule data simple rules, without direction or applicable dates fully evaluated.  Note that this has the
     * ability to reverse the locations, not processing fare rule data uni-directionally.
     *
     * @return whether there is a location match
     */
    public static boolean locationMatch(String fareDestinationCity,
                                        String fareDestinationCountry,
                                        String fareOriginCity,
                                        String fareOriginCountry,
                                        String ruleLoc1Type,
                                        String ruleLoc2Type,
                                        String ruleLoc1Area,
                                        String ruleLoc2Area,
                                        String ruleLoc1Zone,
                                        String ruleLoc2Zone,
                                        String ruleLoc1Country,
                                        String ruleLoc2Country
    ) {
        // Returned only for type pairs that none of the branches handle.
        boolean result = false;

        // Both types must be non-null because equals is called on them; two blank types impose no
        // location restriction and match anything.
        if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals(""))) {
            return true;
        } else if (((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals(""))) || ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")))) {
            // With one area type and one blank type, both area fields are tried against both
            // endpoints, and any single hit matches; the blank side's area only matters if it
            // holds a known code.
            return (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area))
                    || (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc2Area));
        } else if (((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals(""))) || ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")))) {
            // Same as the area case: any endpoint falling in either rule country matches.
            return countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country)
                    || countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country)
                    || countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country)
                    || countryMatch(fareOriginCity, fareOriginCountry, ruleLoc2Country);

        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A"))) {
            // Both endpoints must match, in either orientation. With loc1 area "1" and loc2 area
            // "2", a fare whose destination is in 1 and origin in 2 matches through the first
            // pair, and the reversed fare through the second.
            return ((areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area)) && (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc2Area))
                    || (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area)) && (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area)));
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N"))) {
            // Same two orientations as the area pair, using the two rule countries.
            return (countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc2Country)
                    || countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country));
        } else if (((ruleLoc1Type.equals("Z")) && (ruleLoc2Type.equals("A"))) || ((ruleLoc2Type.equals("Z")) && (ruleLoc1Type.equals("A")))) {
            // Area 1 is paired with zone 2 and area 2 with zone 1, so both Z/A and A/Z orders are
            // covered, each with both fare orientations; pairs that read a field of the other kind
            // fail when that field is null or an unknown code.
            return ((areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc2Zone))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area)) && (zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Zone))
                    || (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc1Zone))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc2Area)) && (zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Zone)));

        } else if (((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("A"))) || ((ruleLoc2Type.equals("N")) && (ruleLoc1Type.equals("A")))) {
            // Same four pairings as the Z/A case, with the rule country in place of the zone.
            return ((areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area)) && (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc2Country))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area)) && (countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country))
                    || (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area)) && (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country))
                    || (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc2Area)) && (countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country)));

        } else if (((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("Z"))) || ((ruleLoc2Type.equals("N")) && (ruleLoc1Type.equals("Z")))) {
            // Same four pairings, for a country with a zone.
            return ((countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc2Zone))
                    || (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country)) && (zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Zone))
                    || (countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc1Zone))
                    || (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc2Country)) && (zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Zone)));

        } else if ((ruleLoc1Type.equals("Z")) && (ruleLoc2Type.equals("Z"))) {
            // Both endpoints must match a zone, in either orientation of the fare.
            return ((zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Zone)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc2Zone))
                    || (zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Zone)) && (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc1Zone)));
        }

        // Reached for unhandled pairs such as a zone with a blank type, or any unrecognized type
        // letter.
        return result;
    }


    /**
     * Finds location match with fare and rule location related data.  This can distinguish between inbound
     * and outbound O versus I direction values on rules in order to assess whether there is a location
     * match based on how they are aligned.  Rules are applied on the specified direction, so a rule with an
     * O indicator is only assessed in the outbound direction.
     *
     * @return whether the location and inbound and outbound direction result in a location match
     */
    public static boolean locationMatchWithConditions(String fareDestinationCity,
                                                      String fareDestinationCountry,
                                                      String fareOriginCity,
                                                      String fareOriginCountry,
                                                      String ruleLoc1Type,
                                                      String ruleLoc2Type,
                                                      String ruleLoc1Area,
                                                      String ruleLoc2Area,
                                                      String ruleLoc1Zone,
                                                      String ruleLoc2Zone,
                                                      String ruleLoc1Country,
                                                      String ruleLoc2Country,
                                                      String direction,
                                                      String inboundOutboundIndicator,
                                                      boolean apDaysResult
    ) {
        // Type, direction and indicator must be non-null because equals is called on them; branch
        // order matters, since the first matching branch decides. Two blank types defer entirely
        // to apDaysResult.
        if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals(""))) {
            return apDaysResult;
        } else if (direction.equals("")) {
            // A blank direction also skips location checks and returns apDaysResult.
            return apDaysResult;
        } else if ((ruleLoc1Type.equals("Z")) && ruleLoc2Type.equals("A") && (inboundOutboundIndicator.equals("O") || inboundOutboundIndicator.equals(""))) {
            return (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc1Zone) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area));
        } else if ((ruleLoc1Type.equals("A")) && ruleLoc2Type.equals("Z") && (inboundOutboundIndicator.equals("I") || inboundOutboundIndicator.equals(""))) {
            return (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area) && zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Zone));
        } else if ((ruleLoc1Type.equals("N")) && ruleLoc2Type.equals("A") && (inboundOutboundIndicator.equals("O") || inboundOutboundIndicator.equals(""))) {
            return (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area));
        } else if ((ruleLoc1Type.equals("A")) && ruleLoc2Type.equals("N") && (inboundOutboundIndicator.equals("I") || inboundOutboundIndicator.equals(""))) {
            return (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country));
        } else if ((ruleLoc1Type.equals("N")) && ruleLoc2Type.equals("Z") && (inboundOutboundIndicator.equals("O") || inboundOutboundIndicator.equals(""))) {
            return (countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country) && zoneMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Zone));
        } else if ((ruleLoc1Type.equals("Z")) && ruleLoc2Type.equals("N") && (inboundOutboundIndicator.equals("I") || inboundOutboundIndicator.equals(""))) {
            return (zoneMatch(fareOriginCity, fareOriginCountry, ruleLoc1Zone) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country));
        } else if ((!apDaysResult) && (inboundOutboundIndicator.equals(""))) {
            // Every later branch that tests a blank indicator is reached only when apDaysResult is
            // true, because this guard returns false first.
            return false;
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals("O"))) {
            return (apDaysResult) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals("I"))) {
            return (apDaysResult);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals(""))) {
            return (apDaysResult) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("")) && ((direction.equals("1")) || (direction.equals("3")))) {
            return (apDaysResult) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("")) && ((direction.equals("2")) || (direction.equals("4")))) {
            // Directions 2 and 4 check the fare destination against loc1 instead; any other
            // direction value ends at the final false.
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country);

        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals("O"))) {
            // Only loc2 is set, so an outbound indicator leaves nothing to check.
            return (apDaysResult);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals("I"))) {
            // Inbound checks the fare destination against the loc2 country.
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals(""))) {
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")) && ((direction.equals("1")) || (direction.equals("3")))) {
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("N")) && ((direction.equals("2")) || (direction.equals("4")))) {
            return (apDaysResult);

        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals("O"))) {
            // Outbound with two countries checks only the origin against loc1.
            return (apDaysResult) && countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals("I"))) {
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N")) && (inboundOutboundIndicator.equals(""))) {
            // A blank indicator requires both sides: origin in the loc1 country and destination in
            // the loc2 country.
            return (apDaysResult) && ((countryMatch(fareOriginCity, fareOriginCountry, ruleLoc1Country)) && (countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country)));
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N")) && ((direction.equals("1")) || (direction.equals("3")))) {
            // Directions 1 and 3 with two countries check the destination against loc2.
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Country);
        } else if ((ruleLoc1Type.equals("N")) && (ruleLoc2Type.equals("N")) && ((direction.equals("2")) || (direction.equals("4")))) {
            // Directions 2 and 4 check the destination against the loc1 country, not the origin.
            return (apDaysResult) && countryMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Country);

        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals("O"))) {
            // The area branches mirror the country branches above, using the area fields and
            // areaMatch.
            return (apDaysResult) && areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals("I"))) {
            // Inbound with only loc1 set leaves nothing to check.
            return (apDaysResult);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("")) && (inboundOutboundIndicator.equals(""))) {
            return (apDaysResult) && (areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area));
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("")) && ((direction.equals("1")) || (direction.equals("3")))) {
            return (apDaysResult) && areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("")) && ((direction.equals("2")) || (direction.equals("4")))) {
            // Directions 2 and 4 check the fare destination against the loc1 area.
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area);

        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals("O"))) {
            return (apDaysResult);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals("I"))) {
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals(""))) {
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")) && ((direction.equals("1")) || (direction.equals("3")))) {
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area);
        } else if ((ruleLoc1Type.equals("")) && (ruleLoc2Type.equals("A")) && ((direction.equals("2")) || (direction.equals("4")))) {
            return (apDaysResult);

        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals("O"))) {
            // Outbound with two areas checks only the origin against loc1.
            return (apDaysResult) && areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals("I"))) {
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A")) && (inboundOutboundIndicator.equals(""))) {
            // A blank indicator needs the origin in area 1 and the destination in area 2.
            return (apDaysResult) && ((areaMatch(fareOriginCity, fareOriginCountry, ruleLoc1Area) && (areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area))));
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A")) && ((direction.equals("1")) || (direction.equals("3")))) {
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc2Area);
        } else if ((ruleLoc1Type.equals("A")) && (ruleLoc2Type.equals("A")) && ((direction.equals("2")) || (direction.equals("4")))) {
            // Directions 2 and 4 check the destination against the loc1 area.
            return (apDaysResult) && areaMatch(fareDestinationCity, fareDestinationCountry, ruleLoc1Area);
        } else {
            // Covers every combination not handled above, such as Z/Z or an unrecognized type, and
            // also a handled type pair whose indicator and direction values select no branch.
            return false;
        }
    }
}
