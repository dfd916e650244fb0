/*
 * Rejects the configuration when any custom column name entry lacks its column or target name,
 * reporting the error under the MetaMapping key; an absent mappings array passes.
 */
package com.dalvaza.papi.connectors.csv;

import com.dalvaza.config.bean.ConfigurationException;
import com.dalvaza.mercury.component.config.CVComponentConfigCheck;

public class CsvConnectorConfigCheck implements CVComponentConfigCheck<CsvConnectorConfig> {

  @Override
  public void check(CsvConnectorConfig config, boolean useNow) throws ConfigurationException, Exception {
    if (config.metaMappings != null) {
      for (MetaMapping mapping : config.metaMappings) {
        // Stops at the first incomplete entry.
        if (mapping.columnName == null || mapping.targetName == null) {
          ConfigurationException ce = new ConfigurationException("All fields of <b>Custom column names</b> are mandatory.");
          ce.setConfigKey("MetaMapping");
          throw ce;
        }
      }
    }
  }
}
