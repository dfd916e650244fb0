package com.dalvaza.papi.enovia.commons.utils;

/**
 * Immutable pair of two values.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public final class Pair<A, B> {

	private final A value0;
	private final B value1;

	/**
	 * The constructor is private, so pairs come only from of, where the types are inferred at the
	 * call site. Null values are accepted.
	 */
	private Pair(final A value0, final B value1) {
		this.value0 = value0;
		this.value1 = value1;
	}

	public static <A, B> Pair<A, B> of(final A value0, final B value1) {
		return new Pair<A, B>(value0, value1);
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}
}
