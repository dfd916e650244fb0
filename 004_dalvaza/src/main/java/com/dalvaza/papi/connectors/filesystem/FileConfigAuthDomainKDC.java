package com.dalvaza.papi.connectors.filesystem;

import com.dalvaza.config.bean.IsHidden;
import com.dalvaza.config.bean.IsMandatory;
import com.dalvaza.config.bean.PropertyDescription;
import com.dalvaza.config.bean.PropertyLabel;

/**
 * Configuration sub-component for the "config.domain" sub-component, using Kerberos credentials.
 **/
public class FileConfigAuthDomainKDC extends FileConfigAuthDomain {

  /**
   * Null whenever no usable Kerberos username was configured; the setter below enforces this.
   */
  protected ImpersonateConfigKerberos credentials;

  @Override
  public ImpersonateConfigKerberos getAuthentication() {
    return credentials;
  }

  /**
   * Sets the Kerberos credentials; credentials without a username are discarded.
   **/
  @PropertyLabel("Authentication")
  @PropertyDescription("Authenticated username for special filesystems with kerberos.")
  @IsMandatory(false)
  public void setAuthentication(ImpersonateConfigKerberos credentials) {
    String user = (credentials != null ? credentials.getUsername() : null);
    // A null or empty username means no Kerberos authentication, so the whole credential object is
    // dropped.
    if(null == user || user.length() <= 0) {
      this.credentials = null;
    } else {
      this.credentials = credentials;
    }
  }

  /**
   * Override FileConfigAuthDomain.setAuthentication() to prevent the user to set the configuration.
   * A specific authentication configuration class must be used when used this class.
   **/
  @Override @Deprecated @IsHidden
  public void setAuthentication(ImpersonateConfig credentials) {
    // The generic setters always throw, so only the Kerberos setter can configure this class.
    throw new RuntimeException("setAuthentication is disabled");
  }

  /**
   * Override FileConfigAuthDomain.setAuthentication() to prevent the user to set the configuration.
   * A specific authentication configuration class must be used when used this class.
   **/
  @Override @Deprecated @IsHidden
  public void setAuthentication(AuthConfig credentials) {
    throw new RuntimeException("setAuthentication is disabled");
  }

  /**
   * Lists the configurable property names exposed by this sub-component; must match the setter
   * names.
   */
  public static String[] getMethods() {
    return new String[]{"Authentication"};
  }
}
