/*
 * Converts each element of an underlying iterator through a Wrapper as it is returned; hasNext and
 * remove pass straight to the underlying iterator.
 */
package com.dalvaza.commons.iterator;

import java.util.Iterator;

public class WrapIterator<T2, T> implements Iterator<T> {
	private Iterator<? extends T2> it;
	private Wrapper<? super T2, ? extends T> wrapper;


	public WrapIterator(Iterator<? extends T2> it, Wrapper<? super T2, ? extends T> wrapper) {
		this.it = it;
		this.wrapper = wrapper;
	}

	@Override
	public boolean hasNext() {
		return it.hasNext();
	}

	@Override
	public T next() {
		return wrapper.wrap(it.next());
	}

	@Override
	public void remove() {
		it.remove();
	}
}
