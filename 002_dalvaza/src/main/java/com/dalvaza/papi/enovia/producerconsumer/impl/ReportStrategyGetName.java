/*
 * Guava function that maps a ReportStrategy to the string its getName returns.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.producerconsumer.ReportStrategy;
import com.google.common.base.Function;

final class ReportStrategyGetName implements Function<ReportStrategy, String> {
	@Override
	public String apply(final ReportStrategy report) {
		// A null strategy throws NullPointerException here.
		return report.getName();
	}
}
