package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

import exa.bee.KeyValue;

/**
 * Introspection query to check for consistency of an existing connector configuration after an upgrade of the connector.
 *
 */
public class ConfigUpdateChecker implements IntrospectionQuery {
  /**
   * Configuration as it was before the connector upgrade, compared against the current one.
   */
  private KeyValue previousConfiguration;
  public void setPreviousConfiguration(KeyValue previousConfiguration) {
    this.previousConfiguration = previousConfiguration;
  }
  public KeyValue getPreviousConfiguration() { return previousConfiguration; }

  private String componentName;
  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }
  public String getComponentName() { return componentName; }

  /**
   * Both arrays stay null unless set, so readers must handle null as well as empty.
   */
  public static class Answer implements CVComponentConfig {
    /**
     * Steps the user must do by hand so data already gathered stays consistent with the new
     * configuration.
     */
    private String[] manualActions;

    /**
     * An array specifying the actions to perform to ensure the consistency of the new configuration with the data that the crawler had already gathered.
     */
    public void setManualActions(String[] manualActions) {
      this.manualActions = manualActions;
    }
    public String[] getManualActions() { return manualActions; }

    /**
     * Non-blocking notes for the user, separate from the manual actions.
     */
    private String[] warnings;

    /**
     * An array specifying warnings that might be useful for the user to know ("Source A has been removed, you probably want to check Source B for duplicates")
     */
    public void setWarnings(String[] warnings) {
      this.warnings = warnings;
    }
    public String[] getWarnings() { return warnings; }
  }
}
