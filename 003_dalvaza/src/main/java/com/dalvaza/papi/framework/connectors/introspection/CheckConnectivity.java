package com.dalvaza.papi.framework.connectors.introspection;

import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.mercury.component.IntrospectionQuery;
import com.dalvaza.mercury.component.config.CVComponentConfig;

import org.apache.commons.lang.ArrayUtils;

/**
 * Introspection query used by ConfigurationToolkit to know if the configuration works. The connector must check that everything is ok to perform a data gathering :
 * <ul>
 *   <li>network access : can access all needed servers (including internal servers)
 *   <li>configuration : used to create a connection</li>
 * </ul>
 * Returned errors must help the user to understand his errors and fix them.
 */
public class CheckConnectivity implements IntrospectionQuery {
  /**
   * Answer bean returned for a connectivity check; ok, warnings, errors and infos are independent,
   * so ok is not derived from errors being empty.
   */
  public static class Answer implements CVComponentConfig {
    public boolean ok;
    public boolean isOk() { return ok; }
    @IsMandatory(false)
    @PropertyDescription("Is the connectivity globally acceptable, ie, could a scan work ?")
    public void setOk(boolean ok) { this.ok = ok; }

    /**
     * Starts empty rather than null so addWarning can append without a null check; setWarnings can
     * still replace it with null.
     */
    public String[] warnings = new String[0];
    public String[] getWarnings() { return warnings; }
    @IsMandatory(false)
    @PropertyDescription("Non-fatal connectivity warnings")
    public void setWarnings(String[] warnings) { this.warnings = warnings; }
    /**
     * ArrayUtils.add builds a new array one longer, so each call costs a copy; e.g. adding to a
     * 2-element array yields a new 3-element array.
     */
    public void addWarning(String warning) { warnings = (String[])ArrayUtils.add(warnings, warning); }

    public String[] errors = new String[0];
    public String[] getErrors() { return errors; }
    @IsMandatory(false)
    @PropertyDescription("Fatal connectivity errors")
    public void setErrors(String[] errors) { this.errors = errors; }
    public void addError(String error) { errors = (String[])ArrayUtils.add(errors, error); }

    public String[] infos = new String[0];
    public String[] getInfos() { return infos; }
    @IsMandatory(false)
    @PropertyDescription("Connectivity infos")
    public void setInfos(String[] infos) { this.infos = infos; }
    public void addInfo(String info) { infos = (String[])ArrayUtils.add(infos, info); }
  }

  /**
   * Optional; left null unless the caller names the connector.
   */
  @IsMandatory(false)
  public void setConnectorName(String connectorName) { this.connectorName = connectorName; }
  public String getConnectorName() { return connectorName; }

  private String connectorName = null;
}
