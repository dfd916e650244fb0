package com.dalvaza.papi.enovia.commons.utils.impl;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * A date time carrying both its parsed value and the original ENOVIA text, printable back in
 * ENOVIA or CloudView form.
 */
public class ENOVIADateTimeImpl implements ENOVIADateTime {

    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(ENOVIADateTimeImpl.class);

    private static final String ENOVIA_V6_DATE_FORMAT_1 = "MM/dd/yyyy' 'HH:mm:ss' 'a";

    private static final String ENOVIA_V6_DATE_FORMAT_2 = "yyyy/MM/dd'@'HH:mm:ss':'z";

    private static final String ENOVIA_V6_DATE_FORMAT_3 = "yyyy-MM-dd' 'HH:mm:ss";

    private static final Iterable<String> ALTERNATE_FORMATS = ImmutableList.of(
            ENOVIA_V6_DATE_FORMAT_1,
            ENOVIA_V6_DATE_FORMAT_2,
            ENOVIA_V6_DATE_FORMAT_3);
    
    public static final String CLOUDVIEW_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    private final DateTimeWrapper dateTime;

    private final String originalDateTime;

    private final String enoviaDateTimeFormat;
    
    /**
     * Set only by the V5 constructor; exactly one of this and enoviaDateTimeFormat is non-null.
     */
    private final TimeUnit enoviaTimeUnit;
    
    private final String cloudViewDateTimeFormat;
    
    /**
     * Constructor for ENOVIA date times expressed as a number of time units (V5)
     * 
     * @param dateTime
     * @param originalDateTime
     * @param enoviaTimeUnit
     * @param cvDateTimeFormat
     */
    private ENOVIADateTimeImpl(DateTimeWrapper dateTime, String originalDateTime, TimeUnit enoviaTimeUnit, String cvDateTimeFormat) {
        super();
        this.dateTime = dateTime;
        this.enoviaDateTimeFormat = null;
        this.originalDateTime = originalDateTime;
        this.enoviaTimeUnit = enoviaTimeUnit;
        this.cloudViewDateTimeFormat = cvDateTimeFormat != null ? cvDateTimeFormat : CLOUDVIEW_DATE_FORMAT;
    }

    /**
     * Constructor for custom ENOVIA DateTime format
     * 
     * @param dateTime
     * @param originalDateTime
     * @param enoviaDateTimeFormat
     * @param cloudViewDateTimeFormat
     */
    public ENOVIADateTimeImpl(DateTimeWrapper dateTime, String originalDateTime, String enoviaDateTimeFormat, String cloudViewDateTimeFormat) {
        super();
        this.dateTime = dateTime;
        this.enoviaDateTimeFormat = enoviaDateTimeFormat;
        this.originalDateTime = originalDateTime;
        this.enoviaTimeUnit = null;

        if (cloudViewDateTimeFormat != null) {
            this.cloudViewDateTimeFormat = cloudViewDateTimeFormat;
        } else {
            this.cloudViewDateTimeFormat = CLOUDVIEW_DATE_FORMAT;
        }
    }

    @Override
    public String getCloudViewDateTimeFormat() {
        return cloudViewDateTimeFormat;
    }
    
    @Override
    public String toENOVIADateTime() {
        // A null or empty format means a V5 value, printed as a plain number in enoviaTimeUnit.
        if (StringUtils.isNotEmpty(enoviaDateTimeFormat)) {
            return dateTime.print(new DateTimeDisplay(enoviaDateTimeFormat));
        } else {
            return Long.toString(dateTime.to(enoviaTimeUnit));
        }
    }

    @Override
    public String toCloudViewDateTime() {
        return dateTime.print(new DateTimeDisplay(cloudViewDateTimeFormat));
    }

    /**
     * Constructs a new {@link ENOVIADateTime} object from the specific
     * <tt>dateTime</tt> string with the V5 format.
     * 
     * @param dateTime the date time provided with the V5 format
     */
    protected final static ENOVIADateTime fromV5String(String dateTime, String cloudViewDateTimeFormat) {
        Long time;
        try {
            // V5 values are whole seconds; any non-numeric text, including null or empty, is
            // logged and yields null.
            time = Long.parseLong(dateTime);
        } catch (NumberFormatException e) {
            logger.error("DateTime string '" + dateTime + "' is no a valid long", e);
            return null;
        }
        
        // The original string is kept as given, so getOriginalDateTime returns the caller's text
        // rather than a reformatted one.
        return new ENOVIADateTimeImpl(DateTimeWrapper.newDateTime(time, TimeUnit.SECONDS), dateTime, TimeUnit.SECONDS, cloudViewDateTimeFormat);
    }

    /**
     * Constructs a new {@link ENOVIADateTime} object from the specific
     * <tt>dateTime</tt> string with a custom ENOVIA date time format
     * <tt>enoviaDateTimeFormat</tt>
     * 
     * @param dateTime the date time provided with the format
     *            <tt>enoviaDateTimeFormat</tt>
     * @param enoviaDateTimeFormat
     */
    protected final static ENOVIADateTime fromV6String(String dateTime, String enoviaDateTimeFormat, String cloudViewDateTimeFormat, Locale locale) {
        if (StringUtils.isEmpty(dateTime)) {
            return null;
        }
        
        if (StringUtils.isEmpty(enoviaDateTimeFormat)) {
            // The default format is non-empty, so this recursion runs only once.
            return fromV6String(dateTime, getDefaultEnoviaDateTimeFormat(), cloudViewDateTimeFormat, locale);
        } else {
            try {
                return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(dateTime, enoviaDateTimeFormat, locale), dateTime, enoviaDateTimeFormat, cloudViewDateTimeFormat);
            } catch (ParseException e) {
                // The alternates are tried with the same locale, and the format that matched is
                // stored, so toENOVIADateTime later prints in that format rather than the
                // requested one.
                for (String alternateFormat : ALTERNATE_FORMATS) {
                    try {
                        return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(dateTime, alternateFormat, locale), dateTime, alternateFormat, cloudViewDateTimeFormat);
                    } catch (ParseException pe) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                    "Cannot parse date '{}' from ENOVIA date time format '{}' with locale '{}'",
                                    pe,
                                    dateTime,
                                    alternateFormat,
                                    locale);
                        }
                    }
                }
                
                // The AM/PM names are gathered only to make the error message explain locale
                // mismatches; any failure here is swallowed so logging cannot throw.
                Set<String> meridia = Collections.emptySet();
                try {
                    meridia = Calendar.getInstance(TimeZone.getDefault(), locale).getDisplayNames(Calendar.AM_PM, Calendar.SHORT, locale).keySet();
                } catch (Throwable t) {
                    meridia = Collections.emptySet();
                }
                
                if (logger.isVerboseEnabled()) {
                    
                    logger.error("Cannot parse date '{}' from ENOVIA date time format '{}' with locale '{}' and meridiem {} at offset {}", e, dateTime, enoviaDateTimeFormat, locale, meridia, e.getErrorOffset());
                } else {
                    logger.error("Cannot parse date '{}' from ENOVIA date time format '{}' with locale '{}' and meridiem {} because {} at offset {}", dateTime, enoviaDateTimeFormat, locale, meridia, e.toString(), e.getErrorOffset());
                }
                // Returning null rather than throwing lets the factory move on to its next locale.
                return null;
            }
        }
    }

    /**
     * Constructs a new {@link ENOVIADateTime} object from the specific
     * <tt>dateTime</tt> string in the CloudView date format
     * ({@link #CLOUDVIEW_DATE_FORMAT}).
     * 
     * @param dateTime the date time provided in the CloudView date format
     * @param enoviaDateTimeFormat the ENOVIA date time format
     * @param cloudViewFormatPattern the CloudView date time format
     */
    public final static ENOVIADateTime fromCloudViewString(String dateTime, String enoviaDateTimeFormat, String cloudViewFormatPattern) throws Exception {
        // Parsing always uses CLOUDVIEW_DATE_FORMAT, whatever cloudViewFormatPattern holds; the
        // pattern only affects later printing.
        return new ENOVIADateTimeImpl(DateTimeWrapper.fromPattern(dateTime, CLOUDVIEW_DATE_FORMAT), dateTime, enoviaDateTimeFormat, cloudViewFormatPattern);
    }
    
    /**
     * Gets a String representation of this date time object
     * in CloudView format.
     */
    @Override
    public String toString() {
        // Guards against a null value so toString is usable in log messages.
        if (dateTime == null) {
            return "datetime=null";
        }
        return dateTime.print(new DateTimeDisplay(cloudViewDateTimeFormat));
    }

    /**
     * Default ENOVIA V6 date time format: two digit month and day, four digit
     * year, a space, two digit hours, minutes and seconds separated by colons,
     * a space and the AM/PM marker.
     * 
     * @return the default ENOVIA V6 date time format
     */
    public static String getDefaultEnoviaDateTimeFormat() {
        return ENOVIA_V6_DATE_FORMAT_1;
    }

    @Override
    public DateTimeWrapper getDateTime() {
        return dateTime;
    }

    @Override
    public int compareTo(ENOVIADateTime o) {
        return getDateTime().compareTo(o.getDateTime());
    }
    
    @Override
    public String getOriginalDateTime() {
        return originalDateTime;
    }

    @Override
    public int hashCode() {
            // Uses the same three fields as equals; the ENOVIA format and time unit are not
            // compared.
            return Objects.hashCode(dateTime, originalDateTime, cloudViewDateTimeFormat);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ENOVIADateTime)){
            return false;
        }
        
        return equals(ENOVIADateTime.class.cast(obj));
    }

    @Override
    public boolean equals(ENOVIADateTime other) {
        
        if (null == other) {
            return false;
        }

        return Objects.equal(dateTime, other.getDateTime()) &&
                Objects.equal(originalDateTime, other.getOriginalDateTime()) &&
                Objects.equal(cloudViewDateTimeFormat, other.getCloudViewDateTimeFormat());
    }
}
