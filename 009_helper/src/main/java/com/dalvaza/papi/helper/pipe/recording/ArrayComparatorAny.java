package com.dalvaza.papi.helper.pipe.recording;

import java.util.Comparator;

/**
 * Orders arrays of any element type element by element with the given comparator, a shorter
 * prefix first; a null array comes before any other.
 */
public class ArrayComparatorAny<T> implements Comparator<T[]> {
    protected final Comparator<? super T> elementComparator;

    public ArrayComparatorAny(Comparator<? super T> elementComparator) {
        this.elementComparator = elementComparator;
    }

    @Override
    public int compare(T[] a, T[] b) {
        // The identity check makes two null arrays equal before the null checks below run.
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        for (int i = 0; i < a.length && i < b.length; i++) {
            int cmp = elementComparator.compare(a[i], b[i]);
            if (cmp != 0) return cmp;
        }
        // All shared elements are equal, so the shorter array comes first. For example, lengths 2
        // and 3 give -1. Lengths are never negative, so the subtraction cannot overflow.
        return a.length - b.length;
    }
}
