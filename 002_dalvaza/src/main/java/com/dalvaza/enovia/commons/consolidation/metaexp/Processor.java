package com.dalvaza.enovia.commons.consolidation.metaexp;

import com.dalvaza.enovia.commons.consolidation.graph.ObjectGraphConfig;

/**
 * Runs its expressions on every document of one business object type.
 */
public class Processor implements AggExp {

	private final String typeLabel;
	private final AggExps exps;

	public Processor(final String typeLabel, final AggExps exps) {
		this.typeLabel = typeLabel;
		this.exps = exps;
	}

	/**
	 * The document type of the processed objects, as the object graph names it.
	 */
	public String formatType(final ObjectGraphConfig objectGraph) {
		// The label is resolved on each call, so the type follows the object graph passed in
		// rather than one fixed at construction.
		return objectGraph.getBOType(typeLabel);
	}

	public AggExps getExps() {
		return exps;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitProcessor(this);
	}
}
