package com.dalvaza.papi.helper.pipe.recording;

/**
 * Orders arrays of comparable elements element by element, nulls first.
 */
public class ArrayComparator<T extends Comparable<? super T>> extends ArrayComparatorAny<T> {
    /**
     * Elements are compared through SafeComparator, so null elements sort before any other
     * element.
     */
    public ArrayComparator() {
        super(new SafeComparator<T>());
    }
}
