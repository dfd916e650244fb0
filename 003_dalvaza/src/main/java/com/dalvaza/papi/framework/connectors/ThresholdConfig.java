/*
 * Holds one threshold setting as a plain bean: a regex for error codes, a global count, a rate
 * count with its window in minutes, and a flag for sending errors once a threshold is reached.
 * Each setter carries IsMandatory and PropertyLabel annotations, and only the regex setter is
 * marked mandatory.
 */
package com.dalvaza.papi.framework.connectors;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyLabel;

public class ThresholdConfig {
  private String errorCodeRegex;
  /**
   * The int fields stay 0 until set, and no setter checks their ranges.
   */
  private int globalCount;
  private int rateCount;
  private int rangeInMinutes;
  /**
   * Starts true, so a config that never calls the setter keeps this flag on.
   */
  private boolean sendErrorsIfReached = true;

  public String getErrorCodeRegex() {
    return this.errorCodeRegex;
  }

  @IsMandatory(true)
  @PropertyLabel(value="Event code regex")
  public void setErrorCodeRegex(final String eventCode) {
    this.errorCodeRegex = eventCode;
  }

  public int getGlobalCount() {
    return this.globalCount;
  }

  @IsMandatory(false)
  @PropertyLabel(value="Global count")
  public void setGlobalCount(final int globalCount) {
    this.globalCount = globalCount;
  }

  public int getRateCount() {
    return this.rateCount;
  }

  @PropertyLabel(value="Rate count")
  @IsMandatory(false)
  public void setRateCount(final int rateCount) {
    this.rateCount = rateCount;
  }

  public int getRangeInMinutes() {
    return this.rangeInMinutes;
  }

  @PropertyLabel(value="Rate range in minutes")
  @IsMandatory(false)
  public void setRangeInMinutes(final int rangeInMinutes) {
    this.rangeInMinutes = rangeInMinutes;
  }

  public boolean isSendErrorsIfReached() {
    return this.sendErrorsIfReached;
  }

  @PropertyLabel(value="Send errors if reached")
  @IsMandatory(false)
  public void setSendErrorsIfReached(final boolean sendErrorsIfReached) {
    this.sendErrorsIfReached = sendErrorsIfReached;
  }
}
