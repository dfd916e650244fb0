package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * The values of a meta read on the documents reached by an exploration.
 */
public class GetMetas implements AggExp {

	private final Explore explore;
	private final String name;

	public GetMetas(final Explore explore, final String name) {
		// The meta is read on the documents the exploration reaches, not on the processed document
		// itself.
		this.explore = explore;
		this.name = name;
	}

	public Explore getExplore() {
		return explore;
	}

	public String getName() {
		return name;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitGetMetas(this);
	}
}
