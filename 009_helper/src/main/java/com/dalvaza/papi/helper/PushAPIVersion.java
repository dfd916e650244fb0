/*
 * Lists the push API protocol versions and turns a version string into one of them.
 */
package com.dalvaza.papi.helper;

public enum PushAPIVersion {
  PAPI_UNKNOWN ,
  PAPI_V2 ,
  PAPI_V4,
  PAPI_REPLAY;
  
  /**
   * Only the exact strings "2" and "4" match, so "4.0" or " 2" throw; parse never returns
   * PAPI_REPLAY.
   */
  static public PushAPIVersion parse(String version) throws NumberFormatException {
    if ((version == null) || (version.length() == 0)) {
      return PAPI_UNKNOWN;
    } else if ("2".equals(version)) {
      return PAPI_V2;
    } else if ("4".equals(version)) {
      return PAPI_V4;
    } else {
      throw new NumberFormatException("invalid version '" +  version + "'");
    }
  }
}
