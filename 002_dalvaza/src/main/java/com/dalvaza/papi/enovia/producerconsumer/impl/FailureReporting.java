/*
 * Every report method returns 0 and records nothing, so only the name and the error reach the
 * output, through getReport and toString.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.dalvaza.papi.helper.Document;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Constructs a {@link ReportStrategy} from a {@link Throwable}. The {@link Throwable} will be propagated
 * through the report and printed out. 
 */
public class FailureReporting implements ReportStrategy{

	private final String name;
	private final Throwable error;


	public FailureReporting(String name, Throwable error) {
		// Empty names are rejected as well as null ones; both checks throw
		// IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name cannot be null");
		Preconditions.checkArgument(error != null, "Error cannot be null");
		this.name = name;
		this.error = error;
	}

	@Override
	public int reportAdd(Item item) {
		return 0;
	}

	@Override
	public int reportAdd(Document document) {
		return 0;
	}

	@Override
	public int reportDelete() {
		return 0;
	}

	@Override
	public int reportCheckPoint(String data) {
		return 0;
	}

	@Override
	public int reportUpdate(Item item) {
		return 0;
	}

	@Override
	public int reportUpdate(Document document) {
		return 0;
	}

	@Override
	public String getReport(boolean verbose) {
		final StringWriter result = new StringWriter();
		final PrintWriter printer = new PrintWriter(result);
		
		// The first line reads, for example, Failure of scanner caused by: java.io.IOException:
		// closed.
		printer.print("Failure of ");
		printer.print(name);
		printer.print(" caused by: ");
		printer.print(error.toString());
		// Only in verbose mode does a new line and the full stack trace follow the one-line
		// summary.
		if(verbose){
			printer.println();
			error.printStackTrace(printer);
		}
		return result.toString();
	}

	@Override
	public String toString() {
		// Uses the short form, so logging this object never prints the stack trace.
		return getReport(false);
	}

	@Override
	public String getName() {
		return name;
	}


}
