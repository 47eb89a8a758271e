/*
 * Holds the header date and time strings cut from a fare file header line and an international
 * rules file header line. The four values are set once in the constructor and only read
 * afterwards. The static logger is not part of the serialized state.
 */
package com.aa.rpt.faresAndRulesPreLinking;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputFileHeaderDatesAndTimes implements Serializable{
    private static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private String fareFileHeaderDate;
    private String fareFileHeaderTime;
    private String internationalRulesFileHeaderDate;
    private String internationalRulesFileHeaderTime;

    static
    {
        logger.info("Completed initializing logger");
    }

    /**
     * Both headers must be non-null and at least 29 characters long. Otherwise substring throws
     * and no object is built.
     */
    public InputFileHeaderDatesAndTimes(final String fareHeader, final String rulesHeader) {
        fareFileHeaderDate = fareHeader.substring(17, 23);
        fareFileHeaderTime = fareHeader.substring(23, 29);
        internationalRulesFileHeaderDate = rulesHeader.substring(17, 23);
        internationalRulesFileHeaderTime = rulesHeader.substring(23, 29);
    }

    public String getFareFileHeaderDate() {
        return fareFileHeaderDate;
    }

    public String getFareFileHeaderTime() {
        return fareFileHeaderTime;
    }

    public String getInternationalRulesFileHeaderDate() {
        return internationalRulesFileHeaderDate;
    }

    public String getInternationalRulesFileHeaderTime() {
        return internationalRulesFileHeaderTime;
    }
}
