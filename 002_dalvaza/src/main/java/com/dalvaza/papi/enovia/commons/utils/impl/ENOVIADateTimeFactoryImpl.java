/*
 * Builds date-time values from text or from Date and DateTimeWrapper inputs, using the two display
 * patterns held by each factory instance. Parsing depends on whether enoviaDateTimeFormat is
 * empty. With a pattern, input goes to ENOVIADateTimeImpl.fromV6String. Without one, the text is
 * read as a count of epoch seconds by fromV5String. Both factory methods turn their input into
 * that same text first and then parse it, so each result carries an original string. Instances
 * hold only the two immutable patterns, and equality and hashing use just those two patterns.
 */
package com.dalvaza.papi.enovia.commons.utils.impl;

import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ENOVIADateTimeFactoryImpl implements ENOVIADateTimeFactory {

    private final String enoviaDateTimeFormat;

    /**
     * date time format for cloudview
     */
    private final String cloudViewDateTimeFormat;

    public ENOVIADateTimeFactoryImpl(final String enoviaDateTimeFormat,
                                     final String cloudViewDateTimeFormat) {
        this.enoviaDateTimeFormat = enoviaDateTimeFormat;
        // Only null is replaced by ENOVIADateTimeImpl.CLOUDVIEW_DATE_FORMAT; an empty string is
        // kept as given. So getCloudViewDateTimeFormat never returns null, while
        // enoviaDateTimeFormat may be null or empty.
        this.cloudViewDateTimeFormat = (cloudViewDateTimeFormat != null) ? cloudViewDateTimeFormat
                : ENOVIADateTimeImpl.CLOUDVIEW_DATE_FORMAT;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory#parseFromEnoviaString(java.lang.String)
     */
    @Override
    public ENOVIADateTime parseFromEnoviaString(final String dateTimeString) {
        // Null and empty patterns both choose the seconds path. Either parser may return null:
        // fromV5String does so when Long.parseLong fails, which includes null input, and
        // fromV6String does so when no pattern matches.
        if(StringUtils.isNotEmpty(enoviaDateTimeFormat)) {
            return ENOVIADateTimeImpl.fromV6String(dateTimeString,
                                                   enoviaDateTimeFormat,
                                                   cloudViewDateTimeFormat);
        }
        return ENOVIADateTimeImpl.fromV5String(dateTimeString,
                                               cloudViewDateTimeFormat);
    }
    
    @Override
    public ENOVIADateTime fromDateTime(final Date date) {
        // Without an ENOVIA format the date is given as a V5 timestamp in seconds. Otherwise it is
        // first printed in the ENOVIA format and then parsed back, so the result keeps
        // that text as its original string.
        if(StringUtils.isEmpty(enoviaDateTimeFormat)) {
            // Integer division drops the milliseconds, so 1500000000999 ms becomes the string
            // "1500000000". That string is then parsed back as seconds.
            return ENOVIADateTimeImpl.fromV5String(String.valueOf(date.getTime() / 1000L),
                                                   cloudViewDateTimeFormat);
        }
        return  ENOVIADateTimeImpl.fromV6String(new SimpleDateFormat(enoviaDateTimeFormat).format(date),
                enoviaDateTimeFormat,
                cloudViewDateTimeFormat);
    }
    
    @Override
    public ENOVIADateTime fromDateTime(final DateTimeWrapper dateTime) {
        // The wrapper is printed with enoviaDateTimeFormat and reparsed, so the result's original
        // string is that printed text. Unlike the Date overload, there is no seconds branch here.
        return  ENOVIADateTimeImpl.fromV6String(dateTime.print(new DateTimeDisplay(enoviaDateTimeFormat)),
                                                enoviaDateTimeFormat,
                                                cloudViewDateTimeFormat);
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory#getEnoviaDateTimeFormat()
     */
    @Override
    public String getEnoviaDateTimeFormat() {
        return enoviaDateTimeFormat;
    }

    /* (non-Javadoc)
     * @see com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory#getCloudViewDateTimeFormat()
     */
    @Override
    public String getCloudViewDateTimeFormat() {
        return cloudViewDateTimeFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getEnoviaDateTimeFormat(),
                getCloudViewDateTimeFormat());
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Any ENOVIADateTimeFactory implementation can be equal to this one, because the
        // comparison uses the interface getters and not the fields. hashCode hashes the same two
        // values, so the two methods stay consistent.
        if (!(object instanceof ENOVIADateTimeFactory)) {
            return false;
        }
        final ENOVIADateTimeFactory that = ENOVIADateTimeFactory.class.cast(object);
        return Objects.equal(this.getEnoviaDateTimeFormat(), that.getEnoviaDateTimeFormat()) &&
                Objects.equal(this.getCloudViewDateTimeFormat(), that.getCloudViewDateTimeFormat());
    }
}
