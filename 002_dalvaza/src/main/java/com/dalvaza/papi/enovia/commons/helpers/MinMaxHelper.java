/*
 * Tracks the smallest and largest non-null values passed to handle, compared with compareTo. The
 * first value sets both bounds.
 */
package com.dalvaza.papi.enovia.commons.helpers;

public class MinMaxHelper<C extends Comparable<C>> {

  private C min = null;

  private C max = null;

  /**
   * Returns true when the value moved either bound. Nulls and values inside the current range
   * return false.
   */
  public synchronized boolean handle(C value) {
    if (value == null) {
      return false;
    }
    boolean rebuildRange = false;
    if (this.min == null || value.compareTo(this.min) < 0) {
      this.min = value;
      rebuildRange = true;
    }

    if (this.max == null || value.compareTo(this.max) > 0) {
      this.max = value;
      rebuildRange = true;
    }
    return rebuildRange;
  }

  /**
   * @return the min
   */
  public C getMin() {
    return this.min;
  }

  /**
   * @return the max
   */
  public C getMax() {
    return this.max;
  }

  @Override
  public String toString() {
    return "{min:" + this.min + ", max: " + this.max + '}';
  }
}
