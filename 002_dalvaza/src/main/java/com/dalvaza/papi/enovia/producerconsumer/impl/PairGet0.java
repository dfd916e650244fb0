/*
 * Guava function that maps a Pair to its first value.
 */
package com.dalvaza.papi.enovia.producerconsumer.impl;

import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Function;

final class PairGet0<A, B>  implements Function<Pair<A, B>, A> {
	@Override
	public A apply(final Pair<A, B> p) {
		// A null pair throws NullPointerException here.
		return p.getValue0();
	}
}
