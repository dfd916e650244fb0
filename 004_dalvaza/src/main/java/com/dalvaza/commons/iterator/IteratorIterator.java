package com.dalvaza.commons.iterator;

import java.util.Iterator;

/**
 * <p>An iterator that takes an Iterator<Iterator<T>>
 * and provides an Iterator<T></p>
 */
public class IteratorIterator<T> extends FetchIterator<T> {
	private Iterator<? extends Iterator<? extends T>> iterators;

	public IteratorIterator(Iterator<? extends Iterator<? extends T>> iterators) {
		this.iterators = iterators;
	}

	@Override
	protected Iterator<? extends T> fetchNext() {
		// Each inner iterator becomes one batch; an empty one is skipped by FetchIterator.
		return iterators.hasNext() ? iterators.next() : null;
	}
}
