/*
 * Tracks the smallest and largest non-null values passed to handle, compared with compareTo; both
 * stay null until the first non-null value arrives.
 */
package com.dalvaza.papi.enovia.commons.helpers;

public class MinMaxHelper<C extends Comparable<C>> {
    private C min;
    private C max;

    public MinMaxHelper() {
        min = null;
        max = null;
    }

    /**
     * Synchronized so min and max change together under concurrent calls; ties keep the earlier
     * value, and handling 3, 1, 3 gives min 1 and max 3.
     */
    public synchronized void handle(C input) {
        if (input == null) {
            return;
        }
        if (min == null) {
            min = input;
        } else if (input.compareTo(min) < 0) {
            min = input;
        }
        if (max == null) {
            max = input;
        } else if (input.compareTo(max) > 0) {
            max = input;
        }
    }

    public C getMin() {
        return min;
    }

    public C getMax() {
        return max;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("{");
        ret.append("min:");
        ret.append(min);
        ret.append(", ");
        ret.append("max: ");
        ret.append(max);
        ret.append("}");
        return ret.toString();
    }
}
