package com.dalvaza.papi.helper.pipe.recording;

import java.util.Comparator;

/**
 * Natural order that accepts nulls, which come first.
 */
public class SafeComparator<T extends Comparable<? super T>> implements Comparator<T> {
    @Override
    public int compare(T a, T b) {
        // Two nulls compare equal here, and compareTo is skipped when both are the same object.
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
