/*
 * Converts one value of type T into a value of type T2.
 */
package com.dalvaza.commons.iterator;

public interface Wrapper<T, T2> {
	T2 wrap(T t);
}
