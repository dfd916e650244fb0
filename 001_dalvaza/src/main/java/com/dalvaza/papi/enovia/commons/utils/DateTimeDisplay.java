/*
 * Describes how a date-time is shown: either through a TimeUnit or through a format pattern, with
 * the other field left at its default (a null unit, or the default pattern). fromString chooses
 * between the two from a single label.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class DateTimeDisplay {

    private final static String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Holds the default pattern whenever a TimeUnit was given.
     */
    private final String dateTimeFormat;
    private final TimeUnit timeUnit;

    public DateTimeDisplay(){
    	this.dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
    	this.timeUnit = null;
    }

    public DateTimeDisplay(TimeUnit timeUnit){
    	this.dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
    	this.timeUnit = timeUnit;
    }

    public DateTimeDisplay(String dateTimeFormat){
        this.timeUnit = null;
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDateTimeFormat(){
    	return dateTimeFormat;
    }
    
    public TimeUnit getTimeUnit(){
    	return timeUnit;
    }

    public static DateTimeDisplay fromString(String modeLabel){
    	if(StringUtils.isEmpty(modeLabel) ){
    		return new DateTimeDisplay();
    	}
    	try {
			// A null or empty label has already produced the default; a TimeUnit constant name
			// such as SECONDS gives that unit, and any other label lands in the catch and is
			// treated as a pattern.
			TimeUnit tu = TimeUnit.valueOf(modeLabel);
			return new DateTimeDisplay(tu);
		} catch (Throwable t) {
			DateTimeDisplay dtd = new DateTimeDisplay(modeLabel);
			try {
				// The pattern is checked by formatting the current time with it; any failure there
				// is reported as IllegalStateException naming the label.
				DateTimeWrapper.now().print(dtd);
				return dtd;
			} catch (Throwable t2) {
				throw new IllegalStateException("Datetime format '"+modeLabel+"' is not a valid format");
			}
		}
    	
    }
}
