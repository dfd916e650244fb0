/*
 * Base for generators whose rule is a fixed text picked by a PredefinedRule value rather than
 * rendered from an expression tree. Every visit method has an empty body, so subclasses supply
 * only generateRule, and the indexing argument is passed up unchanged.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.consolidation.metaexp.AddMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.AggExps;
import com.dalvaza.enovia.commons.consolidation.metaexp.Explore;
import com.dalvaza.enovia.commons.consolidation.metaexp.GetMetas;
import com.dalvaza.enovia.commons.consolidation.metaexp.Processor;
import com.dalvaza.enovia.commons.consolidation.metaexp.StringValue;
import com.dalvaza.enovia.commons.consolidation.metaexp.TypeFilter;
import com.dalvaza.enovia.commons.consolidation.metaexp.Visitor;
import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

public abstract class NonContextualRuleGenerator extends RuleGenerator {
	
	static public enum PredefinedRule {
		YIELD_IT
	}
	
	protected final PredefinedRule nonContextualRule;

	public NonContextualRuleGenerator(final ConsoIndexing indexing, final PredefinedRule nonContextualRule) {
		super(indexing);
		this.nonContextualRule = nonContextualRule;
	}
	
	/**
	 * YIELD_IT is the only constant, so this is true for any non-null rule.
	 */
	public boolean isYield() {
		return this.nonContextualRule == PredefinedRule.YIELD_IT;
	}
	
	/**
	 * Accepting an expression with this visitor appends nothing to the rule; the same holds for
	 * each visit method below.
	 */
	@Override
	public void visitProcessor(final Processor processor) {
	}

	@Override
	public void visitAddMetas(final AddMetas metas) {
	}

	@Override
	public void visitTypeFilter(final TypeFilter filter) {
	}

	@Override
	public void visitExplore(final Explore explore) {
	}

	@Override
	public void visitGetMetas(final GetMetas metas) {
	}

	@Override
	public void visitAggExps(final AggExps exps) {
	}

	@Override
	public void visitEmit(final Visitor visitor) {
	}

	@Override
	public void visitStringValue(final StringValue value) {
	}

}
