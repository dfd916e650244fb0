/*
 * Processor configuration that adds nothing to the inherited id.
 */
package com.dalvaza.papi.connectors.filesystem.xml.config;

public class PAPIDocumentProcessorConfig extends CommonProcessorConfig {
  public PAPIDocumentProcessorConfig() {
    // Nothing needed.
  }
}
