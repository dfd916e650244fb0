/*
 * Base for generators that render an expression tree: it holds the graph configuration used to
 * format types and the root expression that generateRule walks.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.consolidation.metaexp.AggExp;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

public abstract class ContextualRuleGenerator extends RuleGenerator {
	protected final ObjectGraphConfig objectGraph;
	protected final AggExp exp;

	protected ContextualRuleGenerator(final ConsoIndexing indexing, final ObjectGraphConfig objectGraph, final AggExp exp) {
		super(indexing);
		this.objectGraph = objectGraph;
		this.exp = exp;
	}
}
