/*
 * Leaf node holding one constant string; accept passes it to visitStringValue, where the visitor
 * reads getValue.
 */
package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * A constant string.
 */
public class StringValue implements AggExp {

	private final String value;

	public StringValue(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.visitStringValue(this);
	}
}
