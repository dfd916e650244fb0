/*
 * Maps a predefined rule to fixed SDC text: YIELD_IT becomes forcePush(), the same call
 * SdcDslGenerator writes for an emit node, and no expression tree is visited.
 */
package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

public class SdcNonContextualDslGenerator extends NonContextualRuleGenerator implements SdcConstants {
	public SdcNonContextualDslGenerator(final ConsoIndexing indexing, final PredefinedRule nonContextualRule) {
		super(indexing, nonContextualRule);
	}

	@Override
	protected void generateRule() throws Exception {
		switch (this.nonContextualRule) {
			case YIELD_IT:
				this.rule = new StringBuilder("forcePush()");
				break;
		}
	}
}
