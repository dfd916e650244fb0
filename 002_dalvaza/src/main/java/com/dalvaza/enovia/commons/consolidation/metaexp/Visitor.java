package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * Visits the nodes of an aggregation expression tree; each node calls the method named after it.
 */
public interface Visitor {

	/**
	 * A new node type needs a method here and in every implementation.
	 */
	void visitProcessor(final Processor processor);

	void visitAddMetas(final AddMetas metas);

	void visitTypeFilter(final TypeFilter filter);

	void visitExplore(final Explore explore);

	void visitGetMetas(final GetMetas metas);

	void visitAggExps(final AggExps exps);

	void visitEmit(final Visitor visitor);

	void visitStringValue(final StringValue value);
}
