package com.dalvaza.papi.enovia.commons.utils;

import java.util.concurrent.TimeUnit;

/**
 * PeriodWrapper class.
 * allows to compute durations with regards to years, days, hours, minutes, seconds and milli seconds
 *
 */
public final class PeriodWrapper
{

	/**
	 * Unit sizes in milliseconds. A year is fixed at 365 days, so leap days are not counted.
	 */
	private static final long DAY_DIV    = 86400000L;
	private static final long YEAR_DIV   = 365L * DAY_DIV;
	private static final long HOUR_DIV   = 3600000L;
	private static final long MINUTES_DIV= 60000L;
  private static final long SECOND_DIV = 1000L;

	private final DateTimeWrapper start;
	private final DateTimeWrapper end;

	private long years = 0L;
	private long days = 0L;
	private long hours = 0L;
	private long minutes = 0L;
	private long seconds = 0L;
	private long millis = 0L;
	
  /**
   * Constructor with start and end DateTimeWrapper timestamp.
   * @param start
   * @param end
   */
  private PeriodWrapper(final DateTimeWrapper start, final DateTimeWrapper end)
  {
  	this.start = start;
  	this.end = end;
  }
  
  /**
   * Computed period with start and end DateTimeWrapper timestamp.
   * @param start
   * @param end
   */
  public static PeriodWrapper from(final DateTimeWrapper start, final DateTimeWrapper end)
  {
  	return new PeriodWrapper(start, end).compute();
  }
  
  /**
   * Computed period with start and end in millis.
   * @param startMillis
   * @param endMillis
   */
  public static PeriodWrapper from(final long startMillis, final long endMillis)
  {
  	return PeriodWrapper.from(
  			DateTimeWrapper.newDateTime(startMillis, TimeUnit.MILLISECONDS), 
  			DateTimeWrapper.newDateTime(endMillis, TimeUnit.MILLISECONDS)
  			);
  }
  
  /**
   * start now
   * @return
   */
  public static PeriodWrapper start()
  {
  	// Open period: end stays null and every getter recomputes against the current time.
  	return new PeriodWrapper(DateTimeWrapper.now(), null);
  }
  
  /**
   * start
   * @param start
   * @return
   */
  public static PeriodWrapper start(final DateTimeWrapper start)
  {
  	return new PeriodWrapper(start, null);
  }
  
  /**
   * end with _start_ date period
   */
  public PeriodWrapper end()
  {
  	return end(DateTimeWrapper.now());
  }
  
  /**
   * end
   */
  public PeriodWrapper end(final DateTimeWrapper end)
  {
  	// Returns a new, closed instance. This instance stays open.
  	return new PeriodWrapper(start, end).compute();
  }
  
  /**
   * Computes period between start and end date. 
   * Once ended.
   * @return
   */
  private PeriodWrapper compute(){
    long millisStart = start.to(TimeUnit.MILLISECONDS);
    long duration = getEnd().to(TimeUnit.MILLISECONDS) - millisStart;

    // Units are taken largest first, each from the remainder left by the larger ones. E.g.
    // 90061001 ms gives 0 years, 1 day, 1 hour, 1 minute, 1 second and 1 ms. With floorDiv, a
    // negative duration gives negative years and non-negative smaller units.
    years   = Math.floorDiv(duration, YEAR_DIV);
    days    = Math.floorDiv(duration - (years * YEAR_DIV), DAY_DIV);
    hours   = Math.floorDiv(duration - ((years * YEAR_DIV) + (days * DAY_DIV)), HOUR_DIV);
    minutes = Math.floorDiv(duration - ((years * YEAR_DIV) + (days * DAY_DIV) + (hours * HOUR_DIV)), MINUTES_DIV);
    seconds = Math.floorDiv(duration - ((years * YEAR_DIV) + (days * DAY_DIV) + (hours * HOUR_DIV) + (minutes * MINUTES_DIV)), SECOND_DIV);
    millis  = duration - ((years * YEAR_DIV) + (days * DAY_DIV) + (hours * HOUR_DIV) + (minutes * MINUTES_DIV) + (seconds * SECOND_DIV));

    return this;
  }
  
  /**
  * @return the start
  */
  public DateTimeWrapper getStart() {
    return start;
  }
  
  /**
   * @return the end
   */
  public DateTimeWrapper getEnd() {
    // A null end means the period is still running, so the current time is used.
    if(end == null)
      return DateTimeWrapper.now();
    return end;
  }

  /**
   * @return the years
   */
  public long getYears() {
    if(end == null) compute();
    return years;
  }

  /**
   * @return the days
   */
  public long getDays() {
    if(end == null) compute();
    return days;
  }

  /**
   * @return the hours
   */
  public long getHours() {
    if(end == null) compute();
    return hours;
  }

  /**
   * @return the minutes
   */
  public long getMinutes() {
    if(end == null) compute();
    return minutes;
  }

  /**
   * @return the seconds
   */
  public long getSeconds() {
    if(end == null) compute();
    return seconds;
  }

  /**
  * @return the milliseconds part
  */
  public long getMillis() {
    if(end == null) compute();
    return millis;
  }
  
  /**
   * @return the period as readable text
   */
  public String getPrintablePeriod() {
    if(end == null) compute();
    StringBuilder sb = new StringBuilder();
    
    // Zero units are left out. A comma follows a unit only when some later unit is non-zero.
    if(years > 0) {
      sb.append(years).append(" year"); //$NON-NLS-1$
      if(years > 1)
        sb.append("s"); //$NON-NLS-1$
      if(days > 0|| hours > 0 || minutes > 0 || seconds > 0|| millis > 0)
        sb.append(", "); //$NON-NLS-1$
    }
    
    if(days > 0) {
      sb.append(days).append(" day"); //$NON-NLS-1$
      if(days > 1)
        sb.append("s"); //$NON-NLS-1$
      if(hours > 0 || minutes > 0 || seconds > 0|| millis > 0)
        sb.append(", "); //$NON-NLS-1$
    }
    
    if(hours > 0) {
      sb.append(hours).append(" hour"); //$NON-NLS-1$
      if(hours > 1)
        sb.append("s"); //$NON-NLS-1$
      if(minutes > 0 || seconds > 0|| millis > 0)
        sb.append(", "); //$NON-NLS-1$
    }
    
    if(minutes > 0) {
      sb.append(minutes).append(" minute"); //$NON-NLS-1$
      if(minutes > 1)
        sb.append("s"); //$NON-NLS-1$
      if(seconds > 0|| millis > 0)
        sb.append(", "); //$NON-NLS-1$
    }
    
    if(seconds > 0) {
      sb.append(seconds).append(" second"); //$NON-NLS-1$
      if(seconds > 1)
        sb.append("s"); //$NON-NLS-1$
      if(millis > 0)
        sb.append(", "); //$NON-NLS-1$
    }
    
    if(millis > 0) {
      sb.append(millis).append(" milli"); //$NON-NLS-1$
      if(millis > 1)
        sb.append("s"); //$NON-NLS-1$
    }
    else
      sb.append("0 milli"); //$NON-NLS-1$
 
    return sb.toString();
  }
  
  @Override
  public String toString() {
  	return getPrintablePeriod();
  }

}
