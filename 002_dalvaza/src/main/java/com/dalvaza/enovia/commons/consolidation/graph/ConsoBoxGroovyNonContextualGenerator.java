package com.dalvaza.enovia.commons.consolidation.graph;

import com.dalvaza.enovia.commons.indexing.ConsoIndexing;

/**
 * The rule body is left empty, so outputRule returns an empty string whatever the predefined rule
 * is.
 */
public class ConsoBoxGroovyNonContextualGenerator extends NonContextualRuleGenerator implements ConsoBoxConstants {

	public ConsoBoxGroovyNonContextualGenerator(final ConsoIndexing indexing, final PredefinedRule nonContextualRule) {
		super(indexing, nonContextualRule);
	}

	@Override
	protected void generateRule() throws Exception {
	}

}
