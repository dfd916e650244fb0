/*
 * Runtime exception for an exceeded error threshold, whose message includes that threshold's
 * settings.
 */
package com.dalvaza.papi.framework.connectors.event;

import com.dalvaza.papi.framework.connectors.ThresholdConfig;

public class TooManyErrorReportException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private ThresholdConfig threshold;
	
	public TooManyErrorReportException() {
	}
	
	public TooManyErrorReportException(String message, ThresholdConfig threshold) {
		super(message);
		this.threshold = threshold;
	}
	
	@Override
	public String getMessage() {
		// Appends the threshold's error code regex, global count, rate count and range in minutes
		// to the base message.
		return super.getMessage() + " THRESHOLD : [" + this.threshold.getErrorCodeRegex() + "] global count " + this.threshold.getGlobalCount() + ", rate " + this.threshold.getRateCount() + " errors per " + this.threshold.getRangeInMinutes() + " minutes";
	}

}
