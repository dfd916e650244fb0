package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * Follows a path of arcs from the processed document.
 */
public class Explore implements AggExp {

	private final String path;

	public Explore(final String path) {
		// The path is kept as given; nothing here parses or checks it.
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitExplore(this);
	}
}
