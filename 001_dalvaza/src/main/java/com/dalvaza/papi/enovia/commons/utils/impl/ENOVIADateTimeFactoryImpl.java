/*
 * Builds ENOVIADateTime values from wrapped date times, java.util.Date values and ENOVIA strings,
 * using one ENOVIA format and one CloudView format fixed at construction. The constructor builds
 * an ordered locale array once: formatting always uses its first entry, while parsing tries each
 * entry in turn until one succeeds. An empty ENOVIA format makes Date conversion and parsing use
 * V5 strings of seconds since the epoch. Equality and hashing look only at the two formats, so
 * factories that differ only in locales compare equal.
 */
package com.dalvaza.papi.enovia.commons.utils.impl;

import com.dalvaza.papi.enovia.commons.ConnectorsEnvironment;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ENOVIADateTimeFactoryImpl implements ENOVIADateTimeFactory {
    
    public static final String PARSE_DATE_LOCALE_PREFERRED = "format.date.parse.locale.preferred";

    private final String enoviaDateTimeFormat;
    private final String cloudViewDateTimeFormat;
    private final Locale[] locales;
    
    public ENOVIADateTimeFactoryImpl(String enoviaDateTime, String cvDateTimeFormat) {
        super();
        enoviaDateTimeFormat = enoviaDateTime;
        // A null CloudView format falls back to the default pattern, but a null ENOVIA format is
        // kept and later selects the V5 paths.
        cloudViewDateTimeFormat = (cvDateTimeFormat == null) ? ENOVIADateTimeImpl.CLOUDVIEW_DATE_FORMAT : cvDateTimeFormat;
        
        // Preferred locales
        String preferredLocales = ConnectorsEnvironment.getInstance().getEnvironmentProperty(PARSE_DATE_LOCALE_PREFERRED);
        // The linked set keeps the property's order and drops duplicates; tags not among the JVM's
        // available locales are skipped silently. For example, "fr-FR, ,en-US" with default locale
        // fr_FR gives [fr_FR, en_US].
        Set<Locale> locales = Sets.newLinkedHashSet();
        if (!Strings.isNullOrEmpty(preferredLocales)) {
            final Set<Locale> availableLocales = Sets.newHashSet(Locale.getAvailableLocales());
            for (String languageTag : Splitter.on(',').trimResults().omitEmptyStrings().split(preferredLocales)) {
                Locale locale = Locale.forLanguageTag(languageTag);
                if (availableLocales.contains(locale)) {
                    locales.add(locale);
                }
            }
        }
        
        // The default locale and then US are appended only if absent, so the array is never empty
        // and locales[0] is always valid.
        if (!locales.contains(Locale.getDefault())) {
            locales.add(Locale.getDefault());
        }
        if (!locales.contains(Locale.US)) {
            locales.add(Locale.US);
        }
        this.locales = locales.toArray(new Locale[0]);
    }

    @Override
    public ENOVIADateTime fromDateTime(DateTimeWrapper dt) {
        // The first preferred locale, or the default locale when none was configured.
        Locale locale = locales[0];
        return ENOVIADateTimeImpl.fromV6String(dt.print(new DateTimeDisplay(enoviaDateTimeFormat),locale), enoviaDateTimeFormat, cloudViewDateTimeFormat, locale);
    }

    @Override
    public ENOVIADateTime fromDateTime(Date date) {
        // Without an ENOVIA format the date is given as a V5 timestamp in seconds.
        if (StringUtils.isEmpty(enoviaDateTimeFormat)) {
            // Integer division truncates milliseconds, e.g. 1500 ms becomes "1".
            return ENOVIADateTimeImpl.fromV5String(String.valueOf(date.getTime() / 1000L), cloudViewDateTimeFormat);
        }
        Locale locale = locales[0];
        return ENOVIADateTimeImpl.fromV6String(new SimpleDateFormat(enoviaDateTimeFormat, locale).format(date), enoviaDateTimeFormat, cloudViewDateTimeFormat, locale);
    }
    
    @Override
    public ENOVIADateTime parseFromEnoviaString(String enoviaDateTime) {
        if (StringUtils.isNotEmpty(enoviaDateTimeFormat)) {
            ENOVIADateTime result = null;
            // The first non-null result wins; if every locale fails, null is returned. Each
            // attempt also tries the alternate formats for that locale.
            for (Locale locale : locales) {
                result = ENOVIADateTimeImpl.fromV6String(enoviaDateTime, enoviaDateTimeFormat, cloudViewDateTimeFormat, locale);
                if (result != null) {
                    break;
                }
            }
            return result;
        } else {
            return ENOVIADateTimeImpl.fromV5String(enoviaDateTime, cloudViewDateTimeFormat);
        }
    }

    @Override
    public String getEnoviaDateTimeFormat() {
        return enoviaDateTimeFormat;
    }

    @Override
    public String getCloudViewDateTimeFormat() {
        return cloudViewDateTimeFormat;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(getEnoviaDateTimeFormat(), getCloudViewDateTimeFormat());
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Any implementation of the interface can match, compared through its getters, which keeps
        // equals consistent with hashCode.
        if (!(obj instanceof ENOVIADateTimeFactory)){
            return false;
        }
        
        ENOVIADateTimeFactory other = ENOVIADateTimeFactory.class.cast(obj);
        return Objects.equal(getEnoviaDateTimeFormat(), other.getEnoviaDateTimeFormat())
                && Objects.equal(getCloudViewDateTimeFormat(), other.getCloudViewDateTimeFormat());
    }
}
