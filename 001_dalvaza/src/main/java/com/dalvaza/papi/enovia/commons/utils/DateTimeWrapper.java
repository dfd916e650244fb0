package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link DateTimeWrapper} is a wrapper for date time manipulation.
 *
 */
public final class DateTimeWrapper implements Comparable<DateTimeWrapper> {
    
    /**
     * The wrapper is mutable: every plus/minus call replaces the held Date, so any holder of the
     * same wrapper sees the change. The Date handed in or returned is shared as is, not copied.
     */
    private final AtomicReference<Date> dateRef;

    
    /**
     * New instance of {@link DateTimeWrapper} with a reference to a
     * {@link Date} object
     * 
     * @param date
     */
    private DateTimeWrapper(Date date) {
        // This is the only place a wrapper is built, so the held Date is never null; the null
        // checks in toString, before and after can only fail if that changes.
        Preconditions.checkArgument(date != null);
        this.dateRef = new AtomicReference<Date>(date);
    }

    
    /**
     * Max between two {@link Date} object
     * 
     * @param date1 the first {@link Date}
     * @param date2 the second {@link Date}
     * @return the max between date1 and date2
     */
    public static Date max(Date date1, Date date2) {
        // When the two dates are equal, date1 is returned. A null argument throws
        // NullPointerException.
        return date1.compareTo(date2) < 0 ? date2 : date1;
    }

    /**
     * Min between two {@link Date} object
     * 
     * @param date1 the first {@link Date}
     * @param date2 the second {@link Date}
     * @return the min between date1 and date2
     */
    public static Date min(Date date1, Date date2) {
        // When the two dates are equal, date2 is returned, the opposite of max.
        return date1.compareTo(date2) < 0 ? date1 : date2;
    }
    
    /**
     * Add x year to the underlying {@link Date} object
     * 
     * @param year
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusYear(int year) {
        // The arithmetic goes through a Calendar in the default time zone, so month and year steps
        // follow calendar rules, e.g. Jan 31 plus one month gives the last day of February.
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.YEAR, year);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract y years from the underlying {@link Date} object
     * 
     * @param year
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusYear(int year) {
        // Negating Integer.MIN_VALUE overflows back to itself, so minus with that value adds
        // instead. The same holds for every minus method below.
        return this.plusYear(-1 * year);
    }

    /**
     * Add n months to the underlying {@link Date} object
     * 
     * @param month
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusMonth(int month) {
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.MONTH, month);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract m months from the underlying {@link Date} object
     * 
     * @param month
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusMonth(int month) {
        return this.plusMonth(-1 * month);
    }

    /**
     * Add d day(s) to the underlying {@link Date} object
     * 
     * @param day
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusDay(int day) {
        Calendar cal = getCurrentCalendar();
        // DAY_OF_YEAR is added, not a fixed 24 hours, so across a daylight-saving change the
        // wall-clock time stays the same and the elapsed time is 23 or 25 hours.
        cal.add(Calendar.DAY_OF_YEAR, day);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract d day(s) from the underlying {@link Date} object
     * 
     * @param day
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusDay(int day) {
        return this.plusDay(-1 * day);
    }

    /**
     * Add ms milli to the underlying {@link Date} object
     * 
     * @param milli
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusMilli(int milli) {
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.MILLISECOND, milli);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract ms milli from the underlying {@link Date} object
     * 
     * @param milli
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusMilli(int milli) {
        return this.plusMilli(-1 * milli);
    }

    /**
     * Add s second(s) to the underlying {@link Date} object
     * 
     * @param second
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusSecond(int second) {
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.SECOND, second);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract s second(s) from the underlying {@link Date} object
     * 
     * @param second
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusSecond(int second) {
        return this.plusSecond(-1 * second);
    }

    /**
     * Add m minute(s) to the underlying {@link Date} object
     * 
     * @param minute
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusMinute(int minute) {
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.MINUTE, minute);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract m minute(s) from the underlying {@link Date} object
     * 
     * @param minute
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusMinute(int minute) {
        return this.plusMinute(-1 * minute);
    }

    /**
     * Add h hour(s) to the underlying {@link Date} object
     * 
     * @param hour
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plusHour(int hour) {
        Calendar cal = getCurrentCalendar();
        // HOUR is the 12-hour field, but add() still moves by whole hours, so adding 13 moves 13
        // hours forward.
        cal.add(Calendar.HOUR, hour);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract h hour(s) from the underlying {@link Date} object
     * 
     * @param hour
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minusHour(int hour) {
        return this.plusHour(-1 * hour);
    }

    /**
     * Add hour(s)/minute(s)/second(s)/milli(s)/day(s) to the underlying {@link Date} object
     * 
     * @param plus the amount to add to the {@link Date}
     * @param unit the time unit {@link TimeUnit} for the plus param
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper plus(int plus, TimeUnit unit) {
        // Only milliseconds through days are mapped. Any other unit reaches the default branch
        // before the date is touched, so the wrapper stays unchanged.
        int calendarUnit = -1;
        switch (unit) {
        case MILLISECONDS:
            calendarUnit = Calendar.MILLISECOND;
            break;
        case SECONDS:
            calendarUnit = Calendar.SECOND;
            break;
        case MINUTES:
            calendarUnit = Calendar.MINUTE;
            break;
        case HOURS:
            calendarUnit = Calendar.HOUR;
            break;
        case DAYS:
            calendarUnit = Calendar.DAY_OF_YEAR;
            break;
        default:
            // IllegalAccessError is an Error, not an exception, so catch (Exception) blocks do not
            // catch it.
            throw new IllegalAccessError("TimeUnit '" + unit + "' is not supported");
        }
        Calendar cal = getCurrentCalendar();
        cal.add(calendarUnit, plus);
        dateRef.set(cal.getTime());
        return this;
    }

    /**
     * Subtract hour(s)/minute(s)/second(s)/milli(s)/day(s) from the underlying {@link Date} object
     * 
     * @param minus the amount to subtract to the {@link Date}
     * @param unit the time unit {@link TimeUnit} for the minus param
     * @return the {@link DateTimeWrapper} instance itself (to make possible to
     *         chain method calls)
     */
    public DateTimeWrapper minus(int minus, TimeUnit unit) {
        return this.plus(-1 * minus, unit);
    }

    /**
     * @return the underlying {@link Date} object
     */
    public Date toDate() {
        return dateRef.get();
    }

    /**
     * @return the underlying date as a {@link java.sql.Date}
     */
    public java.sql.Date toSQLDate() {
        // The result holds the full millisecond value, time of day included.
        return new java.sql.Date(to(TimeUnit.MILLISECONDS));
    }

    /**
     * Format the underlying {@link Date} object with the specific pattern using the default locale
     * @param pattern
     * @return the date time string representation of the {@link Date} object with the specific pattern
     *         using the default locale
     */
    public String print(String pattern) {
        return print(pattern, Locale.getDefault());
    }

    /**
     * Format the underlying {@link Date} object with the specific pattern using the specified locale
     * @param pattern
     * @param locale
     * @return the date time string representation of the {@link Date} object with the specific pattern
     *         using the specified locale
     */
    public String print(String pattern, Locale locale) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(dateRef.get());
    }

    /**
     * Parse a specific pattern date time string
     * @param dateTime the date string representation
     * @param pattern the date time pattern to parse with
     * @return the {@link DateTimeWrapper} corresponding to the date string representation
     * @throws ParseException
     */
    public static DateTimeWrapper fromPattern(String dateTime, String pattern) throws ParseException {
        return fromPattern(dateTime, pattern, Locale.getDefault());
    }

    /**
     * Parse a specific pattern date time string using the specified locale
     * @param dateTime the date string representation
     * @param pattern the date time pattern to parse with
     * @param locale
     * @return the {@link DateTimeWrapper} corresponding to the date string representation
     * @throws ParseException
     */
    public static DateTimeWrapper fromPattern(String dateTime, String pattern, Locale locale) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        // parse() reads only as much of the string as the pattern matches; any trailing text is
        // ignored.
        return new DateTimeWrapper(sdf.parse(dateTime));
    }

    
    public String print(DateTimeDisplay dtDisplay) {
        return print(dtDisplay, Locale.getDefault());
    }
    
    /**
     * A null display, or one with neither a format nor a time unit, falls back to a default
     * DateTimeDisplay. The fallback drops the locale passed in and uses the default locale.
     */
    public String print(DateTimeDisplay dtDisplay, Locale locale) {
        String strDateTime;
        if (dtDisplay == null) {
            return print(new DateTimeDisplay());
        }
        if (StringUtils.isNotEmpty(dtDisplay.getDateTimeFormat())) {
            strDateTime = print(dtDisplay.getDateTimeFormat(), locale);
        } else {
            if (dtDisplay.getTimeUnit() != null) {
                // A unit without a format prints the epoch count in that unit; see to(TimeUnit)
                // for the supported units.
                strDateTime = Long.toString(to(dtDisplay.getTimeUnit()));
            } else {
                return print(new DateTimeDisplay());
            }
        }
        return strDateTime;
    }
    
    /**
     * Return the corresponding time of the underlying {@link Date} object in the specified time unit
     * @param unit
     * @return the corresponding time of the underlying {@link Date} object in the specified time unit
     */
    public long to(TimeUnit unit) {
        // Only SECONDS, MILLISECONDS and MINUTES are converted. Any other unit, hours or days
        // included, returns epoch milliseconds.
        Date date = dateRef.get();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (unit == TimeUnit.SECONDS) {
            // The long division truncates toward zero before the Double wrap, so the wrap changes
            // nothing. For example, 90500 ms gives 90 seconds, and -1500 ms gives -1, not -2.
            return Double.valueOf(cal.getTimeInMillis() / 1000L).longValue();
        } else if (unit == TimeUnit.MILLISECONDS) {
            return cal.getTimeInMillis();
        } else if (unit == TimeUnit.MINUTES) {
            return Double.valueOf(cal.getTimeInMillis() / (1000L * 60L)).longValue();
        }
        return cal.getTimeInMillis();
    }

    /**
     * Get a {@link Calendar} instance set to the underlying {@link Date}
     * @return
     */
    private Calendar getCurrentCalendar() {
        Date date = dateRef.get();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
    
    /**
     * Create an instance of {@link DateTimeWrapper} from the current {@link Date}
     * @return a {@link DateTimeWrapper} instance from the current {@link Date}
     */
    public static DateTimeWrapper now() {
        return new DateTimeWrapper(new Date());
    }

    /**
     * Create an instance of {@link DateTimeWrapper} from a time in the specified time unit
     * @param time
     * @param unit
     * @return a {@link DateTimeWrapper} instance from a time in the specified time unit
     */
    public static DateTimeWrapper newDateTime(long time, TimeUnit unit) {
        // The unit rules match to(): SECONDS and MINUTES are scaled to milliseconds, and every
        // other unit, HOURS and DAYS included, is taken as milliseconds. For example, (2, MINUTES)
        // gives 120000 ms after the epoch.
        Calendar time2Increment = Calendar.getInstance();
        long timeInTimeUnitMs = time;
        if (unit == TimeUnit.SECONDS) {
            timeInTimeUnitMs *= 1000L; // transform second to milliseconds
        }
        if (unit == TimeUnit.MINUTES) {
            timeInTimeUnitMs *= (60 * 1000L); // transform minute to milliseconds
        }
        time2Increment.setTimeInMillis(timeInTimeUnitMs);
        return new DateTimeWrapper(time2Increment.getTime());
    }
    
    /**
     * Create an instance of {@link DateTimeWrapper} from an instance of {@link Date}
     * @param date
     * 
     * @return a {@link DateTimeWrapper} instance from an instance of {@link Date}
     */
    public static DateTimeWrapper newDateTime(Date date) {
        return new DateTimeWrapper(date);
    }

    /**
     * Get the {@link DateTimeWrapper} string representation
     * @return the {@link DateTimeWrapper} string representation which is the {@link DateFormat} instance
     *         time representation
     */
    @Override
    public String toString() {
        Date date = dateRef.get();
        // The result depends on the default locale and time zone.
        return date != null ? DateFormat.getDateTimeInstance().format(date) : "null";
    }

    /**
     * Check if the underlying {@link Date} is before the one given in parameter
     * @param another the another {@link Date} to compare with
     * @return true if the underlying {@link Date} is before the one given in parameter, false otherwise
     */
    public boolean before(Date another) {
        Date date = dateRef.get();
        Preconditions.checkArgument(another != null, "The other date must not be null");
        Preconditions.checkState(date != null, "This date must not be null");
        return date.before(another);
    }
    
    /**
     * Check if the underlying {@link Date} is after the one given in parameter
     * @param another the another {@link Date} to compare with
     * @return true if the underlying {@link Date} is after the one given in parameter, false otherwise
     */
    public boolean after(Date another) {
        Date date = dateRef.get();
        Preconditions.checkArgument(another != null, "The other date must not be null");
        Preconditions.checkState(date != null, "This date must not be null");
        return date.after(another);
    }
    
    /**
     * Check if the underlying {@link Date} is before the one given in parameter
     * @param anotherDateTime the another {@link DateTimeWrapper} to compare with
     * @return true if the underlying {@link Date} is before the one given in parameter, false otherwise
     */
    public boolean before(DateTimeWrapper anotherDateTime) {
        // A null wrapper throws NullPointerException here, before the argument check in
        // before(Date) runs.
        return before(anotherDateTime.dateRef.get());
    }
    
    /**
     * Check if the underlying {@link Date} is after the one given in parameter
     * @param anotherDateTime the another {@link DateTimeWrapper} to compare with
     * @return true if the underlying {@link Date} is after the one given in parameter, false otherwise
     */
    public boolean after(DateTimeWrapper anotherDateTime) {
        return after(anotherDateTime.dateRef.get());
    }
    
    /**
     * @return the year of the underlying {@link Date} object
     */
    public int getYear() {
        return getCurrentCalendar().get(Calendar.YEAR);
    }

    /**
     * @return the month of the underlying {@link Date} object (January=0 February=1 ...)
     */
    public int getMonth() {
        return getCurrentCalendar().get(Calendar.MONTH);
    }

    /**
     * @return the day of month of the underlying {@link Date} object
     */
    public int getDayOfMonth() {
        return getCurrentCalendar().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the hour of the day of the underlying {@link Date} object
     */
    public int getHourOfDay() {
        return getCurrentCalendar().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @return the minute of the underlying {@link Date} object
     */
    public int getMinute() {
        return getCurrentCalendar().get(Calendar.MINUTE);
    }

    /**
     * @return the second of the underlying {@link Date} object
     */
    public int getSecond() {
        return getCurrentCalendar().get(Calendar.SECOND);
    }
    
    /**
     * The builder starts at today's date at midnight, in local time. Month is 0-based like
     * Calendar.MONTH, and out-of-range fields roll over leniently, e.g. month 12 becomes January
     * of the next year.
     */
    public static class DateTimeWrapperBuilder {
        private int year;
        private int month;
        private int dayOfMonth;
        private int hourOfDay;
        private int minute;
        private int second;
        private DateTimeWrapperBuilder() {
            DateTimeWrapper now = DateTimeWrapper.now();
            this.year = now.getYear();
            this.month = now.getMonth();
            this.dayOfMonth = now.getDayOfMonth();
            this.hourOfDay = 0;
            this.minute = 0;
            this.second = 0;
        }
        public DateTimeWrapperBuilder withYear(int year) {
            this.year = year;
            return this;
        }
        public DateTimeWrapperBuilder withMonth(int month) {
            this.month = month;
            return this;
        }
        public DateTimeWrapperBuilder withDayOfMonth(int dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
            return this;
        }
        public DateTimeWrapperBuilder withHourOfDay(int hourOfDay) {
            this.hourOfDay = hourOfDay;
            return this;
        }
        public DateTimeWrapperBuilder withMinute(int minute) {
            this.minute = minute;
            return this;
        }
        public DateTimeWrapperBuilder withSecond(int second) {
            this.second = second;
            return this;
        }
        public DateTimeWrapper build() {
            // Calendar.getInstance() starts at the current time and set() does not touch
            // MILLISECOND, so it is cleared explicitly to make builds with the same fields equal.
            Calendar cal = Calendar.getInstance();
            cal.set(this.year, this.month, this.dayOfMonth, this.hourOfDay, this.minute, this.second);
            cal.set(Calendar.MILLISECOND, 0);
            return newDateTime(cal.getTime());
        }
    }
    
    public static DateTimeWrapperBuilder builder() {
        return new DateTimeWrapperBuilder();
    }
    
    @Override
    public int compareTo(DateTimeWrapper another) {
        // Ordering, equals and hashCode all compare only the epoch milliseconds, so they agree.
        // Because the wrapper is mutable, changing one that sits in a hash set or map breaks
        // lookups.
        return this.dateRef.get().compareTo((another.dateRef.get()));
    }
    
    @Override
    public int hashCode() {
        Date date = this.dateRef.get();
        return Objects.hashCode(date.getTime());
    }
    
    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        if (!(another instanceof DateTimeWrapper)) {
            return false;
        }
        // Equality means the same millisecond; the time zone plays no part.
        return compareTo(DateTimeWrapper.class.cast(another)) == 0 ? true : false;
    }
    
    
}
