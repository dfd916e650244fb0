package com.dalvaza.commons.iterator;

import java.util.Iterator;

/**
 * Lets one Iterator be used in a for-each loop; iterator() hands out that same iterator, so the
 * values can be walked only once.
 */
public class IterableIterator<T> implements Iterable<T> {
	private Iterator<T> it;

	public IterableIterator(Iterator<T> it) {
		this.it = it;
	}

	@Override
	public Iterator<T> iterator() {
		// Returns the same instance on every call, so a second for-each sees an already exhausted
		// iterator.
		return it;
	}
}
