package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * A node of an aggregation expression tree.
 */
public interface AggExp {

	/**
	 * Each node calls the visitor method for its own class.
	 */
	void accept(final Visitor visitor);
}
