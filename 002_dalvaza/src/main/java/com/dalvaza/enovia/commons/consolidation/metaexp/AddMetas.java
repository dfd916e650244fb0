package com.dalvaza.enovia.commons.consolidation.metaexp;

/**
 * Adds the values of an expression to a meta of the processed document.
 */
public class AddMetas implements AggExp {

	private final String name;
	private final AggExp value;

	public AddMetas(final String name, final AggExp value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public AggExp GetValue() {
		return value;
	}

	@Override
	public void accept(final Visitor visitor) {
		// Double dispatch: the visitor, not this node, decides what adding metas does.
		visitor.visitAddMetas(this);
	}
}
