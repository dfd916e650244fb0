/*
 * Wraps a DateTimeWrapper together with the text it was parsed from, and can print it back in
 * either the source form or the display form. The static fromV5String, fromV6String and
 * fromCloudViewString methods are the parse entry points. fromV5String treats the text as epoch
 * seconds and stores TimeUnit.SECONDS. The fromV6String and fromCloudViewString paths parse with a
 * pattern and store that pattern. toENOVIADateTime uses whichever of these was stored, while
 * toCloudViewDateTime and toString use cloudViewDateTimeFormat. fromV5String and fromV6String log
 * and return null on bad input. fromCloudViewString instead throws whatever fromPattern throws.
 * All fields are final.
 */
package com.dalvaza.papi.enovia.commons.utils.impl;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfig;
import com.dalvaza.papi.enovia.commons.logging.local.LogConfigurationHelper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulate a date time from ENOVIA
 * <ul>
 * <li>This date time will respect the format given by the user</li>
 * <li>Without a format given by the user, the default ENOVIA format is used ( MM/dd/yyyy' 'HH:mm:ss' 'a )</li>
 * </ul>
 *
 */
public class ENOVIADateTimeImpl implements ENOVIADateTime {

    /**
     * A single static logger is shared by every instance. The parse methods use it to report
     * rejected strings.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ENOVIADateTimeImpl.class);

    /**
     * These patterns are the fallbacks in fromV6String. The second pattern carries a time zone
     * after the final colon, and the third pattern has no AM/PM marker.
     */
    private static final String ENOVIA_V6_DATE_FORMAT_1 = "MM/dd/yyyy' 'HH:mm:ss' 'a";
    private static final String ENOVIA_V6_DATE_FORMAT_2 = "yyyy/MM/dd'@'HH:mm:ss':'z";
    private static final String ENOVIA_V6_DATE_FORMAT_3 = "yyyy-MM-dd' 'HH:mm:ss";

    /**
     * The order matters, because the fallback loop returns the first pattern that parses. The
     * first pattern also stands in when the caller gives no pattern at all.
     */
    private static final Iterable<String> ALTERNATE_FORMATS = ImmutableList.of(ENOVIA_V6_DATE_FORMAT_1,
                                                                               ENOVIA_V6_DATE_FORMAT_2,
                                                                               ENOVIA_V6_DATE_FORMAT_3
    );


    /**
     * @return default date time format
     */
    public static String getDefaultEnoviaDateTimeFormat() {
        // This returns the same pattern that fromV6String uses when enoviaDateTimeFormat is null
        // or empty.
        return ENOVIA_V6_DATE_FORMAT_1;
    }

    /**
     * date time format for cloudview
     */
    public static final String CLOUDVIEW_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final DateTimeWrapper dateTime;
    /**
     * original string
     */
    private final String originalDateTime;
    private final String enoviaDateTimeFormat;
    /**
     * This is set only by the private constructor, which fromV5String calls with SECONDS. It is
     * null whenever a string pattern is stored instead.
     */
    private final TimeUnit enoviaTimeUnit;
    private final String cloudViewDateTimeFormat;

    /**
     * Objects built here have no time unit, so toENOVIADateTime must find a non-empty
     * enoviaDateTimeFormat to print. A null cloudViewDateTimeFormat falls back to the constant; an
     * empty one does not.
     */
    public ENOVIADateTimeImpl(final DateTimeWrapper dateTime,
                               final String originalDateTime,
                               final String enoviaDateTimeFormat,
                               final String cloudViewDateTimeFormat) {
        this.dateTime = dateTime;
        this.enoviaDateTimeFormat = enoviaDateTimeFormat;
        this.originalDateTime = originalDateTime;
        this.enoviaTimeUnit = null;
        if (cloudViewDateTimeFormat !=null) {
            this.cloudViewDateTimeFormat = cloudViewDateTimeFormat;
        }
        else {
            this.cloudViewDateTimeFormat = CLOUDVIEW_DATE_FORMAT;
        }
    }

    /**
     * Only fromV5String calls this constructor. The enovia pattern is left null, so
     * toENOVIADateTime takes its numeric branch.
     */
    private ENOVIADateTimeImpl(final DateTimeWrapper dateTime,
                              final String originalDateTime,
                              final TimeUnit enoviaTimeUnit,
                              final String cloudViewDateTimeFormat) {
        this.dateTime = dateTime;
        this.enoviaDateTimeFormat = null;
        this.originalDateTime = originalDateTime;
        this.enoviaTimeUnit = enoviaTimeUnit;
        if (cloudViewDateTimeFormat !=null) {
            this.cloudViewDateTimeFormat = cloudViewDateTimeFormat;
        }
        else {
            this.cloudViewDateTimeFormat = CLOUDVIEW_DATE_FORMAT;
        }
    }

    @Override
    public String getCloudViewDateTimeFormat() {
       return cloudViewDateTimeFormat;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime#toENOVIADateTime()
     */
    @Override
    public String toENOVIADateTime() {
        // A non-empty pattern formats the wrapper as text. Otherwise the wrapper's value in
        // enoviaTimeUnit is printed as a decimal long. For a fromV5String instance built from
        // "1400000000", that is the value in seconds.
        if(StringUtils.isNotEmpty(enoviaDateTimeFormat)) {
            return dateTime.print(new DateTimeDisplay(enoviaDateTimeFormat));
        }
        return Long.toString(dateTime.to(enoviaTimeUnit));
    }



    /* (non-Javadoc)
     * @see com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime#toCloudViewDateTime()
     */
    @Override
    public String toCloudViewDateTime() {
        return dateTime.print(new DateTimeDisplay(cloudViewDateTimeFormat));
    }


    /**
     * convert date time string from ENOVIA in pre V6 format.
     * V5 date time string is a time stamp in seconds
     * @param originalDateTime date time string in conventional ENOVIA
     * @param cloudViewDateTimeFormat date time format for cloudview
     * @return {@link ENOVIADateTime}, or null if the string is not a valid long
     */
    protected static final ENOVIADateTime fromV5String(String originalDateTime,
                                                        String cloudViewDateTimeFormat) {
        Long enoviaDateTime;
        try {
            // Long.parseLong throws NumberFormatException for null, empty, non-numeric or
            // out-of-range text. Each of those cases is logged and yields null instead of an
            // exception.
            enoviaDateTime = Long.parseLong(originalDateTime);
        } catch (NumberFormatException ex) {
            logger.error("DateTime string '" + originalDateTime + "' is no a valid long", ex);
            return null;
        }
        return new ENOVIADateTimeImpl(DateTimeWrapper.newDateTime(enoviaDateTime.longValue(),
                                                                  TimeUnit.SECONDS),
                                       originalDateTime,
                                       TimeUnit.SECONDS,
                                       cloudViewDateTimeFormat);
    }

    /**
     * convert date time string coming from ENOVIA in V6 format
     * @param originalDateTime date time string in ENOVIA in V6 format
     * @param enoviaDateTimeFormat date time format in ENOVIA in V6
     * @return {@link ENOVIADateTime}, or null if the string cannot be parsed
     */
    protected static final ENOVIADateTime fromV6String(final String originalDateTime,
                                                       final String enoviaDateTimeFormat,
                                                       final String cloudViewDateTimeFormat) {
        //empty string
        if(StringUtils.isEmpty(originalDateTime)) {
            // Null and empty input return null without logging.
            return null;
        }

        if(StringUtils.isEmpty(enoviaDateTimeFormat)) {
            // This recursion runs at most one level, because the substituted pattern is never
            // empty.
            return fromV6String(originalDateTime,
                                ENOVIA_V6_DATE_FORMAT_1,
                                cloudViewDateTimeFormat);
        }

        try {
            // Only ParseException from fromPattern is caught below. Any other exception from the
            // wrapper reaches the caller.
            return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(originalDateTime,
                                                                      enoviaDateTimeFormat),
                                          originalDateTime,
                                          enoviaDateTimeFormat,
                                          cloudViewDateTimeFormat);
        } catch (ParseException e) {
            if(logger.isDebugEnabled()) {
                logger.debug("Cannot parse date '{}' from ENOVIA date time format '{}'", originalDateTime, enoviaDateTimeFormat);
            }
            //try other patterns
            for(final String enoviaDateTimeFormat2 : ALTERNATE_FORMATS) {
                // The first alternate that parses wins, and the instance stores that alternate as
                // its pattern. As a result, toENOVIADateTime prints in the matching pattern, not
                // in the pattern that was requested. If the requested pattern equals the first
                // alternate, that pattern is tried twice.
                try {
                    return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(originalDateTime,
                                                                              enoviaDateTimeFormat2),
                                                  originalDateTime,
                                                  enoviaDateTimeFormat2,
                                                  cloudViewDateTimeFormat);
                } catch (ParseException e1) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Cannot parse date '{}' from ENOVIA date time format '{}'", e, originalDateTime, enoviaDateTimeFormat2);
                    }
                }
            }
            // This is reached only after the requested pattern and all three alternates have
            // failed. The method then falls through to return null.
            logger.error("Cannot parse date '{}' from ENOVIA date time format '{}'", originalDateTime, enoviaDateTimeFormat);
        }

        return null;
    }


    /**
     * Convert date from CloudView
     * @param originalDateTime date time string in cloudview format
     * @param enoviaDateTimeFormat date time format in ENOVIA
     * @param cloudViewDateTimeFormat date time format for cloudview
     * @return {@link ENOVIADateTime}
     * @throws Exception
     */
    public final static ENOVIADateTime fromCloudViewString(final String originalDateTime,
                                                            final String enoviaDateTimeFormat,
                                                            final String cloudViewDateTimeFormat) throws Exception {
        // The text is parsed with the fixed CLOUDVIEW_DATE_FORMAT constant. A ParseException is
        // not caught here; it propagates to the caller.
        return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(originalDateTime,
                                                                  CLOUDVIEW_DATE_FORMAT),
                                      originalDateTime,
                                      enoviaDateTimeFormat,
                                      cloudViewDateTimeFormat);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Printing would otherwise dereference a null wrapper. This matters because the public
        // constructor does not reject null.
        if(dateTime == null) {
            return "datetime=null";
        }
        return dateTime.print(new DateTimeDisplay(cloudViewDateTimeFormat));
    }
    
    
    /**
     * This sets up DEBUG logging to a file and then prints three fromV6String results, each of
     * which may be null. The second call passes a null pattern, so the default pattern is tried
     * first.
     */
    public static void main(String[] args) throws Exception {
        new LogConfigurationHelper(new LogConfig("DEBUG", "run", "test.log", true)).configure();
        System.out.println(fromV6String("2014-12-03 12:40:24", "M/d/yyyy h:mm:ss a", CLOUDVIEW_DATE_FORMAT));
        System.out.println(fromV6String("2015/06/07@00:50:54:GMT", null, CLOUDVIEW_DATE_FORMAT));
        System.out.println(fromV6String("2016-11-29 16:08:03", "M/d/yyyy h:mm:ss a", CLOUDVIEW_DATE_FORMAT));
    }

    @Override
    public DateTimeWrapper getDateTime() {
        return dateTime;
    }

    @Override
    public String getOriginalDateTime() {
        return originalDateTime;
    }

    @Override
    public int compareTo(final ENOVIADateTime that) {
        // Ordering uses only the wrapped date-times. Neither instance's original string or
        // patterns affect it.
        return this.getDateTime().compareTo(that.getDateTime());
    }

    @Override
    public int hashCode() {
        // This uses the same three values that equals compares. enoviaDateTimeFormat and
        // enoviaTimeUnit are left out, so instances that differ only in those fields are equal.
        return Objects.hashCode(dateTime, originalDateTime, cloudViewDateTimeFormat);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ENOVIADateTime)) {
            return false;
        }
        final ENOVIADateTime that = ENOVIADateTime.class.cast(object);
        // The static type of that is ENOVIADateTime, so this call resolves to the overload below
        // rather than recursing into equals(Object).
        return equals(that);
    }

    public boolean equals(final ENOVIADateTime that) {
        if (null == that) {
            return false;
        }
        return Objects.equal(this.dateTime, that.getDateTime()) &&
            Objects.equal(this.originalDateTime, that.getOriginalDateTime()) &&
            Objects.equal(this.cloudViewDateTimeFormat, that.getCloudViewDateTimeFormat());
    }
}
