/*
 * Carries a request for suggested values of one configuration key, together with its current
 * value, a limit and a component name; the nested SuggestResult carries the reply. Only the
 * currentValue and componentName setters carry IsMandatory(false).
 */
package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

/**
 * Introspection query used by ecf, where can check suggested values
 * from connector component for a selected option
 */
public class SuggestOption implements IntrospectionQuery {
  private String configKey;
  private String currentValue;
  /**
   * Being a primitive int, the limit reads as 0 until setLimit is called.
   */
  private int  limit;
  private String componentName;

  public String getConfigKey() { return configKey; }

  public void setConfigKey(String configKey) { this.configKey = configKey; }

  public String getCurrentValue() { return currentValue; }
  @IsMandatory(false)
  public void setCurrentValue(String currentValue) { this.currentValue = currentValue; }

  public int getLimit() { return limit; }
  public void setLimit(int limit) { this.limit = limit; }
  
  @IsMandatory(false)
  public void setComponentName(String componentName) { this.componentName = componentName; }
  public String getComponentName() { return componentName; }
  
  public static class SuggestResult implements CVComponentConfig {
    /**
     * Starts as an empty string, so getFixedValue returns "" rather than null when nothing was
     * set.
     */
    private String fixedValue = "";
    /**
     * Starts as null, so a result with no suggestions returns null here, not an empty array.
     */
    private String[] suggestedValues = null;
    
    @IsMandatory(false)
    public void setFixedValue(String value) { this.fixedValue = value; }
    public String getFixedValue() { return fixedValue; }
    
    @IsMandatory(false)
    public void setSuggestedValues(String[] values) { this.suggestedValues = values; }
    public String[] getSuggestedValues() { return suggestedValues; }
  }
}
