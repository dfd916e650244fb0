package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;

/**
 * Contains utilities to deal with release of components
 */
public final class VersionUtils {

  private VersionUtils() {
    //Prevent instantiation
  }

  /**
   * Logs the runtime versions of various components and libraries
   *
   * @param prefix a prefix to append at beginning of logs
   * @param logger a {@link LoggerWrapper} instance
   * @param isBP   not used in the logged message
   */
  private static void logInternal(String prefix, LoggerWrapper logger, boolean isBP) {
    // The version label is a fixed string; prefix goes to the logger, and isBP is ignored.
    logger.infoTenant(prefix, "Component Versions V6R2024x.FD05.V2");
  }

  /**
   * Logs the runtime versions of various components and libraries
   *
   * @param prefix a prefix to append at beginning of logs
   * @param logger a {@link LoggerWrapper} instance
   * @param isBP   not used in the logged message
   */
  public static void logVersions(String prefix, LoggerWrapper logger, boolean isBP) {
    VersionUtils.logInternal(prefix, logger, isBP);
  }

  /**
   * Logs the runtime versions of various components and libraries
   *
   * @param prefix a prefix to append at beginning of logs
   * @param logger a {@link LoggerWrapper} instance
   */
  public static void logVersions(String prefix, LoggerWrapper logger) {
    VersionUtils.logInternal(prefix, logger, false);
  }
}
