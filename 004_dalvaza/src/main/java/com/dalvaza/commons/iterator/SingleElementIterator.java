/*
 * Yields its element once and is then exhausted; a null element yields nothing, because hasNext
 * tests for null.
 */
package com.dalvaza.commons.iterator;

import java.util.Iterator;

public class SingleElementIterator<T> implements Iterator<T> {

	T elt;

	public SingleElementIterator(T elt) {
		this.elt = elt;
	}

	@Override
	public boolean hasNext() {
		return elt != null;
	}

	@Override
	public T next() {
		T tmp = elt;
		elt = null;
		return tmp;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
