/*
 * Filter node listing the accepted type names; the constructor and the getter both clone the
 * array, so no caller can change the stored names.
 */
package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * Keeps only the documents of the expected types.
 */
public class TypeFilter implements AggExp {

	private final String[] expectedTypes;

	public TypeFilter(final String... expectedTypes) {
		this.expectedTypes = expectedTypes.clone();
	}

	public String[] getExpectedTypes() {
		return expectedTypes.clone();
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitTypeFilter(this);
	}
}
