package com.dalvaza.commons.iterator;

import java.util.Iterator;

/**
 * Iterator on an array of Object
 */
public class ArrayIterator<T> implements Iterator<T>{

	T[] array;
	int currentIdx = 0;
	int length = -1;

	/**
	 * Constructor
	 *
	 * @param array Array to iterate on
	 */
	public ArrayIterator(T[] array){
		this.array = array;
		length = array.length;
	}

	@Override
	public boolean hasNext() {
		// Bounds come from the array itself, so the length field set in the constructor plays no
		// part here; once past the end, next() throws ArrayIndexOutOfBoundsException.
		return (array.length > currentIdx);
	}

	@Override
	public T next() {
		return array[currentIdx++];
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
