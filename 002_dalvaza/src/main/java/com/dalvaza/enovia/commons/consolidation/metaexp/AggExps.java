/*
 * Groups several aggregation expressions into one node; accept hands the whole group to
 * visitAggExps, so the children are reached only if the visitor walks getExps.
 */
package com.dalvaza.enovia.commons.consolidation.metaexp;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A sequence of expressions, evaluated in order.
 */
public class AggExps implements AggExp {

	private final List<AggExp> exps;

	public AggExps(final AggExp... exps) {
		this.exps = ImmutableList.copyOf(exps);
	}

	public List<AggExp> getExps() {
		return exps;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitAggExps(this);
	}
}
