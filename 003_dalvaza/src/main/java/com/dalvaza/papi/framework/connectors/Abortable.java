package com.dalvaza.papi.framework.connectors;

import java.io.IOException;

/**
 * This interface is used by PAPI to interrupt the processing of a connector if
 * PAPI detects some blocking. Implementing this interface in a connector allows
 * to stop streaming operations (read or write).
 * 
 */
public interface Abortable {
  /**
   * Blocking methods will just throw an IOException when this method is called
   */
  public void abort() throws IOException;
}
