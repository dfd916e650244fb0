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

import org.apache.commons.lang3.StringUtils;

/**
 * Mutable wrapper around a Date. Each plus/minus call changes this instance and returns it for
 * chaining, so a shared instance sees every shift. Equality, hashing and order follow the instant
 * in milliseconds.
 */
public final class DateTimeWrapper implements Comparable<DateTimeWrapper> {
    private Date date;

    /**
     * Default constructor, date will set to now()
     */
    private DateTimeWrapper() {
        this.date = new Date();
    }

    private DateTimeWrapper(Date date) {
        // Every instance made here holds a non-null date, which before, after, compareTo and the
        // getters rely on.
        Preconditions.checkArgument(date != null);
        
        this.date = date;
    }

    /**
     * Plus year
     * 
     * @param year
     * @return itself
     */
    public DateTimeWrapper plusYear(int year) {
        // Calendar works in the default time zone and clamps the day where needed; Jan 31 plus one
        // month gives Feb 28 or 29.
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.YEAR, year);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus year
     * 
     * @param year
     * @return itself
     */
    public DateTimeWrapper minusYear(int year) {
        // Every minus method negates and delegates; note that -1 * Integer.MIN_VALUE is still
        // Integer.MIN_VALUE.
        return this.plusYear(-1 * year);
    }

    /**
     * Plus month
     * 
     * @param month
     * @return itself
     */
    public DateTimeWrapper plusMonth(int month) {
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.MONTH, month);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus month
     * 
     * @param month
     * @return itself
     */
    public DateTimeWrapper minusMonth(int month) {
        return this.plusMonth(-1 * month);
    }

    /**
     * Plus day
     * 
     * @param day
     * @return itself
     */
    public DateTimeWrapper plusDay(int day) {
        Calendar cal = this.getCurrentCalendar();
        // add carries into larger fields, so 20 days after Dec 25 lands on Jan 14 of the next
        // year.
        cal.add(Calendar.DAY_OF_YEAR, day);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus day
     * 
     * @param day
     * @return itself
     */
    public DateTimeWrapper minusDay(int day) {
        return this.plusDay(-1 * day);
    }

    /**
     * Plus millisecond
     * 
     * @param milli
     * @return itself
     */
    public DateTimeWrapper plusMilli(int milli) {
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.MILLISECOND, milli);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus millisecond
     * 
     * @param milli
     * @return itself
     */
    public DateTimeWrapper minusMilli(int milli) {
        return this.plusMilli(-1 * milli);
    }

    /**
     * Plus second
     * 
     * @param second
     * @return itself
     */
    public DateTimeWrapper plusSecond(int second) {
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.SECOND, second);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus second
     * 
     * @param second
     * @return itself
     */
    public DateTimeWrapper minusSecond(int second) {
        return this.plusSecond(-1 * second);
    }

    /**
     * Plus minute
     * 
     * @param minute
     * @return itself
     */
    public DateTimeWrapper plusMinute(int minute) {
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.MINUTE, minute);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus minute
     * 
     * @param minute
     * @return a DateTime wrapper
     */
    public DateTimeWrapper minusMinute(int minute) {
        return this.plusMinute(-1 * minute);
    }

    /**
     * Plus hour
     * 
     * @param hour
     * @return itself
     */
    public DateTimeWrapper plusHour(int hour) {
        Calendar cal = this.getCurrentCalendar();
        cal.add(Calendar.HOUR, hour);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus hour
     * 
     * @param hour
     * @return itself
     */
    public DateTimeWrapper minusHour(int hour) {
        return this.plusHour(-1 * hour);
    }

    /**
     * Plus the specific time unit
     * 
     * @param value
     * @param unit
     *            ==> @TimeUnit
     * @return itself
     */
    public DateTimeWrapper plus(int value, final TimeUnit unit) {
        int calendarField;

        // Only MILLISECONDS through DAYS map to a Calendar field. MICROSECONDS and NANOSECONDS
        // throw IllegalAccessError, an Error that catch (Exception) does not catch. A null unit
        // throws NullPointerException at the switch.
        switch (unit) {
        case MILLISECONDS:
            calendarField = Calendar.MILLISECOND;
            break;
        case SECONDS:
            calendarField = Calendar.SECOND;
            break;
        case MINUTES:
            calendarField = Calendar.MINUTE;
            break;
        case HOURS:
            calendarField = Calendar.HOUR;
            break;
        case DAYS:
            calendarField = Calendar.DAY_OF_YEAR;
            break;

        default:
            throw new IllegalAccessError("TimeUnit '" + unit + "' is not supported");
        }

        Calendar cal = this.getCurrentCalendar();
        cal.add(calendarField, value);
        this.date = cal.getTime();
        return this;
    }

    /**
     * Minus the specific time unit
     * 
     * @param value
     * @param unit
     *            ==> @TimeUnit
     * @return itself
     */
    public DateTimeWrapper minus(int value, final TimeUnit unit) {
        return this.plus(-1 * value, unit);
    }

    /**
     * Parse to @Date
     * 
     * @return the wrapped date
     */
    public Date toDate() {
        return this.date;
    }

    /**
     * Parse to SQLDate
     * 
     * @return the date as a SQL date
     */
    public java.sql.Date toSQLDate() {
        // java.sql.Date keeps the full millisecond value; only its string form drops the time of
        // day.
        return new java.sql.Date(this.to(TimeUnit.MILLISECONDS));
    }

    /**
     * Use when want to print in predefined date time pattern.
     * 
     * @param pattern
     *            @Pattern
     * @return a string date time
     */
    public String print(String pattern) {
        // A new SimpleDateFormat on each call, because instances are not thread-safe. It uses the
        // default zone and locale.
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(this.date);
    }

    /**
     * Parse from a string by a certain date time pattern
     * 
     * @param dateTime
     * @param pattern
     * @return a @DateWrapper
     * @throws ParseException
     */
    public static DateTimeWrapper fromPattern(final String dateTime, final String pattern) throws ParseException {
        // Parsing is lenient by default, so out-of-range fields roll over instead of failing;
        // month 13 becomes January of the next year.
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return new DateTimeWrapper(sdf.parse(dateTime));
    }

    /**
     * Print DateTime by format or type
     * 
     * @param dateTimeDisplay @DateTimeDisplay
     * @return the formatted date time
     */
    public String print(final DateTimeDisplay dateTimeDisplay) {
        String result;
        // A null display, or one with neither a format nor a unit, falls back to a default
        // DateTimeDisplay. That recursion ends only if the default has a format or a unit.
        if (dateTimeDisplay == null) {
            result = this.print(new DateTimeDisplay());
        } else {
            // A non-empty pattern wins over the time unit.
            if (StringUtils.isNotEmpty(dateTimeDisplay.getDateTimeFormat())) {
                result = this.print(dateTimeDisplay.getDateTimeFormat());
            } else if (dateTimeDisplay.getTimeUnit() != null) {
                result = Long.toString(this.to(dateTimeDisplay.getTimeUnit()));
            } else {
                result = this.print(new DateTimeDisplay());
            }
        }
        return result;
    }

    /**
     * Get the value in some specific time unit
     * 
     * @param toUnit
     * @return value in the specific time unit
     */
    public long to(final TimeUnit toUnit) {
        // Only SECONDS and MINUTES are converted; every other unit returns milliseconds. Long
        // division truncates toward zero: 90 500 ms gives 90 s and 1 min, and -1 500 ms gives -1
        // s.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);

        if (toUnit == TimeUnit.SECONDS) {
            return new Double(cal.getTimeInMillis() / 1000).longValue();
        } else if (toUnit == TimeUnit.MILLISECONDS) {
            return cal.getTimeInMillis();
        } else if (toUnit == TimeUnit.MINUTES) {
            return new Double(cal.getTimeInMillis() / (60 * 1000)).longValue();
        } else {
            return cal.getTimeInMillis();
        }
    }

    /**
     * Return the calendar of the current date
     * 
     * @return @Calendar for the current date
     */
    private Calendar getCurrentCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);
        return cal;
    }

    /**
     * return a new DateTime instance with now()
     * 
     * @return @DateTime instance with now()
     */
    public static DateTimeWrapper now() {
        return new DateTimeWrapper(new Date());
    }

    /**
     * Create a new DateTime with any date-time duration and any time unit
     * 
     * @param duration
     * @param unit ==> @TimeUnit
     * @return a date time
     */
    public static DateTimeWrapper newDateTime(long duration, final TimeUnit unit) {
        // Only SECONDS and MINUTES are scaled; any other unit is taken as milliseconds. For
        // example, 90 seconds becomes 90 000 ms. Very large inputs overflow the long silently.
        Calendar cal = Calendar.getInstance();

        if (unit == TimeUnit.SECONDS) {
            duration = duration * 1000;
        }
        if (unit == TimeUnit.MINUTES) {
            duration = duration * 60 * 1000;
        }

        cal.setTimeInMillis(duration);
        return new DateTimeWrapper(cal.getTime());
    }

    /**
     * Create a new date time from an existing date
     * 
     * @param date
     * @return a date time
     */
    public static DateTimeWrapper newDateTime(final Date date) {
        return new DateTimeWrapper(date);
    }

    @Override
    public String toString() {
        if (this.date != null) {
            // Output follows the default locale and time zone, so it differs between machines.
            return DateFormat.getDateTimeInstance().format(this.date);
        } else {
            return "null";
        }
    }

    /**
     * Is the date&time before another date&time
     * 
     * @param other
     * @return true if before else false
     */
    public boolean before(DateTimeWrapper other) {
        // other must be non-null; its date field is read directly.
        return this.date.before(other.date);
    }

    /**
     * Is the date&time after another date&time
     * 
     * @param other
     * @return true if after else false
     */
    public boolean after(DateTimeWrapper other) {
        return this.date.after(other.date);
    }

    /**
     * Get year of the DateTime
     * 
     * @return year
     */
    public int getYear() {
        return this.getCurrentCalendar().get(Calendar.YEAR);
    }

    /**
     * Get month of the date Time start from 0
     * 
     * @return month
     */
    public int getMonth() {
        return this.getCurrentCalendar().get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return this.getCurrentCalendar().get(Calendar.DAY_OF_MONTH);
    }

    public int getHourOfDay() {
        return this.getCurrentCalendar().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return this.getCurrentCalendar().get(Calendar.MINUTE);
    }

    public int getSecond() {
        return this.getCurrentCalendar().get(Calendar.SECOND);
    }

    /**
     * Fields start at today's date at midnight, and unset fields keep those values. Month is
     * 0-based, matching getMonth.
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

        public DateTimeWrapperBuilder withHourOfDay(int hour) {
            this.hourOfDay = hour;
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
            Calendar cal = Calendar.getInstance();
            // Calendar is lenient, so out-of-range values roll over. Month 12 gives January of the
            // next year, and day 0 gives the last day of the previous month.
            cal.set(this.year, this.month, this.dayOfMonth, this.hourOfDay, this.minute, this.second);
            // getInstance carries the current milliseconds; clearing them makes two builds with
            // the same fields equal.
            cal.set(Calendar.MILLISECOND, 0);
            return DateTimeWrapper.newDateTime(cal.getTime());
        }
    }

    public static DateTimeWrapperBuilder builder() {
        return new DateTimeWrapperBuilder();
    }

    public static void main(String[] args) throws ParseException {
        // DateTimeWrapper (new Date()- 2 days)
        System.out.println(DateTimeWrapper.now().minusDay(2));
        System.out.println(DateTimeWrapper.now().minusMonth(2));
        System.out.println(DateTimeWrapper.now().minusMonth(12));
        System.out.println(DateTimeWrapper.now().minusYear(50));
        System.out.println(DateTimeWrapper.newDateTime(new Long("1282399772"), TimeUnit.SECONDS) + ">GT");
        System.out.println(DateTimeWrapper.newDateTime(new Long("1390530816000"), TimeUnit.MILLISECONDS));
        System.out.println("Here it is " + DateTimeWrapper.newDateTime(new Long("1403860907000"), TimeUnit.MILLISECONDS));
        System.out.println(DateTimeWrapper.newDateTime(new Long("1435098849"), TimeUnit.SECONDS).print(new DateTimeDisplay()));
        System.out.println(DateTimeWrapper.now().minusDay(2).minusMinute(380).print(new DateTimeDisplay(TimeUnit.SECONDS)));
        System.out.println(DateTimeWrapper.now().minusDay(2).minusMinute(380).print(new DateTimeDisplay()));
    }

    @Override
    public int compareTo(DateTimeWrapper o) {
        // Orders by instant. equals uses this same comparison, so equality agrees with compareTo.
        return this.date.compareTo(o.date);
    }

    @Override
    public int hashCode() {
        // Date's hash comes from its millisecond value, which keeps it consistent with equals.
        return Objects.hashCode(this.date);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DateTimeWrapper)) {
            return false;
        }

        // Do a comparison with UNIX timestamp
        return this.compareTo(DateTimeWrapper.class.cast(obj)) == 0;
    }
}
