/*
 * Maps a predefined rule to fixed Groovy text; the inherited visit methods do nothing, so no
 * expression tree is walked.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

/**
 * Writes the Groovy statement of a predefined rule.
 */
public class ConsoBoxGroovyNonContextualGenerator extends NonContextualRuleGenerator implements ConsoBoxConstants {

	public ConsoBoxGroovyNonContextualGenerator(final ConsoIndexing indexing, final PredefinedRule nonContextualRule) {
		super(indexing, nonContextualRule);
	}

	@Override
	protected void generateRule() throws Exception {
		// Only YIELD_IT has a case; it replaces the buffer with the fixed text.
		switch (this.nonContextualRule) {
			case YIELD_IT:
				this.rule = new StringBuilder("yield it");
				break;
		}
	}

}
